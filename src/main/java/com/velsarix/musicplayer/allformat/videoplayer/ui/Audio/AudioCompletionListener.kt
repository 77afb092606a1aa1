/*
 * Records a track that has just finished playing in the local database, then optionally moves on
 * to the next track. When no current model is set, it first picks the matching entry from the
 * fragment's audio list by the on-screen title. It then updates every stored row with that title,
 * or inserts a new row, stamping the current date as last played. The database work runs inside a
 * coroutine, but the play-all request at the end is issued without waiting for it.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.Audio

import android.media.MediaPlayer
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Music

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioCompletionListener(private val fragment: AudioFragment) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        // The database stays null when the fragment has no context, and every later database call
        // is then skipped through safe calls.
        val database = fragment.context?.let { AppDatabase(it) }
        // launch returns once the body first suspends, so the play-all step below can run before
        // the database write completes.
        fragment.lifecycleScope.launch {

            // Without a model, the track is found on the main thread by matching the shown title
            // against the audio list; the last match wins. With the view gone nothing matches.
            if (fragment.musicModel == null) {
                val songtitle = fragment.view?.findViewById<TextView>(R.id.songTitle)
                val title = songtitle?.text
                for (i in fragment.audios) {
                    if (i.title == title) {
                        fragment.musicModel = i
                    }
                }

            }
            // Store the finished track as last played, inserting it when it is not yet saved
            withContext(Dispatchers.IO) {
                // Becomes true once any stored row matches, which suppresses the insert below.
                var isSingleTone = false

                val mlist: List<Music>? =
                    if (database == null) null else database.musicdao()?.getAll()

                val c = Calendar.getInstance()
                val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
                // Today's date as day, abbreviated month and year in the device locale, written
                // into lastPlayed on both paths.
                val format = sdf.format(c.time)

                if (mlist != null) {
                    for (i in mlist) {


                        // Matching is by title rather than id, so every stored row sharing the
                        // title is updated.
                        if (fragment.musicModel != null && i.title == fragment.musicModel?.title) {
                            isSingleTone = true
                            i.favourite = fragment.musicModel?.favorite!!
                            i.lastPlayed = format
                            database?.musicdao()?.update(i)
                        }
                    }
                }
                // Nothing is written when no model could be found.
                if (!isSingleTone && fragment.musicModel != null) {
                    // The new row copies the model field by field, with today's date as lastPlayed
                    // and an empty string in the slot after size.
                    database?.musicdao()?.insertAll(
                        Music(
                            fragment.musicModel!!.id,
                            fragment.musicModel!!.audioId,
                            fragment.musicModel!!.title,
                            fragment.musicModel!!.duration,
                            fragment.musicModel!!.uri,
                            fragment.musicModel!!.url,
                            fragment.musicModel!!.artist,
                            fragment.musicModel!!.album,
                            fragment.musicModel!!.favorite,
                            format,
                            fragment.musicModel!!.size,
                            "",
                            fragment.musicModel!!.position,
                        )
                    )

                }

            }
        }

        // Passes the just-finished model to the presenter while play-all is on.
        if (fragment.isplayall) {
            fragment.audioPresenter.getAudioFile(fragment.musicModel)
        }
    }
}
