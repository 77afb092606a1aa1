package com.velsarix.musicplayer.allformat.videoplayer

 // Drops the clicked ads and loads a fresh dashboard ad
 class DashboardAdClickedRunnable(private val listener: RefreshAdDashboardListener) : Runnable {
     override fun run() {
         // Both ads are destroyed before their fields are nulled, so refreshAdDashboard starts
         // with no ad still held.
         listener.homeActivity.currentNativeAdDashboard?.destroy()
         listener.homeActivity.currentNativeAd?.destroy()
         listener.homeActivity.currentNativeAdDashboard = null
         listener.homeActivity.currentNativeAd = null
         listener.homeActivity.refreshAdDashboard()
     }
 }
