// Stand-in for com.facebook.ads.InterstitialAd (Facebook Audience Network 6.x, not served): never
// fills. loadAd reports "No Fill" through the config's listener on the main looper; isAdLoaded stays
// false and show() returns false.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() { return placementId; }

    @Override
    public void destroy() { destroyed = true; }

    public boolean isAdLoaded() { return false; }

    public boolean show() { return false; }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    /**
     * The SDK requests an ad here; this stub requests nothing, and the posted no-fill error is
     * dropped when destroy() ran first.
     */
    public void loadAd(final InterstitialLoadAdConfig config) {
        NoFill.post(() -> {
            if (!destroyed && config.listener != null) config.listener.onError(InterstitialAd.this, NoFill.error());
        });
    }

    public static final class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) { this.listener = listener; }
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }
}
