package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

/**
 * A const is inlined at each use, so callers need recompiling after a change.
 */
const val apikey = "YOUR_TMDB_API_KEY"
