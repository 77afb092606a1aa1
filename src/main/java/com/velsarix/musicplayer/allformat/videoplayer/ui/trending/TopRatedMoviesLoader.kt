/*
 * Loads the type 4 list through the owning listener's fragment into allvideos, then redraws the
 * movie view on the main dispatcher.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TopRatedMoviesLoader(
    private val owner: TopRatedTabClickListener,
) {
    suspend operator fun invoke() {
        val fragment = owner.getFragment()
        fragment.allvideos = fragment.getLatestMovies(4)
        withContext(Dispatchers.Main) {
            fragment.updateMoviewView()
        }
    }
}
