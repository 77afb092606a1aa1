/*
 * Starts a sleep timer from the hour and minute fields when its button is clicked. It hides the
 * keyboard and the setup panel, shows a countdown label, and replaces any timer the activity
 * already holds. Each second the label shows the remaining time as HH:mm:ss. When the timer
 * finishes, it clears the label and pauses playback if both a URL and a player are set.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.content.Context.INPUT_METHOD_SERVICE
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal class SleepTimerClickListener(
    private val activity: VideoPlayerActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        val inputMethodManager =
            activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        val constraintLayout =
            activity.findViewById<View>(R.id.lytSleepTimer) as ConstraintLayout
        constraintLayout.setVisibility(View.INVISIBLE)
        val timerTimeTxt = activity.findViewById<TextView>(R.id.txttimerTime)
        timerTimeTxt.setVisibility(View.VISIBLE)
        // The timer starts if either field has text, and an empty field counts as 0.
        if (!(activity.findViewById<View>(R.id.edittxtHr) as EditText).getText().isNullOrEmpty() || !(activity.findViewById<View?>(
                R.id.edittxtMin
            ) as EditText).getText().isNullOrEmpty()
        ) {
            val hourStr =
                (activity.findViewById<View?>(R.id.edittxtHr) as EditText).getText().toString()
            // Non-numeric input also falls back to 0, so "abc" hours and "30" minutes give a
            // 30-minute timer.
            val hr: Long = hourStr.toLongOrNull() ?: 0
            val minStr =
                (activity.findViewById<View?>(R.id.edittxtMin) as EditText).getText().toString()
            val min: Long = minStr.toLongOrNull() ?: 0
            // Example: 1 hour and 15 minutes give 75 minutes, which is 4,500,000 ms.
            val totalMin = TimeUnit.HOURS.toMinutes(hr) + min
            val totalTime = TimeUnit.MINUTES.toMillis(totalMin)
            // Cancelling the previous timer first keeps only one timer ticking and able to pause
            // playback.
            if (activity.timer != null) {
                activity.timer?.cancel()
            }
            activity.timer = object : CountDownTimer(totalTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Formatting in UTC shows the remaining time rather than a local clock time,
                    // so 90,000 ms renders as 00:01:30.
                    val df: DateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
                    df.setTimeZone(TimeZone.getTimeZone("UTC"))
                    // Create a date object with the time in milliseconds and pass it to format()
                    val formatted = df.format(Date(millisUntilFinished))
                    val timerTimeTxt = activity.findViewById<TextView>(R.id.txttimerTime)
                    timerTimeTxt.setText(formatted)
                    // The activity counter goes up once on each one-second tick.
                    activity.counter++
                }

                override fun onFinish() {
                    val timerTimeTxt = activity.findViewById<TextView>(R.id.txttimerTime)
                    timerTimeTxt.setText("")
                    timerTimeTxt.setVisibility(View.GONE)
                    if (activity.url != null && activity.currentPlayer != null) {
                        activity.currentPlayer?.pause()
                    }
                }
            }.start()
        }
    }
}
