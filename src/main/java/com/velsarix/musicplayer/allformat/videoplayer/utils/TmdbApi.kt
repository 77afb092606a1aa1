package com.velsarix.musicplayer.allformat.videoplayer.utils

/**
 * The one place that holds the TMDB API address every movie request is built on. It defaults to
 * the real server; local runs and tests point it at a stand-in (e.g. http://127.0.0.1:PORT/3).
 */
object TmdbApi {
    @JvmField
    var baseUrl = "https://api.themoviedb.org/3"
}
