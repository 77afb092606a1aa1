/*
 * Works as the player's prepared listener. It starts the fragment's player, then records the play
 * in the database from a background coroutine. Every stored record whose title equals the current
 * model's title gets the model's favourite flag and today's date, written as a "dd-MMM-yyyy"
 * string. The model's flag overwrites whatever the database held. When no title matches, a new
 * record is built from the model's fields and inserted with that date.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.Audio

import android.media.MediaPlayer
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Music
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StartPlayingPreparedListener constructor(var fragment: AudioFragment?) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer?) {
        // It starts the fragment's mPlayer rather than the player argument, so if the fragment
        // holds no player, nothing starts.
        if (fragment?.mPlayer != null) {
            fragment?.mPlayer?.start()

        }
        if (fragment?.musicModel != null) {
            var database=fragment?.context?.let { AppDatabase(it) }
            GlobalScope.launch {
                var musics=database?.musicdao()?.getAll()
                var isAlreadyAdded=false
                val c = Calendar.getInstance().time
                // The month abbreviation follows the device's default locale, so the stored text
                // differs between locales.
                val df = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
                val formattedDate = df.format(c)
                musics?.let {
                    for(item in it){

                        // Every matching record is updated separately, so duplicate titles all
                        // receive the same date and flag.
                        if (item.title.equals(fragment?.musicModel?.title)){
                            // The !! throws if the model or its favorite became null after the
                            // earlier check.
                            item.favourite = fragment?.musicModel?.favorite!!
                            item.lastPlayed = formattedDate
                            database?.musicdao()?.update(item)
                            isAlreadyAdded=true
                        }
                    }
                }
                // Not stored yet: insert it with today's play date
                if (!isAlreadyAdded) {
                    // The constructor arguments follow Music's parameter order, and the argument
                    // after size is passed as an empty string.
                    database?.musicdao()?.insertAll(
                        Music(
                            fragment?.musicModel!!.id,
                            fragment?.musicModel!!.audioId,
                            fragment?.musicModel!!.title,
                            fragment?.musicModel!!.duration,
                            fragment?.musicModel!!.uri,
                            fragment?.musicModel!!.url,
                            fragment?.musicModel!!.artist,
                            fragment?.musicModel!!.album,
                            fragment?.musicModel!!.favorite,
                            formattedDate,
                            fragment?.musicModel!!.size,
                            "",
                            fragment?.musicModel!!.position

                            )
                    )

                }

            }


        }
    }


}
