package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the movies of list 2 and redraws the movie list on the main thread. */
internal suspend fun CoroutineScope.loadUpcomingMovies(fragment: TrendingFragment) {
    // This runs on the caller's dispatcher; only the redraw below switches to the main thread.
    fragment.allvideos = fragment.getLatestMovies(2)
    withContext(Dispatchers.Main) {
        fragment.updateMoviewView()
    }
}
