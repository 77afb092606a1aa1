/*
 * Toggles the favourite flag of the fragment's current track and saves it to the app database,
 * then updates the heart icon. If the fragment has no current model, it takes one from
 * fragment.audios by matching the title shown in songTitle. The flag is flipped on the calling
 * thread. A GlobalScope coroutine then updates every stored row with the same title, stamping
 * today's date into lastPlayed, or inserts a new row when none matched. Last, a main-scope
 * coroutine sets the icon from the flipped value.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.Audio

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Music
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class FavouriteClickListener(private val fragment: AudioFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        // Fallback lookup: forEach keeps assigning, so when several items share the displayed
        // title, the last one wins. If none match, musicModel stays null and the click does
        // nothing.
        if (fragment.musicModel==null) {
            val songTitle = fragment.requireView().findViewById<TextView>(R.id.songTitle)
            val title = songTitle.text
            fragment.audios.forEach {
                if (it.title == title)
                    fragment.musicModel = it
            }
        }
        if(fragment.musicModel!=null){
                            // The flip happens before the database work, so this value is both
                            // what gets stored and what picks the icon. For example, false becomes
                            // true, the row is saved with favourite true, and the filled heart is
                            // shown.
                            fragment.musicModel?.favorite = !fragment.musicModel?.favorite!!

            // With no context, db is null and every dao call below is skipped through the safe
            // calls, but the icon is still updated.
            val db = fragment.context?.let { AppDatabase(it) }
            GlobalScope.launch {
                var contains=false
                // Rows are matched by title, not id, so each row with the same title is updated
                // and re-dated, not just one.
                db?.musicdao()?.getAll()
                    ?.forEach {
                        if (it.title == fragment.musicModel?.title) {
                            it.favourite = fragment.musicModel?.favorite!!
                            // date in dd-MMM-yyyy format, e.g. 03-Feb-2023
                            it.lastPlayed = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(
                                Calendar.getInstance().time
                            )
                            db?.musicdao()?.update(it)
                            contains=true
                        }
                    }
                if(!contains) {
                    // Reached only when no stored row has this title; the new row gets today's
                    // date the same way an updated row does.
                    db?.musicdao()?.insertAll(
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
                            SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(
                                Calendar.getInstance().time
                            ),
                            fragment.musicModel!!.size,
                            "",
                            fragment.musicModel!!.position
                        )
                    )
                }
                // The icon is set on the main scope from the toggled value, after the database
                // work, unless the user has left the screen and its view is gone.
                MainScope().launch {
                    if (fragment.musicModel!!.favorite) {
                        fragment.view?.findViewById<ImageView>(R.id.btnFavourite)?.setImageResource(R.drawable.heart_ic_fill)
                    } else {
                        fragment.view?.findViewById<ImageView>(R.id.btnFavourite)?.setImageResource(R.drawable.heart_ic)
                    }
                }
            }
        }
    }

}
