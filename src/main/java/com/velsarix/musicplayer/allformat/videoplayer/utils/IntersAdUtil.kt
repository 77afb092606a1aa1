/*
 * Decides, when leaving a screen, whether to show an AdMob or Facebook interstitial or to go
 * straight to the next screen. A purchase skips ads entirely. Otherwise adMobAd picks which
 * network is tried and in what order. startNewActivity navigates only when no ad is shown.
 */
package com.velsarix.musicplayer.allformat.videoplayer.utils

import android.app.Activity
import android.content.Intent
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.InterstitialAd
import com.facebook.ads.InterstitialAd as InterstitialAdFb

class IntersAdUtil {

    // adMobAd: 1 = AdMob then Facebook, 2 = Facebook then AdMob, 3 = AdMob only, 4 = Facebook only
    fun showIntersAd(
        context: Activity,
        intent: Intent?,
        isPlayingInPipMode: Boolean,
        mInterstitialAd: InterstitialAd?,
        mInterstitialAdFb: InterstitialAdFb?,
        isPurchased: Boolean,
        adMobAd: Int,
        lytProgressVideoAd: ConstraintLayout,
    ) {
        if (!isPurchased) {
            if (adMobAd == 1) {
                // When an ad is shown, this method neither starts the intent nor finishes the
                // activity.
                if (mInterstitialAd != null && mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                } else if (mInterstitialAdFb != null && mInterstitialAdFb.isAdLoaded) {
                    // Any Throwable from the Facebook show call is caught and ignored in modes 1
                    // and 2; mode 4 calls show without a catch.
                    try {
                        mInterstitialAdFb.show()
                    } catch (e: Throwable) {
                    }
                } else {
                    startNewActivity(context, intent, isPlayingInPipMode)
                }
            } else if (adMobAd == 2) {
                if (mInterstitialAdFb != null && mInterstitialAdFb.isAdLoaded) {
                    try {
                        mInterstitialAdFb.show()
                    } catch (e: Throwable) {
                    }
                } else if (mInterstitialAd != null && mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                } else {
                    startNewActivity(context, intent, isPlayingInPipMode)
                }
            } else if (adMobAd == 3) {
                if (mInterstitialAd != null) {
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    } else {
                        startNewActivity(context, intent, isPlayingInPipMode)
                    }
                } else {
                    startNewActivity(context, intent, isPlayingInPipMode)
                }
            } else if (adMobAd == 4) {
                if (mInterstitialAdFb != null) {
                    if (mInterstitialAdFb.isAdLoaded) {
                        mInterstitialAdFb.show()
                    } else {
                        startNewActivity(context, intent, isPlayingInPipMode)
                    }
                } else {
                    startNewActivity(context, intent, isPlayingInPipMode)
                }
            } else {
                // Any adMobAd value outside 1..4 navigates without showing an ad.
                startNewActivity(context, intent, isPlayingInPipMode)
            }
        } else {
            startNewActivity(context, intent, isPlayingInPipMode)
        }
    }


    private fun startNewActivity(
        context: Activity,
        intent: Intent?,
        isPlayingInPipMode: Boolean,
    ) {
        // A null intent only finishes the current screen, and the activity is not finished while
        // isPlayingInPipMode is true.
        if (intent != null) context.startActivity(intent)
        if (!isPlayingInPipMode) context.finish()
    }
}
