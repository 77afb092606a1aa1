/*
 * Flips the activity model's favourite flag on click, then on a background coroutine loads every
 * stored track and saves the new flag with today's date. It updates the rows whose title matches
 * the model, or inserts a new row built from the model if none match. Then it returns to the main
 * thread to swap the favourite button icon.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.view.View
import android.widget.ImageView
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Music
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class FavouriteToggleClickListener(private val activity: MusicPlayerActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // The flag is flipped before the coroutine starts, so both the database write and the icon
        // choice read the new value.
        activity.model.favorite = !activity.model.favorite
        GlobalScope.launch {
            val db= AppDatabase(activity.applicationContext)
            val list = db.musicdao().getAll()
            val c = Calendar.getInstance()
            val date = c.time
            // Stored as day, short month name and four-digit year in the default locale, not as a
            // timestamp.
            val formattedDate = SimpleDateFormat(
                "dd-MMM-yyyy",
                Locale.getDefault()
            ).format(date)
            // Update the stored track if present, otherwise insert it
            var exists = false
            // Tracks are matched by title, not by id, so every stored row with the same title gets
            // the new flag and date.
            for (song in list) {
                if (song.title == activity.model.title) {
                    song.favourite = activity.model.favorite
                    song.lastPlayed=formattedDate
                    db.musicdao().update(song)
                    exists = true
                }
            }
            // Runs only when no stored title matched, so a track is inserted the first time it is
            // favourited or unfavourited.
            if (!exists)
                db.musicdao().insertAll(
                    Music(
                        activity.model.id,
                        activity.model.audioId,
                        activity.model.title,
                        activity.model.duration,
                        activity.model.uri,
                        activity.model.url,
                        activity.model.artist,
                        activity.model.album,
                        activity.model.favorite,
                        formattedDate,
                        activity.model.size,
                        "",
                        activity.model.position
                    )
                )

            // View changes must happen on the main thread, so the icon is set there after the
            // database work finishes.
            MainScope().launch {
                if (activity.model.favorite) {
                    activity.findViewById<ImageView>(R.id.btnFavourite)?.setImageResource(R.drawable.fav_ic_s)
                } else {
                    activity.findViewById<ImageView>(R.id.btnFavourite)?.setImageResource(R.drawable.fav_ic_sh)
                }
            }
        }
    }
}
