/*
 * Turns two taps landing within one second of the first tap into a five-second rewind of the
 * activity's player. It also shows a "<< Ns" label for one second. The tap count and first-tap
 * time live in Ref holders supplied by the caller, so they persist between touch events. A tap
 * arriving more than a second after the first clears both holders.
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

internal class BackwardSeekTouchListener(
    private val activity: VideoPlayerActivity,
    private val pointerCountDown: Ref.IntRef,
    private val startTime: Ref.ObjectRef<Long?>
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent?) : Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {

                try {
                    // The count goes up before the timing check, so the first tap of a pair sets
                    // it to 1 and the second tap reaches 2.
                    pointerCountDown.element += 1

                    if (startTime.element == null)
                        // Only the first tap of a window records the start time, and later taps
                        // measure against it.
                        startTime.element = Calendar.getInstance().timeInMillis

                    if (startTime.element != null){
                        val endTime = Calendar.getInstance().timeInMillis
                        val duration = endTime- startTime.element!!

                        // Example: a first tap at t=0 gives count 1 and duration 0, so nothing
                        // happens. A second tap at t=600 gives count 2 and duration 600, so the
                        // player rewinds.
                        if (duration < 1000 && pointerCountDown.element > 1) {

                            // Sets the forward counter back to 5, while pTime adds 5 for each
                            // rewind.
                            activity.ntime = 5
                            pointerCountDown.element = 0
                            startTime.element = null
                            activity.findViewById<TextView>(R.id.txtSec).visibility = View.VISIBLE
                            activity.pTime += 5
                            activity.findViewById<TextView>(R.id.txtSec).text = "<< ${activity.pTime}s"
                            if (activity.currentPlayer != null) {
                                // Stops at zero, so from 3000 ms the player goes to 0 rather than
                                // -2000.
                                if(activity.currentPlayer?.currentPosition!! > 5000) {
                                    activity.currentPlayer?.seekTo(activity.currentPlayer?.currentPosition!! - 5000)
                                }else{
                                    activity.currentPlayer?.seekTo(0)
                                }
                            }
                            Handler(Looper.myLooper()!!).postDelayed({
                                activity.findViewById<TextView>(R.id.txtSec).visibility = View.INVISIBLE
                            }, 1000)
                        }
                        // Clears a stale window, so this tap is not counted and the next tap
                        // starts a new pair.
                        if (duration > 1000) {
                            pointerCountDown.element = 0
                            startTime.element = null
                        }
                    }

                }catch (e : Exception) {
                    Log.v("ACTION_DOWN","exception")
                }
            }

            // Returning true consumes the event stream, so performClick keeps click and
            // accessibility handling working on release.
            MotionEvent.ACTION_UP -> v.performClick()

            else -> {}
        }

        return true
    }
}
