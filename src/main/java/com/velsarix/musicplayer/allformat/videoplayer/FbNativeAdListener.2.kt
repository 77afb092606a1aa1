package com.velsarix.musicplayer.allformat.videoplayer

import android.os.Handler
import android.os.Looper

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.velsarix.musicplayer.allformat.videoplayer.utils.AdUtils

class FbNativeAdListener(internal val activity: HomeActivity2?) : NativeAdListener {
    override fun onMediaDownloaded(ad: Ad) {}
    override fun onError(ad: Ad, adError: AdError) {
        if (activity!!.sp?.getAdType(2) == 2) {
            AdUtils().onAdFailed(activity.findViewById<ConstraintLayout>(R.id.adLoadingHome), activity.findViewById<NativeAdLayout>(R.id.ad_frame_home_fb))
        }
    }

    override fun onAdLoaded(ad: Ad) {
        // A loaded ad that is not the activity's current nativeAd takes the failure path for slot
        // 2.
        if (activity!!.nativeAd == null || activity.nativeAd != ad) {
            if (activity.sp?.getAdType(2) == 2) {
                AdUtils().onAdFailed(activity.findViewById<ConstraintLayout>(R.id.adLoadingHome), activity.findViewById<NativeAdLayout>(R.id.ad_frame_home_fb))
            }
        } else {
            // Renders only when slot 2 uses ad type 2 and both containers exist in the current
            // layout.
            if (activity.sp?.getAdType(2) == 2 && activity.findViewById<ConstraintLayout>(R.id.adLoadingHome) != null && activity.findViewById<NativeAdLayout>(R.id.ad_frame_home_fb) != null) {
                val adUtils = AdUtils()
                adUtils.isNativeCtr = true
                // setHigh gets true only when the stored value equals "high"; any other value, or
                // null, gives false.
                adUtils.setHigh(activity.sp?.isNativeCtr == "high")
                adUtils.onAdFBLoadedVideo(activity.nativeAd, activity.findViewById(R.id.adLoadingHome), activity.layoutInflater, activity.findViewById(R.id.ad_frame_home_fb), activity.applicationContext)
            }
        }
    }

    override fun onAdClicked(ad: Ad) {
        // Refreshes 2000 ms after the click, using the calling thread's looper.
        Handler(Looper.myLooper()!!).postDelayed(FbAdClickedRunnable(this), 2000)
    }

    override fun onLoggingImpression(ad: Ad) {}
}
