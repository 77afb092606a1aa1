/*
 * When the permission request reports every permission granted, a background coroutine counts all
 * audio rows in MediaStore. It then reads the stored music records through the app database,
 * counting records with a non-empty lastPlayed value and records marked favourite. The three
 * counts are written into labels on the fragment's view. If any permission is denied, nothing is
 * queried and the labels keep their current text. The fragment must still be set when the
 * coroutine runs, since each access to it uses !!.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.Audio

import android.provider.MediaStore
import android.widget.TextView
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.permissionx.guolindev.callback.RequestCallback
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class SetMusicByCategoryCountCallback constructor(var fragment: AudioFragment?) : RequestCallback {
    override fun onResult(
        allGranted: Boolean,
        grantedList: List<String?>?,
        deniedList: List<String?>?
    ) {
        if (allGranted) {
            // The MediaStore query and the database read run off the main thread, and only the
            // label updates switch back to it.
            GlobalScope.launch {
                val all = fragment!!.activity?.contentResolver?.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    MediaStore.Audio.Media.DATE_ADDED + " DESC"
                )
                // Only the row count is needed, so the cursor is closed straight away. If the
                // fragment has left its activity or the query returns no cursor, allCount is null.
                val allCount = all?.count
                all?.close()
                // A record can count toward both totals. For example, three records where two have
                // a lastPlayed value and one of those is favourite give playedCount 2 and
                // favoriteCount 1.
                var favoriteCount = 0
                var playedCount = 0
                // If the fragment has no context, musicDao and musics are null, the loop is
                // skipped, and both labels show 0.
                var musicDao = fragment!!.context?.let { AppDatabase(it) }?.musicdao()
                var musics = musicDao?.getAll()
                if (musics != null) {
                    for (i in musics.indices) {
                        if (musics[i].lastPlayed.isNotEmpty()) {
                            playedCount++
                        }
                        if (musics[i].favourite) {
                            favoriteCount++
                        }
                    }
                }
                // View updates go back to the main thread, for example "12 Songs", while the
                // view still exists.
                MainScope().launch {
                    fragment!!.view?.findViewById<TextView>(R.id.txtAllSongCount)
                        ?.setText("" + allCount + " " + "Songs")
                    fragment!!.view?.findViewById<TextView>(R.id.txtFavoritesCount)
                        ?.setText("" + favoriteCount + " " + "Songs")
                    fragment!!.view?.findViewById<TextView>(R.id.txtplayedSongCount)
                        ?.setText("" + playedCount + " " + "Songs")

                }

            }
        }
    }
}
