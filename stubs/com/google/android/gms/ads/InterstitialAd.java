// Stand-in for the old com.google.android.gms.ads.InterstitialAd (play-services-ads 19, not served):
// never fills. loadAd reports "no fill" to the listener set at the time the failure is delivered
// (on the main looper, like the SDK); isLoaded stays false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        loading = true;
        NoFill.post(() -> {
            loading = false;
            AdListener l = adListener;
            if (l != null) l.onAdFailedToLoad(NoFill.error());
        });
    }

    public boolean isLoading() { return loading; }

    public boolean isLoaded() { return false; }

    public void show() {
        // Nothing is loaded, so there is nothing to show (the SDK ignores show() in this state too).
    }
}
