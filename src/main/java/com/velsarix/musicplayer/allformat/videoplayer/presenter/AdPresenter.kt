/*
 * Holds a view that gets told when an ad loads or fails.
 */
package com.velsarix.musicplayer.allformat.videoplayer.presenter

class AdPresenter (private var view: View) {
    interface View {
        fun onAdLoaded()
        fun onAdFailed()
    }
}
