/*
 * Turns two taps within one second of the first tap into a five-second jump forward in the player.
 * It also shows a "Ns >>" label that grows with each jump and hides after one second. The tap
 * count and first-tap time are kept in Ref holders supplied by the caller, so they persist between
 * touch events.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.util.Calendar
import kotlin.jvm.internal.Ref

internal class ForwardSeekTouchListener(
    private val activity: VideoPlayerActivity,
    private val pointerCountDown: Ref.IntRef,
    private val startTime: Ref.ObjectRef<Long?>
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent?) : Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                try {
                    // The first tap sets the count to 1, so only a later tap can pass the count
                    // check below.
                    pointerCountDown.element += 1
                    if (startTime.element == null)
                        startTime.element = Calendar.getInstance().timeInMillis
                    if (startTime.element != null){
                        val endTime = Calendar.getInstance().timeInMillis
                        val duration = endTime- startTime.element!!
                        // Example: taps at t=0 and t=400 give count 2 and duration 400, so the
                        // player moves from 12000 to 17000 ms.
                        if (duration < 1000 && pointerCountDown.element > 1) {
                            // Sets the rewind counter back to 5, while ntime adds 5 for each
                            // forward jump.
                            activity.pTime = 5
                            activity.ntime += 5
                            activity.findViewById<TextView>(R.id.timeTxt).visibility = View.VISIBLE
                            activity.findViewById<TextView>(R.id.timeTxt).text = "${activity.ntime}s >>"
                            // Clearing both holders means a third quick tap starts a new pair
                            // instead of seeking again.
                            pointerCountDown.element = 0
                            startTime.element = null
                            if (activity.currentPlayer != null) {
                                activity.currentPlayer?.seekTo(activity.currentPlayer?.currentPosition!! + 5000)
                            }
                            Handler(Looper.myLooper()!!).postDelayed({
                                activity.findViewById<TextView>(R.id.timeTxt).visibility = View.INVISIBLE
                            }, 1000)
                        }
                        // Clears a stale window, so this tap is dropped and the next tap starts
                        // over.
                        if (duration > 1000) {
                            pointerCountDown.element = 0
                            startTime.element = null
                        }
                    }
                }catch (e : Exception) {
                    Log.v("ACTION_DOWN","exception")
                }
            }

            // Because the listener returns true, this keeps click and accessibility handling
            // working on release.
            MotionEvent.ACTION_UP -> v.performClick()
            else -> {}
        }

        return true
    }
}
