/*
 * Drives the home screen's audio tab in Robolectric against the DeviceMedia provider holding two
 * song files and a Room music table. It then checks the song lists, the mini player, favourites,
 * search and the playlist and folder views. Before every test, songs() grants storage permissions,
 * installs an empty provider, adds rock_song and pop_song from separate folders with pop_song
 * added later, and empties the music table. openAudioTab() builds HomeActivity, switches the
 * bottom navigation to the audio tab and returns only once both rows are bound, so the tests read
 * views after that point. The presenter tests call AudioPresenter directly, one of them through a
 * proxy view that records each callback.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Music
import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import com.velsarix.musicplayer.allformat.videoplayer.presenter.AudioPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import java.io.File
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * J9: the audio tab lists MediaStore songs; a tapped song plays in the mini player, the heart stores it
 * as a favourite in the music table, the mini player opens MusicPlayerActivity with the song and a
 * search by title lists the match. The
 * playlist tab counts and lists favourites and recently played songs from the music table, the folder
 * tab groups songs by folder; AudioPresenter reads and stamps rows by file path.
 */
@RunWith(RobolectricTestRunner::class)
class AudioTabTest {
    /**
     * TemporaryFolder gives each test a new root directory, so the Music/Rock and Music/Pop
     * folders created in songs() never meet folders left by an earlier test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter rather than a stored value, so every read returns the application Robolectric set
     * up for the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new AppDatabase is built on every access. rows() can only see what the app wrote if both
     * open the same stored music table.
     */
    private val dao get() = AppDatabase(app).musicdao()
    private lateinit var rock: File
    private lateinit var pop: File

    /**
     * Room refuses the main thread, so the read runs on Dispatchers.IO and runBlocking hands the
     * list back to the test.
     */
    private fun rows() = runBlocking(Dispatchers.IO) { dao.getAll() }

    /**
     * Only children that are currently attached are read, so this sees bound rows and not the
     * adapter's full data. Sorting makes the assertions independent of list order.
     */
    private fun titles(rv: RecyclerView, id: Int) = (0 until rv.childCount).map {
        rv.getChildAt(it).findViewById<TextView>(id).text.toString()
    }.sorted()

    private fun text(home: HomeActivity, id: Int) = home.findViewById<TextView>(id).text.toString()

    @Before
    fun songs() {
        // Granted before any activity is built, so permission checks in the app find both
        // permissions already held.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // A null folder leaves both tables empty; the two files are then added one by one with
        // chosen added times.
        DeviceMedia.install(null)
        // Each song sits in its own folder, so the folder tab later shows two groups with one song
        // each.
        rock = wav(File(folder.newFolder("Music", "Rock"), "rock_song.wav"))
        pop = wav(File(folder.newFolder("Music", "Pop"), "pop_song.wav"))
        // Added times of 1000 and 2000 seconds make pop_song the newer file, which is why it is
        // row 0 in the newest-first list.
        DeviceMedia.add(rock, 1000)
        DeviceMedia.add(pop, 2000)
        // Clears music rows left from an earlier test, so the favourite and recently played state
        // is known at the start.
        runBlocking(Dispatchers.IO) { dao.deleteAll() }
    }

    private fun openAudioTab(): HomeActivity {
        // setup() takes the activity through create, start and resume before the tab is switched.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        idle()
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_audio
        // The list fills asynchronously, so idle() runs inside the condition until exactly two
        // song rows are attached.
        waitFor("songs") { idle(); home.findViewById<RecyclerView>(R.id.rvAudios)?.childCount == 2 }
        return home
    }

