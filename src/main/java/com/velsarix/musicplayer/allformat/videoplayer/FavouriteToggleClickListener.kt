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

/**
 * Toggles the current track's favourite flag and persists it, matching stored rows by title.
 */
internal class FavouriteToggleClickListener(private val this0: MusicPlayerActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Flips at once on the calling thread; storage and the icon follow in the background.
        this0.model.favorite = !this0.model.favorite
        GlobalScope.launch {
            val db= AppDatabase(this0.applicationContext)
            val list = db.musicdao().getAll()
            val c = Calendar.getInstance()
            val date = c.time
            // Day, short month name in the device locale, four-digit year.
            val formattedDate = SimpleDateFormat(
                "dd-MMM-yyyy",
                Locale.getDefault()
            ).format(date)
            // Update the stored track if present, otherwise insert it
            var exisits = false
            // No break, so every stored row sharing this title is updated.
            for (video in list) {
                if (video.title == this0.model.title) {
                    video.favourite = this0.model.favorite
                    video.lastPlayed=formattedDate
                    db.musicdao().update(video)
                    exisits = true
                }
            }
            // Insert only when no row matched the title.
            if (!exisits)
                db.musicdao().insertAll(
                    Music(
                        this0.model.id,
                        this0.model.audioId,
                        this0.model.title,
                        this0.model.duration,
                        this0.model.uri,
                        this0.model.url,
                        this0.model.artist,
                        this0.model.album,
                        this0.model.favorite,
                        formattedDate,
                        this0.model.size,
                        "",
                        this0.model.position
                    )
                )

            // Views may only be changed on the main thread; a missing button is skipped.
            MainScope().launch {
                if (this0.model.favorite) {
                    this0.findViewById<ImageView>(R.id.btnFavourite)?.setImageResource(R.drawable.fav_ic_s)
                } else {
                    this0.findViewById<ImageView>(R.id.btnFavourite)?.setImageResource(R.drawable.fav_ic_sh)
                }
            }
        }
    }
}
