// Stand-in for com.facebook.ads.NativeAd (Facebook Audience Network 6.x, not served): never fills.
// loadAd reports "No Fill" through the config's listener on the main looper; the ad texts stay null.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import java.util.List;

public class NativeAd implements Ad {
    private final Context context;
    private final String placementId;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() { return placementId; }

    @Override
    public void destroy() { destroyed = true; }

    public String getAdHeadline() { return null; }

    public String getAdCallToAction() { return null; }

    public String getAdBodyText() { return null; }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView,
                                           List<View> clickableViews) {
        // No ad content, so there is nothing to bind.
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(final NativeLoadAdConfig config) {
        NoFill.post(() -> {
            if (!destroyed && config.listener != null) config.listener.onError(NativeAd.this, NoFill.error());
        });
    }

    public static final class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) { this.listener = listener; }
    }

    public static final class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }
}
