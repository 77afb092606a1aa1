package com.velsarix.musicplayer.allformat.videoplayer

import com.velsarix.musicplayer.allformat.videoplayer.utils.TmdbApi
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import tmdb.TmdbStandIn

/** The outside servers the app calls, replaced by local stand-ins for the start runner and the tests. */
object TestServers {
    /** Starts the TMDB stand-in on 127.0.0.1 and points the app's TMDB address (TmdbApi.baseUrl) at it. */
    fun startTmdb(): String = TmdbStandIn.start().also { TmdbApi.baseUrl = it }

    /** What the device does at app start from the manifest's provider entry, which Robolectric leaves out. */
    fun startFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.velsarix.musicplayer.allformat.videoplayer.firebaseinitprovider")
    }

    /** Stops the TMDB stand-in; the app's address keeps pointing at the now closed port. */
    fun stopTmdb() = TmdbStandIn.stop()
}
