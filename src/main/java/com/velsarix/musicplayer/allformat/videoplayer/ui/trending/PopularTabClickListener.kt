/*
 * Handles a click on the popular tab by showing the spinner, hiding the list and coloring only
 * this tab red. It then cancels the fragment's shared job and starts a fresh load. That load fills
 * fragment.allvideos from getLatestMovies() and redraws the list on the main thread, so onClick
 * itself returns at once.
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

/** Highlights the "popular" tab, restarts the loading job and reloads the movie list. */
internal class PopularTabClickListener(private val fragment: TrendingFragment, private val errorHandler: CoroutineExceptionHandler) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val progressBar = fragment.view!!.findViewById<ProgressBar>(R.id.progressBar2)
        progressBar.visibility = View.VISIBLE
        val rvMovies = fragment.view!!.findViewById<RecyclerView>(R.id.rvMovies)
        rvMovies.visibility = View.INVISIBLE
        fragment.view!!.findViewById<TextView>(R.id.btnPopular).setTextColor(fragment.resources.getColor(R.color.colorRed))
        fragment.view!!.findViewById<TextView>(R.id.btnUpcoming).setTextColor(fragment.resources.getColor(R.color.dullGrey))
        fragment.view!!.findViewById<TextView>(R.id.btnNowPlaying).setTextColor(fragment.resources.getColor(R.color.dullGrey))
        fragment.view!!.findViewById<TextView>(R.id.btnTopRated).setTextColor(fragment.resources.getColor(R.color.dullGrey))
        // Cancelling first stops a slower load from an earlier tab click from overwriting
        // allvideos after this one. The new Job is the one the next click cancels.
        fragment.mainActivityJob.cancel()
        fragment.mainActivityJob = Job()
        // The scope has no dispatcher, so the coroutine runs on Dispatchers.Default, and uncaught
        // failures go to errorHandler.
        CoroutineScope(fragment.mainActivityJob).launch(errorHandler) {
            fragment.allvideos = fragment.getLatestMovies()
            // The list can only be redrawn on the main thread
            withContext(Dispatchers.Main) {
                fragment.updateMoviewView()
            }
        }
    }
}
