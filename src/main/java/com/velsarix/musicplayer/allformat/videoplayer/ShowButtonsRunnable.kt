/*
 * Enables and shows the close and exit buttons together. It changes views, so it must run on the
 * UI thread.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.view.View
import android.widget.ImageView
import android.widget.TextView

class ShowButtonsRunnable(private val btnClose: ImageView, private val btnExit: TextView) : Runnable {
    override fun run() {
        btnClose.isEnabled = true
        btnClose.visibility = View.VISIBLE
        btnExit.isEnabled = true
        btnExit.visibility = View.VISIBLE
    }
}
