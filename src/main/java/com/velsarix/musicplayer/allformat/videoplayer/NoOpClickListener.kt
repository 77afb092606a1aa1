/*
 * A shared single-instance click listener that does nothing when clicked.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
