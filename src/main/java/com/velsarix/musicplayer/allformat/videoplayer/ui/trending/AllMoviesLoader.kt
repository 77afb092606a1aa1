/*
 * Sets the fragment's allvideos from getLatestMovies, using type 1 for an empty searchtext and
 * type 5 otherwise, then returns to the main dispatcher to redraw the list.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AllMoviesLoader(
    private val fragment: TrendingFragment,
) {
    suspend operator fun invoke() {
        // An empty search shows the popular movies, otherwise the search results
        fragment.allvideos = if (fragment.searchtext == "") {
            fragment.getLatestMovies(1)
        } else {
            fragment.getLatestMovies(5, fragment.searchtext)
        }
        // The fetch runs on the caller's dispatcher; only the view update is moved to Main.
        withContext(Dispatchers.Main) {
            fragment.updateMoviewView()
        }
    }
}
