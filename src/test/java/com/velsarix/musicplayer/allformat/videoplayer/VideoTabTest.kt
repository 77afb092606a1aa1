/*
 * Fills device media with files in temporary Movies, Camera and Trips folders and one
 * video_history row. It then walks HomeActivity through its video list, history clearing, sorting,
 * back handling in search and the folder list. Views fill from background work, so every check
 * waits in waitFor loops that idle the looper. The folder row's intent is later reused to build a
 * second HomeActivity in folder mode. The second test sets up a folder whose newest media rows all
 * lie in a subfolder. It checks that the list still reaches the folder's own video by paging on
 * after a page it keeps nothing from.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoHistory
import com.velsarix.musicplayer.allformat.videoplayer.ui.home.HomeFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * J6: the video tab lists MediaStore videos; the folder tab lists their folders and a folder opens the
 * list of just that folder; the history row shows played videos and Clear empties video_history.
 */
@RunWith(RobolectricTestRunner::class)
class VideoTabTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Only children that are laid out are read; sorting makes the result independent of row order.
     */
    private fun titles(rv: RecyclerView) = (0 until rv.childCount).map {
        rv.getChildAt(it).findViewById<TextView>(R.id.txtFileName).text.toString()
    }.sorted()

    @Test
    fun listsVideosFoldersFilterAndHistory() {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        DeviceMedia.install(null)
        val movies = folder.newFolder("Movies")
        val camera = folder.newFolder("Camera")
        val clip = DeviceMedia.add(File(movies, "clip.mp4").apply { writeBytes(ByteArray(2048)) }, 1000)!!
        DeviceMedia.add(File(camera, "holiday.mp4").apply { writeBytes(ByteArray(4096)) }, 2000)
        val dao = AppDatabase(app).videoHistorydao()
        // Emptying the table first means history holds only the one row inserted here, whatever
        // the database already had.
        runBlocking(Dispatchers.IO) {
            dao.deleteAll()
            dao.insertAll(VideoHistory(0, 0L, "clip", "00:00", clip.toString(), clip.toString(), "01 Jan", "", "Movies", "2 kB"))
        }

        val controller = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        val home = controller.get()
        val videos = home.findViewById<RecyclerView>(R.id.rvVideos)
        waitFor("all videos") { idle(); videos.childCount == 2 }
        assertEquals(listOf("clip", "holiday"), titles(videos))
        // Only the first laid-out row is checked here.
        assertEquals("00:00", videos.getChildAt(0).findViewById<TextView>(R.id.txtDate).text.toString())

        // History is read two seconds after the tab starts.
        val history = home.findViewById<RecyclerView>(R.id.rvHistory)
        // History shows about two seconds in; each waitFor try moves the looper 100 ms on, so that
        // takes about 20 of the 100 tries.
        waitFor("history row") { history.adapter?.itemCount == 1 }
        home.findViewById<View>(R.id.imgDeleteHistory).performClick()
        // The table is read on IO until it is empty; the history layout is then expected to be
        // gone.
        waitFor("history cleared") { runBlocking(Dispatchers.IO) { dao.getAll() }.isEmpty() }
        assertEquals(View.GONE, home.findViewById<View>(R.id.historyLayout).visibility)

        // The video tab's list takes the sort: by name, clip comes before the newer holiday.
        home.findViewById<View>(R.id.txtVideo).performClick()
        // The fragment has its own rvVideos, so it is looked up inside the fragment's view and not
        // through the activity, which would match its first rvVideos.
        val tabVideos = (home.supportFragmentManager.findFragmentByTag("HomeFragment") as HomeFragment)
            .requireView().findViewById<RecyclerView>(R.id.rvVideos)
        waitFor("tab videos") { idle(); tabVideos.childCount == 2 }
        home.findViewById<Spinner>(R.id.spinner1).setSelection(1)
        // Reads adapter position 0 rather than child 0, so the check follows sort order and not
        // the layout order of the views.
        waitFor("sorted by name") { idle(); tabVideos.findViewHolderForAdapterPosition(0)
            ?.itemView?.findViewById<TextView>(R.id.txtFileName)?.text.toString() == "clip" }

        // Back in the search field returns home once and is consumed.
        home.findViewById<View>(R.id.btnSearchVideo).performClick()
        // Drains earlier started intents, so the count below sees only what the back key starts.
        while (shadowOf(home).nextStartedActivity != null) Unit
        val search = home.findViewById<AutoCompleteTextView>(R.id.editTextSearch)
        // true from ACTION_DOWN means the field consumed the key.
        assertTrue(search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // The sequence stops at the first null, so a count of 1 means back started exactly one
        // activity.
        assertEquals(1, generateSequence { shadowOf(home).nextStartedActivity }.count())

        home.findViewById<View>(R.id.txtFolder).performClick()
        val dirs = home.findViewById<RecyclerView>(R.id.dirListRv)
        // Two folders, Movies and Camera, one per video.
        waitFor("folders") { idle(); dirs.childCount == 2 }
        val cameraRow = (0 until dirs.childCount).map { dirs.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtDirTitle).text.toString() == "Camera" }
        cameraRow.performClick()
        val opened = shadowOf(home).nextStartedActivity
        // The folder row passes its absolute path as the dir extra.
        assertEquals(camera.absolutePath, opened.getStringExtra("dir"))

        // A scan on the next start shows a folder added meanwhile.
        DeviceMedia.add(File(folder.newFolder("Trips"), "beach.mp4").apply { writeBytes(ByteArray(1024)) }, 3000)
        // Taking the activity through stop and restart makes it scan again, so the Trips folder
        // added meanwhile appears as a third row.
        controller.pause().stop().restart().resume()
        waitFor("rescanned folders") { idle(); dirs.childCount == 3 }

        // Reusing the folder row's intent, dir extra included, opens HomeActivity on just that
        // folder.
        val folderHome = Robolectric.buildActivity(HomeActivity::class.java, opened).setup().get()
        val folderVideos = folderHome.findViewById<RecyclerView>(R.id.rvVideos)
        waitFor("folder list") { idle(); folderVideos.childCount == 1 }
        // Only the Camera video is listed; clip sits in Movies.
        assertEquals(listOf("holiday"), titles(folderVideos))
        assertEquals("Camera", folderHome.findViewById<TextView>(R.id.txtFoldername).text.toString())
        assertTrue(folderHome.findViewById<View>(R.id.dirSelectedLyt).visibility == View.VISIBLE)
    }

    @Test
    fun folderListPagesPastRowsItDrops() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        DeviceMedia.install(null)
        val camera = folder.newFolder("Camera")
        val trip = folder.newFolder("Camera", "Trip")
        DeviceMedia.add(File(camera, "holiday.mp4").apply { writeBytes(ByteArray(4096)) }, 1000)
        // The ten newest rows match the folder's LIKE but sit in a subfolder, so the first page keeps none.
        for (i in 1..10) DeviceMedia.add(File(trip, "trip$i.mp4").apply { writeBytes(ByteArray(1024)) }, 2000L + i)
        val home = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(app, HomeActivity::class.java).putExtra("dir", camera.absolutePath)).setup().get()
        val videos = home.findViewById<RecyclerView>(R.id.rvVideos)
        // The count covers all 11 rows the folder's LIKE matches, including the ten in Trip.
        waitFor("first page") { idle(); home.findViewById<TextView>(R.id.txtVideoCount).text.toString() == "11 Videos" }
        // The first page holds only the ten Trip rows and keeps none of them, so a small scroll is
        // what asks for the next page.
        videos.smoothScrollBy(0, 10)
        // The next page brings holiday, the only file directly in Camera.
        waitFor("next page") { idle(); videos.childCount == 1 }
        assertEquals(listOf("holiday"), titles(videos))
    }
}
