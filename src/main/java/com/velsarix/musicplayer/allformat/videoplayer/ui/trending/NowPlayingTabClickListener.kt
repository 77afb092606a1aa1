/*
 * Handles a tap on the now-playing tab of TrendingFragment. It shows the progress bar, hides the
 * grid, paints this tab red and the other three grey, then reloads the list. Before loading it
 * cancels and replaces the fragment's shared mainActivityJob, so an earlier tab or search load
 * stops first. getLatestMovies(3) fills fragment.allvideos, and updateMoviewView then draws it on
 * the main thread. Failures go to the injected errorHandler.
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

class NowPlayingTabClickListener(private val fragment: TrendingFragment, private val errorHandler: CoroutineExceptionHandler) :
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
        btnUpcoming.setTextColor(fragment.resources.getColor(R.color.dullGrey))
        btnNowPlaying.setTextColor(fragment.resources.getColor(R.color.colorRed))
        btnTopRated.setTextColor(fragment.resources.getColor(R.color.dullGrey))

        // The old job is cancelled before the new one is stored, because onStop and onDestroy
        // cancel only the job that mainActivityJob holds at that moment.
        fragment.mainActivityJob.cancel()
        fragment.mainActivityJob = Job()
        // No dispatcher is given, so the coroutine starts on Dispatchers.Default. getLatestMovies
        // switches to IO itself, and the view update is switched back to Main.
        CoroutineScope(fragment.mainActivityJob).launch(errorHandler) {
            fragment.allvideos = fragment.getLatestMovies(3)
            withContext(Dispatchers.Main) {
                fragment.updateMoviewView()
            }
        }

    }

}
