/*
 * Typed views of the music player screen, looked up by id on the Activity at every read with
 * nothing cached. The declared type decides what a caller can do without a cast: entries typed
 * View offer only generic View members, the ImageView ones take images, the TextView ones take the
 * elapsed and total time text, and the search field is an AutoCompleteTextView so it can take a
 * suggestion adapter such as the one Util.autoComplete builds.
 */
package kotlinx.android.synthetic.main.activity_music_player

import android.app.Activity
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import com.velsarix.musicplayer.allformat.videoplayer.R

val Activity.btnBack: View get() = findViewById(R.id.btnBack)
val Activity.btnMenu: View get() = findViewById(R.id.btnMenu)
val Activity.musicMenu: View get() = findViewById(R.id.musicMenu)
val Activity.lytMusicMain: View get() = findViewById(R.id.lytMusicMain)
val Activity.btnSearchMusic2: View get() = findViewById(R.id.btnSearchMusic2)
/**
 * Util.autoComplete sets its threshold to 1, so suggestions appear from the first typed character.
 */
val Activity.editTextSearchMusic2: AutoCompleteTextView get() = findViewById(R.id.editTextSearchMusic2)
val Activity.btnBackMusicSearch2: View get() = findViewById(R.id.btnBackMusicSearch2)
val Activity.layoutHeading: View get() = findViewById(R.id.layoutHeading)
val Activity.layoutSubHeading: View get() = findViewById(R.id.layoutSubHeading)
val Activity.contentmain: View get() = findViewById(R.id.contentmain)
val Activity.MusicPlayerLayout2: View get() = findViewById(R.id.MusicPlayerLayout2)
val Activity.lytSearch2: View get() = findViewById(R.id.lytSearch2)
val Activity.btnEquilizer: View get() = findViewById(R.id.btnEquilizer)
val Activity.btnRingtone: View get() = findViewById(R.id.btnRingtone)
val Activity.btnForward1: View get() = findViewById(R.id.btnForward1)
val Activity.btnReverse1: View get() = findViewById(R.id.btnReverse1)
val Activity.btnShuffle: ImageView get() = findViewById(R.id.btnShuffle)
val Activity.btnFavourite: ImageView get() = findViewById(R.id.btnFavourite)
val Activity.txtTimeStart: TextView get() = findViewById(R.id.txtTimeStart)
val Activity.txtTimeEnd: TextView get() = findViewById(R.id.txtTimeEnd)
val Activity.imgSong2: ImageView get() = findViewById(R.id.imgSong2)
