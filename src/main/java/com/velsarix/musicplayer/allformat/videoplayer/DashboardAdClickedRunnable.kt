package com.velsarix.musicplayer.allformat.videoplayer

 // Drops the clicked ads and loads a fresh dashboard ad
 class DashboardAdClickedRunnable(private val listener: DashboardAdListener) : Runnable {
     override fun run() {
         // Both ads are destroyed before their fields are nulled, so refreshAdDashboard starts
         // with no ad still held.
         listener.activity!!.currentNativeAdDashboard?.destroy()
         listener.activity!!.currentNativeAd?.destroy()
         listener.activity!!.currentNativeAdDashboard = null
         listener.activity!!.currentNativeAd = null
         listener.activity!!.refreshAdDashboard()
     }
 }
