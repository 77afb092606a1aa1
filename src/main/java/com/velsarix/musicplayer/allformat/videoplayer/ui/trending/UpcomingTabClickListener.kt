/*
 * Handles a tap on the upcoming tab of TrendingFragment. It shows the progress bar, hides the
 * grid, paints this tab red and the other three grey, then cancels and replaces the fragment's
 * shared mainActivityJob. loadUpcomingMovies then runs under the new job, with failures sent to
 * the injected errorHandler. Unlike the now-playing listener, neither fetching nor drawing happens
 * here; both are left to loadUpcomingMovies.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velsarix.musicplayer.allformat.videoplayer.R

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpcomingTabClickListener(private val fragment: TrendingFragment, private val errorHandler: CoroutineExceptionHandler) :
        View.OnClickListener {

    override fun onClick(view: View?) {

        // view!! throws a NullPointerException if the fragment no longer has a view when the click
        // arrives.
        val rvMovies = fragment.view!!.findViewById<RecyclerView>(R.id.rvMovies)
        val btnPopular = fragment.view!!.findViewById<TextView>(R.id.btnPopular)
        val btnUpcoming = fragment.view!!.findViewById<TextView>(R.id.btnUpcoming)
        val btnNowPlaying = fragment.view!!.findViewById<TextView>(R.id.btnNowPlaying)
        val btnTopRated = fragment.view!!.findViewById<TextView>(R.id.btnTopRated)
        val progressBar2 = fragment.view!!.findViewById<ProgressBar>(R.id.progressBar2)

        progressBar2.visibility = View.VISIBLE
        rvMovies.visibility = View.INVISIBLE

        btnPopular.setTextColor(fragment.resources.getColor(R.color.dullGrey))
        btnUpcoming.setTextColor(fragment.resources.getColor(R.color.colorRed))
        btnNowPlaying.setTextColor(fragment.resources.getColor(R.color.dullGrey))
        btnTopRated.setTextColor(fragment.resources.getColor(R.color.dullGrey))

        // The old job is cancelled before the new one is stored, so a previous tab or search load
        // cannot overwrite this tab's results, and onStop can still cancel the new load.
        fragment.mainActivityJob.cancel()
        fragment.mainActivityJob = Job()
        // With no dispatcher given, the coroutine starts on Dispatchers.Default.
        CoroutineScope(fragment.mainActivityJob).launch(errorHandler) {
            loadUpcomingMovies(fragment)
        }

    }

}
