package com.velsarix.musicplayer.allformat.videoplayer

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader

import kotlin.jvm.internal.Ref

 /**
  * adLoader is a shared reference whose element may still be null when a callback arrives.
  */
 class DashboardAdListener(internal val activity: HomeActivity2?, private val adLoader: Ref.ObjectRef<AdLoader?>) : AdListener() {

     override fun onAdFailedToLoad(errorCode: Int) {
         Log.e("MainActivity", "The previous native ad failed to load. Attempting to load another.")
         // Acts only when no load is still in progress, so a pending retry is left alone.
         if (adLoader.element == null || !adLoader.element!!.isLoading) {
             // Reacts only when slot 2 is set to ad type 1, and only if a headline-bearing ad and
             // both views exist.
             if (activity!!.sp?.getAdType(2) == 1) {

                 if (activity.currentNativeAdDashboard != null && activity.currentNativeAdDashboard!!.headline != null && activity.findViewById<ConstraintLayout>(R.id.adLoadingHome) != null && activity.findViewById<FrameLayout>(R.id.ad_frame_home) != null) {
                     activity.onAdFailed()
                 }
             }
         }
     }

     override fun onAdClicked() {
         super.onAdClicked()
         // Refreshes 2000 ms after the click; the calling thread must have a looper.
         Handler(Looper.myLooper()!!).postDelayed(DashboardAdClickedRunnable(this), 2000)
     }
 }
