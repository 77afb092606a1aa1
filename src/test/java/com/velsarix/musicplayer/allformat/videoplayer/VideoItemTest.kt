/*
 * Builds one video row on HomeActivity from a single media entry and drives the row's actions. The
 * player intent carries the VideoModel and the share intent carries the uri string. Delete is
 * confirmed in a dialog and then checked against the content resolver. pick opens a row's overflow
 * menu and sends an item to its listener directly, because the shadow popup is not clicked through
 * views. The second test inflates a search-list row straight from CustomArrayAdapter, without any
 * activity.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velsarix.musicplayer.allformat.videoplayer.adapter.CustomArrayAdapter
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/**
 * J7: a row of the video list opens the player with that video, its menu shares it through
 * ShareScreenActivity and deletes it from the device's media store after "YES".
 */
@RunWith(RobolectricTestRunner::class)
class VideoItemTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The menu is read from the latest popup, so it must run right after the click that opens it;
     * idle then lets the chosen action run.
     */
    private fun pick(row: View, item: Int) {
        row.findViewById<View>(R.id.spinnerVideo).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    @Test
    fun rowOpensPlayerSharesAndDeletes() {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        DeviceMedia.install(null)
        // A 2048-byte file of zeros inside a folder named Movies; the returned uri is the value
        // every later check compares against.
        val clip = DeviceMedia.add(File(folder.newFolder("Movies"), "clip.mp4").apply { writeBytes(ByteArray(2048)) })!!

        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        val videos = home.findViewById<RecyclerView>(R.id.rvVideos)
        // The idle inside the check moves the looper before each count, in addition to waitFor's
        // own idle between tries.
        waitFor("video row") { idle(); videos.childCount == 1 }
        val row = videos.getChildAt(0)

        row.performClick()
        val play = shadowOf(home).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        // The player gets the whole VideoModel as a Serializable extra, and its videoUri is the
        // media uri string.
        assertEquals(clip.toString(), (play.getSerializableExtra("VideoModel") as VideoModel).videoUri)

        pick(row, R.id.share)
        val share = shadowOf(home).nextStartedActivity
        assertEquals(ShareScreenActivity::class.java.name, share.component!!.className)
        assertEquals(clip.toString(), share.getStringExtra("vidUri"))

        // In the delete dialog the confirming answer sits on the negative button, which is the one
        // clicked next.
        pick(row, R.id.delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // A count of 0 rows under the video uri shows the row was removed from the resolver, not
        // just from the list.
        val left = app.contentResolver.query(DeviceMedia.videoUri, null, null, null, null)!!.use { it.count }
        assertEquals(0, left)
    }

    @Test
    fun searchListRowShowsTitle() {
        val clip = VideoModel().apply { videoTitle = "clip" }
        // A null convertView makes getView inflate a new item_search row; the FrameLayout only
        // serves as its parent for layout params.
        val row = CustomArrayAdapter(app, R.layout.item_search, arrayListOf(clip)).getView(0, null, FrameLayout(app))
        assertEquals("clip", row.findViewById<TextView>(R.id.txtFileName).text.toString())
    }
}
