/*
 * Audience Network native ad listener that fills or tears down the home screen's Facebook ad slot
 * on HomeActivity. A load for the ad HomeActivity currently holds is rendered through
 * AdUtils.onAdFBLoadedVideo into the loading view and the Facebook ad frame. Errors, and loads of
 * any other ad, go to AdUtils.onAdFailed on the same two views. Both paths act only when
 * sp.getAdType(2) returns 2. A click schedules FbAdClickedRunnable with this listener after a
 * delay.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.os.Handler
import android.os.Looper
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.velsarix.musicplayer.allformat.videoplayer.utils.AdUtils

open class FbNativeAdListener(internal val homeActivity: HomeActivity) : NativeAdListener {
    override fun onError(
        ad: Ad?,
        adError: AdError?
    ) {

        if (homeActivity.sp.getAdType(2) == 2) {
            AdUtils().onAdFailed(
                homeActivity.findViewById<ConstraintLayout>(R.id.adLoadingHome),
                homeActivity.findViewById<NativeAdLayout>(R.id.ad_frame_home_fb)
            )
        }
    }

    override fun onAdClicked(ad: Ad?) {
        // Needs a Looper on the calling thread; the runnable runs 2000 ms later on that looper.
        Handler(Looper.myLooper()!!).postDelayed(FbAdClickedRunnable(this), 2000)
    }

    override fun onMediaDownloaded(ad: Ad?) {

    }

    override fun onAdLoaded(ad: Ad?) {
        // A load for an ad other than homeActivity.nativeAd, such as a replaced one, is handled
        // like an error in the else branch.
        if (homeActivity.nativeAd != null && homeActivity.nativeAd == ad) {
            // Rendering goes ahead only if both the loading view and the Facebook ad frame exist
            // in the current layout; otherwise nothing happens.
            if (homeActivity.sp.getAdType(2) == 2 && homeActivity.findViewById<ConstraintLayout>(
                    R.id.adLoadingHome
                ) != null && homeActivity.findViewById<NativeAdLayout>(R.id.ad_frame_home_fb) != null
            ) {
                AdUtils().apply {
                    isNativeCtr = true
                    // True only when isNativeCtr() returns exactly "high"; any other value gives
                    // false.
                    isHigh = homeActivity.sp.isNativeCtr() == "high"

                    onAdFBLoadedVideo(
                        homeActivity.nativeAd,
                        homeActivity.findViewById(R.id.adLoadingHome),
                        homeActivity.layoutInflater,
                        homeActivity.findViewById(R.id.ad_frame_home_fb),
                        homeActivity.applicationContext
                    )
                }

            }
        } else {

            if (homeActivity.sp.getAdType(2) == 2) {
                AdUtils().onAdFailed(
                    homeActivity.findViewById<ConstraintLayout>(R.id.adLoadingHome),
                    homeActivity.findViewById<NativeAdLayout>(R.id.ad_frame_home_fb)
                )
            }
        }


    }

    override fun onLoggingImpression(ad: Ad?) {

    }

}
