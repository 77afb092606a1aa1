/*
 * Turns horizontal flings on a view into onSlideLeft or onSlideRight calls. onTouch passes every
 * event to a GestureDetector, whose listener measures each fling.
 */
package com.velsarix.musicplayer.allformat.videoplayer.utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

abstract class OnSlideViewListener(ctx: Context?) : View.OnTouchListener {
    /**
     * Fling distance in pixels and speed in pixels per second that a gesture must exceed on its
     * main axis.
     */
    private val slideThreshold = 200
    private val slideVelocityThreshold = 200
    private var gestureDetector: GestureDetector? = null

    init {
        gestureDetector = GestureDetector(ctx, GestureListener())
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    abstract fun onSlideLeft()
    abstract fun onSlideRight()

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down claims the gesture; without it the detector would not report the
        // later fling.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float,
        ): Boolean {
            var result = false
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // Example: diffX -250, diffY 40, velocityX -900 is horizontal and past both
                // thresholds, so onSlideLeft runs.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > slideThreshold && Math.abs(velocityX) > slideVelocityThreshold) {
                        if (diffX > 0) {
                            onSlideRight()
                        } else {
                            onSlideLeft()
                        }
                        result = true
                    }
                } else if (Math.abs(diffY) > slideThreshold && Math.abs(velocityY) > slideVelocityThreshold) {
                    result = true
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return result
        }
    }
}
