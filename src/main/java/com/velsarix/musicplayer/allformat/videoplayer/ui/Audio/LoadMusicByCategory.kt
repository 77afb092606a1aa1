/*
 * Appends tracks from the app database to the fragment's audios list, chosen by category, then
 * refreshes the adapter and song count. It reads every stored Music row and copies each match into
 * a new MusicModel. Category "1" keeps rows whose lastPlayed is non-empty, and "2" keeps rows
 * marked favourite. Any other value adds nothing. audios is not cleared here.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.Audio

import android.widget.TextView
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

fun AudioFragment.loadMusicByCategory(appdb: AppDatabase?, category: String) {
    appdb?.musicdao()?.getAll()?.forEach {
        // FavouriteClickListener stamps lastPlayed on every toggle, so a track that was favourited
        // and later unfavourited still appears under "1" but not under "2".
        if (category == "1") {
            if (it.lastPlayed.isNotEmpty()) {
                // id is not copied, so it stays as MusicModel() sets it; the other fields come
                // straight from the row.
                val music: MusicModel = MusicModel().apply {
                    audioId = it.audioId
                    position = it.position
                    title = it.title
                    uri = it.uri
                    url = it.url
                    duration = it.duration
                    lastPlayed = it.lastPlayed
                    artist = it.artist
                    album = it.album
                    size = it.size
                    favorite = it.favourite

                }
                audios.add(music)
            }
        }
        if (category == "2") {
            if (it.favourite) {
                val music: MusicModel = MusicModel().apply {
                    audioId = it.audioId
                    position = it.position
                    title = it.title
                    uri = it.uri
                    url = it.url
                    duration = it.duration
                    lastPlayed = it.lastPlayed
                    artist = it.artist
                    album = it.album
                    size = it.size
                    favorite = it.favourite

                }
                audios.add(music)
            }
        }

    }

    // Adapter and view updates run on the main scope; the count covers everything in audios, not
    // only this call's matches. It is skipped when the view is gone by then.
    MainScope().launch {
        // When no adapter exists yet, only the count text is updated.
        if (adapter != null) {
            adapter!!.notifyNewItem(audios)
        }
        view?.findViewById<TextView>(R.id.txtNumSongs)?.text = "${audios.size} Songs"
    }
}
