/*
 * Loads all stored tracks, then on the main thread copies the stored favourite flag onto the model
 * and sets the button icon to match.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.widget.ImageView
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

suspend fun MusicPlayerActivity.refreshFavouriteOnNewIntent() {
    val db= AppDatabase(this)
    val list = db.musicdao().getAll()
    MainScope().launch {
        for (song in list) {
            // If several rows share the title, the last one wins; with no match, the model keeps
            // its current flag.
            if (song.title==model.title) {
                model.favorite =  song.favourite
            }
        }
        if (model.favorite) {
            findViewById<ImageView>(R.id.btnFavourite)?.setImageResource(R.drawable.fav_ic_s)
        } else {
            findViewById<ImageView>(R.id.btnFavourite)?.setImageResource(R.drawable.fav_ic_sh)
        }
    }
}
