/*
 * Runs VideoPlayerActivity on media entries made in a temporary folder. The first test reads the
 * playing item's uri through uriOf, the Next button and the back path, and back writes to
 * video_history on another thread. The second test builds the screen three times from one intent.
 * The first build has no permissions, so Popup runs without a player. The second build, now with
 * permissions, seeks, pauses and saves its state into a Bundle. The third build is set up from
 * that Bundle and must resume at the same position. A remote playback error is then sent straight
 * to the player listener, which must show the toast.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import com.google.android.exoplayer2.ExoPlaybackException
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * J8: the player opens the video chosen in the list, Next moves to the following MediaStore video,
 * and back stores the last played one in video_history and returns to HomeActivity. Popup without a
 * loaded player, a recreation and a cast (remote) error keep the screen alive and the position.
 */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each !! throws if the player, its current item or that item's playback properties are
     * missing, so a call only works once a video is loaded.
     */
    private fun uriOf(activity: VideoPlayerActivity) =
        activity.player!!.currentMediaItem!!.playbackProperties!!.uri.toString()

    @Test
    fun playsChosenVideoNextMovesOnAndBackSavesHistory() {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        DeviceMedia.install(null)
        val dir = folder.newFolder("Movies")
        // Two files of different sizes, added with 1000 and 2000 as the second argument.
        val older = DeviceMedia.add(java.io.File(dir, "older.mp4").apply { writeBytes(ByteArray(2048)) }, 1000)!!
        val newer = DeviceMedia.add(java.io.File(dir, "newer.mp4").apply { writeBytes(ByteArray(4096)) }, 2000)!!

        val chosen = VideoModel().apply {
            videoTitle = "newer"; videoUri = newer.toString(); videoUrl = newer.toString()
        }
        val intent = Intent(app, VideoPlayerActivity::class.java).putExtra("VideoModel", chosen)
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        // One idle lets the player load the chosen item before it is read.
        idle()

        // Only with storage permission granted does the screen build a player.
        assertNotNull(activity.player)
        assertEquals(newer.toString(), uriOf(activity))
        assertEquals("newer", activity.supportActionBar!!.title.toString())

        // The list is read from MediaStore in the background, newest first.
        waitFor("video list") { activity.lstVids.size == 2 }
        // Given newest-first order, Next from newer reaches older, and the action bar title
        // follows the playing item.
        activity.findViewById<View>(R.id.exo_nextbtn).performClick()
        idle()
        assertEquals(older.toString(), uriOf(activity))
        assertEquals("older", activity.supportActionBar!!.title.toString())

        // The history row is written off the main thread, so the DAO is polled on Dispatchers.IO
        // until it appears.
        activity.onBackPressed()
        val dao = AppDatabase(app).videoHistorydao()
        waitFor("history row") { runBlocking(Dispatchers.IO) { dao.findByTitle("older") } != null }
        assertEquals(older.toString(), runBlocking(Dispatchers.IO) { dao.findByTitle("older")!!.videoUrl })

        // Back also starts HomeActivity before finishing.
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun popupWithoutPlayerRecreationAndRemoteErrorKeepThePlayer() {
        DeviceMedia.install(null)
        val clip = DeviceMedia.add(java.io.File(folder.newFolder("Movies"), "clip.mp4").apply { writeBytes(ByteArray(2048)) }, 1000)!!
        val chosen = VideoModel().apply { videoTitle = "clip"; videoUri = clip.toString(); videoUrl = clip.toString() }
        val intent = Intent(app, VideoPlayerActivity::class.java).putExtra("VideoModel", chosen)
        // Storage permission not granted yet, so no player is loaded; Popup on a device with PiP.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // The only check on this first build is that clicking Popup with no player does not throw.
        Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
            .findViewById<View>(R.id.btnPopup).performClick()

        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // This build has the permissions, so its player loads and the seek below has something to
        // act on.
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        idle()
        // The position is in milliseconds, so 1500 is 1.5 s into the clip.
        controller.get().player!!.seekTo(1500)
        // The system saves the paused screen's state and recreates it from that state.
        val state = Bundle()
        // The state is saved after pause, as the system does, and lands in the same Bundle that is
        // passed to the rebuilt activity.
        controller.pause().saveInstanceState(state)
        // setup(state) gives the Bundle to creation, so the new player has to start at 1500 rather
        // than at 0.
        val again = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup(state).get()
        idle()
        assertEquals(1500, again.player!!.currentPosition)

        // The listener is built on the recreated activity and sent an error of the remote type, as
        // a cast ending would raise.
        VideoPlayerActivityPlayerListener(again).onPlayerError(ExoPlaybackException.createForRemote("cast ended"))
        assertEquals(
            "The video file is either corrupted or can't be played. Please try another video.",
            ShadowToast.getTextOfLatestToast()
        )
    }
}
