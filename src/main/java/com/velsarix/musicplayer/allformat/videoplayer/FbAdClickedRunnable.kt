/*
 * Asks the listener's home activity to load a new Facebook ad.
 */
package com.velsarix.musicplayer.allformat.videoplayer

 class FbAdClickedRunnable(private val listener: FbNativeAdListener) : Runnable {
     override fun run() {
         listener.homeActivity.refreshFbAd()
     }
 }
