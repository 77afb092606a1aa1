/*
 * Copies the stored favourite flag for the fragment's current track onto its musicModel, then
 * shows the filled or outline heart to match. The database read runs on the calling thread before
 * the main-thread coroutine starts.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.Audio

import android.widget.ImageView
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class StartPlayingLoader constructor(var fragment: AudioFragment?) {
    fun load() {

        var musicDao=fragment?.context?.let { AppDatabase(it)}?.musicdao()
        var musics=musicDao?.getAll()
        MainScope().launch {
            musics?.let {
                for (item in it)
                    // Records are matched by title, so when several records share a title, the
                    // last match decides the flag.
                    if (item.title.equals(fragment?.musicModel?.title)) {
                        fragment?.musicModel?.favorite=item.favourite
                    }
            }


            // The !! throws if musicModel or its favorite is null. No match in the database leaves
            // the model's own value in place.
            when (fragment?.musicModel?.favorite!!) {
                true -> {
                    fragment?.requireView()?.findViewById<ImageView>(R.id.btnFavourite)
                        ?.setImageResource(R.drawable.heart_ic_fill)
                }
                false -> {
                    fragment?.requireView()?.findViewById<ImageView>(R.id.btnFavourite)
                        ?.setImageResource(R.drawable.heart_ic)

                }
            }
        }
    }
}
