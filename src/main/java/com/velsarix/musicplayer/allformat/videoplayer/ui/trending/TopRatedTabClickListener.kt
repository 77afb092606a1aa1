/*
 * Handles a click on the top-rated tab the way the popular tab does: the spinner is shown, the
 * list is hidden, only this tab turns red, and the fragment's shared job is cancelled and replaced
 * so any earlier load stops. The actual loading is handed to a TopRatedMoviesLoader built around
 * this listener.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velsarix.musicplayer.allformat.videoplayer.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Highlights the "top rated" tab, restarts the loading job and reloads the movie list. */
internal class TopRatedTabClickListener(private val fragment: TrendingFragment, private val errorHandler: CoroutineExceptionHandler) :
    View.OnClickListener {
    /**
     * Gives code that holds only this listener, such as the TopRatedMoviesLoader created in
     * onClick, access to the fragment.
     */
    fun getFragment() = fragment

    override fun onClick(v: View?) {
        val progressBar = fragment.view!!.findViewById<ProgressBar>(R.id.progressBar2)
        progressBar.visibility = View.VISIBLE
        val rvMovies = fragment.view!!.findViewById<RecyclerView>(R.id.rvMovies)
        rvMovies.visibility = View.INVISIBLE
        fragment.view!!.findViewById<TextView>(R.id.btnPopular).setTextColor(fragment.resources.getColor(R.color.dullGrey))
        fragment.view!!.findViewById<TextView>(R.id.btnUpcoming).setTextColor(fragment.resources.getColor(R.color.dullGrey))
        fragment.view!!.findViewById<TextView>(R.id.btnNowPlaying).setTextColor(fragment.resources.getColor(R.color.dullGrey))
        fragment.view!!.findViewById<TextView>(R.id.btnTopRated).setTextColor(fragment.resources.getColor(R.color.colorRed))
        fragment.mainActivityJob.cancel()
        fragment.mainActivityJob = Job()
        // The loader is built and invoked inside the coroutine on the fresh job, so the next tab
        // click cancels it; uncaught exceptions go to errorHandler.
        CoroutineScope(fragment.mainActivityJob).launch(errorHandler) { TopRatedMoviesLoader(this@TopRatedTabClickListener)() }
    }
}
