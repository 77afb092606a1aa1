package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.chibde.visualizer.CircleBarVisualizer
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * J10: the full player plays the song it is given (title, seek bar range, visualizer on the player's
 * session), pause and play switch the player and the buttons, Next moves to the following song of the
 * MediaStore list, the heart stores the favourite in the music table, Next and Prev after a search that
 * lacks the playing song only toast, the seek bar still seeks after leaving and coming back, and back
 * returns to HomeActivity with isAudio.
 */
@RunWith(RobolectricTestRunner::class)
class MusicPlayerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase(app).musicdao()
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
        )
        DeviceMedia.install(null)
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        runBlocking(Dispatchers.IO) { dao.deleteAll() }
    }

    @Test
    fun playsPausesMovesOnStoresFavouriteAndGoesHome() {
        val dir = folder.newFolder("Music")
        val first = wav(File(dir, "first_song.wav"))
        val second = wav(File(dir, "second_song.wav"))
        DeviceMedia.add(first, 1000)
        val secondUri = DeviceMedia.add(second, 2000)!!
        // The song as the audio tab hands it over: newest first, so it is row 0.
        val model = MusicModel().apply {
            audioId = ContentUris.parseId(secondUri); position = 0; title = "second_song"
            url = secondUri.toString(); resource_Uri = second.absolutePath; artist = "Music"
        }
        val intent = Intent(app, MusicPlayerActivity::class.java)
            .putExtra("MusicModel", model).putExtra("current", 0)
        val controller = Robolectric.buildActivity(MusicPlayerActivity::class.java, intent).setup()
        val activity = controller.get()
        idle()

        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        val player = players.last()
        assertEquals("second_song", text(R.id.txtTitle))
        assertTrue(player.isPlaying)
        assertTrue(shown(R.id.btnPause))
        assertEquals(1000, activity.findViewById<SeekBar>(R.id.seekBar).max)
        assertNotNull(activity.findViewById<CircleBarVisualizer>(R.id.visualizer).visualizer)

        activity.findViewById<View>(R.id.btnPause).performClick()
        assertFalse(player.isPlaying)
        assertTrue(shown(R.id.btnPlay))
        activity.findViewById<View>(R.id.btnPlay).performClick()
        assertTrue(player.isPlaying)

        // Next needs the song list, which is read from MediaStore in the background.
        waitFor("next song") {
            activity.findViewById<View>(R.id.btnForward1).performClick()
            idle()
            text(R.id.txtTitle) == "first_song"
        }
        assertTrue(players.last().isPlaying)

        activity.findViewById<View>(R.id.btnFavourite).performClick()
        waitFor("favourite row") {
            runBlocking(Dispatchers.IO) { dao.getAll() }.any { it.title == "first_song" && it.favourite }
        }
        idle()
        val heart = activity.findViewById<ImageView>(R.id.btnFavourite)
        assertEquals(R.drawable.fav_ic_s, shadowOf(heart.drawable).createdFromResId)

        // A search in the player replaces the list with results that lack the playing song: Next and
        // Prev answer with the queue toast and the playing song stays.
        ShadowToast.reset()
        activity.findViewById<EditText>(R.id.editTextSearchMusic2).apply {
            setText("second"); onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        val list = MusicPlayerActivity::class.java.getDeclaredField("audios").apply { isAccessible = true }
        waitFor("search results") { (list.get(activity) as List<*>).size == 1 }
        for (button in listOf(R.id.btnForward1, R.id.btnReverse1)) {
            activity.findViewById<View>(button).performClick()
            assertEquals("No music in queue.", ShadowToast.getTextOfLatestToast())
            assertEquals("first_song", text(R.id.txtTitle))
        }

        // Leaving the app and coming back: moving the seek bar (here as TalkBack does) still seeks.
        controller.pause().stop().restart().start().resume()
        idle()
        val bar = activity.findViewById<SeekBar>(R.id.seekBar)
        bar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress,
            android.os.Bundle().apply { putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 700f) })
        idle()
        assertTrue(players.last().currentPosition in 700..800)

        activity.onBackPressed()
        idle()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra("isAudio", false))
    }
}
