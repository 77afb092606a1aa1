package com.velsarix.musicplayer.allformat.videoplayer

import android.view.View

/**
 * Holds no state, so one shared instance can serve any view; taps do nothing.
 */
internal object MusicPlayerActivityOnCreate11 : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
