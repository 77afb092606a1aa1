package com.velsarix.musicplayer.allformat.videoplayer

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object InitializationListener: OnInitializationCompleteListener {
    /**
     * Completion is ignored, so nothing here waits for the SDK to be ready.
     */
    override fun onInitializationComplete(status: InitializationStatus) {

    }
}
