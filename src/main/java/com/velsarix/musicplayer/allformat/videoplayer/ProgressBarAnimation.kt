package com.velsarix.musicplayer.allformat.videoplayer

import android.animation.ObjectAnimator
import android.widget.ProgressBar

/**
 * Animates the bar's progress from [from] to [to] over [duration] milliseconds.
 */
fun ProgressBar.animateProgress(duration: Int, from: Int, to: Int) {
    val animator = ObjectAnimator.ofInt(this, "progress", from, to)
    animator.duration = duration.toLong()
    animator.start()
}
