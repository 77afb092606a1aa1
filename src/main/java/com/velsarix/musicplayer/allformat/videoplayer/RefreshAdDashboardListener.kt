/*
 * AdMob listener for the home dashboard native ad. It reads the AdLoader through a Ref.ObjectRef
 * holder, so each callback sees whatever loader is stored there at that moment. When a load fails,
 * it calls homeActivity.onAdFailed() only under a set of checks. A click schedules
 * DashboardAdClickedRunnable with this listener after 2000 ms.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import kotlin.jvm.internal.Ref

open class RefreshAdDashboardListener(
    internal val homeActivity: HomeActivity,
    private val adLoader: Ref.ObjectRef<AdLoader?>
) : AdListener() {


    override fun onAdFailedToLoad(errorCode: Int) {
        Log.e(
            "MainActivity", "The previous native ad failed to load. Attempting to load another."
        )

        // Acts only when the stored loader is not still loading and sp.getAdType(2) returns 1; a
        // null loader counts as not loading.
        if (!(adLoader.element != null && adLoader.element!!.isLoading) && homeActivity.sp.getAdType(
                2
            ) == 1
        ) {
            // onAdFailed runs only if an earlier dashboard ad with a non-null headline is still
            // held and both home ad views are found.
            if (homeActivity.currentNativeAdDashboard != null) {
                if (homeActivity.currentNativeAdDashboard!!.headline != null && homeActivity.findViewById<ConstraintLayout>(
                        R.id.adLoadingHome
                    ) != null
                    && homeActivity.findViewById<FrameLayout>(R.id.ad_frame_home) != null
                ) {
                    homeActivity.onAdFailed()
                }
            }
        }
    }

    override fun onAdClicked() {
        super.onAdClicked()
        Handler(Looper.myLooper()!!).postDelayed(DashboardAdClickedRunnable(this), 2000)
    }
}