    @Test
    fun playsChosenSongMarksFavouriteAndOpensPlayer() {
        val home = openAudioTab()
        val songs = home.findViewById<RecyclerView>(R.id.rvAudios)
        // The count label uses the form "N Songs", as the expected string shows.
        assertEquals(listOf("pop_song", "rock_song"), titles(songs, R.id.txtFileName))
        assertEquals("2 Songs", text(home, R.id.txtNumSongs))

        // Newest first: row 0 is pop_song.
        songs.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        // After the tap, the mini player card is visible with the tapped title, and the pause
        // button shows that playback is running.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.ecardPalyer).visibility)
        assertEquals("pop_song", text(home, R.id.songTitle))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btnPause).visibility)

        // The favourite is written in the background. The condition also needs a non-empty
        // lastPlayed, so the stored row must record that the song was played as well.
        home.findViewById<View>(R.id.btnFavourite).performClick()
        waitFor("favourite row") { rows().any { it.title == "pop_song" && it.favourite && it.lastPlayed.isNotEmpty() } }

        home.findViewById<View>(R.id.ecardPalyer).performClick()
        // The started intent carries the song as a serialized MusicModel. Its resource_Uri is the
        // file's absolute path and its favorite flag reflects the heart click above.
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(MusicPlayerActivity::class.java.name, opened.component!!.className)
        val model = opened.getSerializableExtra("MusicModel") as MusicModel
        assertEquals("pop_song", model.title)
        assertEquals(pop.absolutePath, model.resource_Uri)
        assertTrue(model.favorite)

        // An empty search only closes the search panel; a title search lists and plays its one match.
        val search = home.findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic)
        // Opens the search panel. Pressing Done with no text must keep both songs listed.
        home.findViewById<View>(R.id.btnSearchMusic).performClick()
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals(listOf("pop_song", "rock_song"), titles(songs, R.id.txtFileName))
        // The upper-case query still finds rock_song, so matching ignores case. The single match
        // is also put in the mini player.
        search.setText("ROCK")
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("search") { idle(); titles(songs, R.id.txtFileName) == listOf("rock_song") }
        assertEquals("rock_song", text(home, R.id.songTitle))
    }

    @Test
    fun playlistCountsFavouritesRecentAndFolders() {
        // Seeds the table so that only rock_song is a favourite and only pop_song carries a played
        // date. The expected counts are therefore one favourite and one recently played.
        runBlocking(Dispatchers.IO) {
            dao.insertAll(
                Music(0, 1L, "rock_song", "", "", "", "Rock", "Rock", true, "", "", "", 1),
                Music(0, 2L, "pop_song", "", "", "", "Pop", "Pop", false, "01-Jan-2026", "", "", 0)
            )
        }
        val home = openAudioTab()
        val songs = home.findViewById<RecyclerView>(R.id.rvAudios)

        home.findViewById<View>(R.id.btnPlaylist).performClick()
        // Counts arrive asynchronously, so the favourites label is awaited before the other two
        // labels are read.
        waitFor("counts") { idle(); text(home, R.id.txtFavoritesCount) == "1 Songs" }
        assertEquals("2 Songs", text(home, R.id.txtAllSongCount))
        assertEquals("1 Songs", text(home, R.id.txtplayedSongCount))

        // Each playlist entry shows its songs in the same rvAudios list, so the same RecyclerView
        // is checked after each click.
        home.findViewById<View>(R.id.lytFavSongs).performClick()
        waitFor("favourites") { idle(); songs.childCount == 1 }
        assertEquals(listOf("rock_song"), titles(songs, R.id.txtFileName))

        home.findViewById<View>(R.id.lytRecentlyPlayed).performClick()
        waitFor("recently played") { idle(); songs.childCount == 1 && titles(songs, R.id.txtFileName) == listOf("pop_song") }

        home.findViewById<View>(R.id.btnFolder).performClick()
        val dirs = home.findViewById<RecyclerView>(R.id.rvListFolders)
        // Two folders are expected, each labelled "1 Songs".
        waitFor("folders") { idle(); dirs.childCount == 2 }
        assertEquals(listOf("1 Songs", "1 Songs"), titles(dirs, R.id.txtNumVideos))
        // The Rock row is picked by its title's ending rather than its position, because folder
        // order is not fixed by this test.
        val rockRow = (0 until dirs.childCount).map { dirs.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtDirTitle).text.endsWith("Rock") }
        rockRow.performClick()
        waitFor("folder songs") { idle(); songs.childCount == 1 && titles(songs, R.id.txtFileName) == listOf("rock_song") }
    }

    @Test
    fun presenterReadsFavouriteAndStampsLastPlayedByPath() {
        runBlocking(Dispatchers.IO) {
            dao.insertAll(Music(0, 1L, "rock_song", "", "", "", "Rock", "Rock", true, "", "", "", 1))
        }
        // Built with no view. Only isFavourite and updateLastPlayedTime are called, and their
        // results or stored rows are checked directly.
        val presenter = AudioPresenter(null, app)
        // Uses the same day-month-year pattern as the stored lastPlayed, formatted for the current
        // day in the default locale.
        val today = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Calendar.getInstance().time)
        runBlocking(Dispatchers.IO) {
            // The file path is the key: the rock path finds the seeded row, whose favourite flag
            // is true.
            assertEquals(true, presenter.isFavourite(rock.absolutePath))
            // A song with no stored row keeps the caller's flag.
            assertNull(presenter.isFavourite(pop.absolutePath))

            // pop_song has no row, so stamping it must not insert one. Afterwards the table still
            // holds one row, the rock row, now carrying today's date.
            presenter.updateLastPlayedTime(rock.absolutePath)
            presenter.updateLastPlayedTime(pop.absolutePath)
        }
        val stored = rows()
        assertEquals(1, stored.size)
        assertEquals(today, stored.single().lastPlayed)
    }

    @Test
    fun presenterPagesFromOffsetAndLoadsNothingWhenNoSongs() {
        val calls = mutableMapOf<String, Any?>()
        // A dynamic proxy implements AudioPresenter.View and records the first argument of each
        // callback under the method's name, so no screen is needed. Returning null is enough for
        // callbacks that return nothing.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AudioPresenter.View::class.java)) { _, m, a ->
            calls[m.name] = a?.get(0); null
        } as AudioPresenter.View
        val presenter = AudioPresenter(view, app)
        // Both songs are on page 0, so page 1 (rows 30 to 59) is empty.
        presenter.getMusic(null, null, null, null, 1, false)
        waitFor("page 1") { idle(); "onAudiosLoadedByPage" in calls }
        assertEquals(emptyList<MusicModel>(), calls["onAudiosLoadedByPage"])

        // With the audio table emptied, getAudioFile must still call onAudioLoaded, passing null.
        app.contentResolver.delete(DeviceMedia.audioUri, null, null)
        presenter.getAudioFile(null)
        waitFor("no song") { idle(); "onAudioLoaded" in calls }
        assertNull(calls["onAudioLoaded"])
    }

    @Test
    fun leavingTheTabWhileItsWorkRunsDoesNotCrash() {
        // The block starts favourite, favourites-list and playlist work, then detaches the tab
        // before that work can end. Any throwable collected by crashesDuring fails the test.
        val errors = crashesDuring {
            val home = openAudioTab()
            home.findViewById<RecyclerView>(R.id.rvAudios).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            idle()
            home.findViewById<View>(R.id.btnFavourite).performClick()
            home.findViewById<View>(R.id.lytFavSongs).performClick()
            home.findViewById<View>(R.id.btnPlaylist).performClick()
            // The view goes, as when another screen replaces the tab, before the background work ends.
            val tab = (home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                .childFragmentManager.primaryNavigationFragment!!
            // commitNow applies the detach at once, so the tab's view is destroyed while the loads
            // started above may still be pending.
            tab.parentFragmentManager.beginTransaction().detach(tab).commitNow()
            // Several idle passes let late results arrive after the view has gone.
            repeat(10) { idle() }
        }
        assertEquals(emptyList<Throwable>(), errors)
    }
}
