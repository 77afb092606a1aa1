package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import android.widget.AutoCompleteTextView
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the movie titles in the background and offers them as suggestions in the search field. */
internal suspend fun CoroutineScope.loadAutoCompleteTitles(fragment: TrendingFragment) {
    var titles : ArrayList<String> = ArrayList<String>()
    // Titles are fetched on the IO pool, and the view is touched only afterwards on the main
    // thread.
    withContext(Dispatchers.IO) {
        titles = fragment.getLatestMoviesTitles()
    }
    withContext(Dispatchers.Main) {
        // A view destroyed meanwhile (the tab left for another) gets no suggestions.
        if (fragment.view?.findViewById<AutoCompleteTextView?>(R.id.editTextSearchMovie) != null) {
            // The context is null once the fragment is detached, and the suggestions are then
            // skipped.
            fragment.context?.let {
                Util().autoComplete(it, fragment.view!!.findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie), titles)
            }
        }
    }
}
