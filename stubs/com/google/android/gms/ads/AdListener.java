// Stand-in for com.google.android.gms.ads.AdListener (play-services-ads, not served). A failure is
// delivered to onAdFailedToLoad(LoadAdError), which by default hands the code on to the older
// onAdFailedToLoad(int), so listeners written against either form hear it once.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdClosed() {}

    public void onAdClicked() {}

    @Deprecated
    public void onAdFailedToLoad(int errorCode) {}

    public void onAdFailedToLoad(LoadAdError error) {
        onAdFailedToLoad(error.getCode());
    }
}
