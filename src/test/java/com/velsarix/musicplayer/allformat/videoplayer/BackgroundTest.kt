/*
 * Starts each service, job and receiver the way Android would, through Robolectric builders,
 * direct lifecycle calls and broadcasts, then checks the rows and notifications they leave. Media
 * comes from DeviceMedia, filled with files written into a TemporaryFolder. Notifications are read
 * from the shadow NotificationManager. Room reads go through offMain on a worker thread. The TMDB
 * tests start and stop a test server inside try/finally, so later tests do not see a running
 * server.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Video
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.reciever.CancelNotification
import com.velsarix.musicplayer.allformat.videoplayer.reciever.NotificationReceiver
import com.velsarix.musicplayer.allformat.videoplayer.service.BackgroundVideoService
import com.velsarix.musicplayer.allformat.videoplayer.service.HeadsetService
import com.velsarix.musicplayer.allformat.videoplayer.service.MyFirebaseMessagingService
import com.velsarix.musicplayer.allformat.videoplayer.service.NewVideoJobService
import com.velsarix.musicplayer.allformat.videoplayer.service.VideoService
import com.velsarix.musicplayer.allformat.videoplayer.utils.TmdbApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
import java.util.concurrent.Executors

/** J17: each background part driven the way the system drives it, from input made here. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read lists the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Room refuses the main thread, as on a device. */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * Each call makes a new folder, so names can repeat. The 1 KB of zeros has no RIFF header, and
     * its first MP4 box size is 0, so DeviceMedia records a duration of 0 and no resolution.
     */
    private fun video(name: String) = File(folder.newFolder(), name).apply { writeBytes(ByteArray(1024)) }

    @Test
    fun backgroundVideoServiceRecordsANewVideoAsRecent() {
        DeviceMedia.install(null)
        // Two starts on one instance check that the second start does not register a second
        // content observer on the video URI.
        Robolectric.buildService(BackgroundVideoService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        assertEquals("a second start keeps one observer", 1, shadowOf(app.contentResolver).getContentObservers(DeviceMedia.videoUri).size)
        // The insert calls notifyChange on the new row's URI. The observer's work must then store
        // the clip in the recent table, titled by its name without the extension.
        DeviceMedia.add(video("new_clip.mp4"))
        waitFor("recent row") { offMain { AppDatabase(app).recentdao().getAll() }.any { it.title == "new_clip" } }
    }

    @Test
    fun homeSchedulesNewVideoJobWhoseRunNotifiesNewestVideos() {
        DeviceMedia.install(null)
        DeviceMedia.add(video("first.mp4"), 100)
        DeviceMedia.add(video("second.mp4"), 200)
        DeviceMedia.add(video("third.mp4"), 300)
        // Added times of 100, 200 and 300 make third the newest. It is already in the video table,
        // so of the two newest only second is left to notify.
        offMain { AppDatabase(app).videodao().insertAll(Video(0, "third", "", "", "", "", "", "", "")) }
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as android.app.job.JobScheduler
        // Setting up HomeActivity must leave exactly one pending job, and that job must run
        // NewVideoJobService.
        assertEquals(NewVideoJobService::class.java.name, scheduler.allPendingJobs.single().service.className)

        // onStartJob is called directly with null parameters, the way the scheduler would start
        // the job.
        Robolectric.setupService(NewVideoJobService::class.java).onStartJob(null)
        waitFor("a notification") { notifications.isNotEmpty() }
        // Of the two newest videos, the one already stored is not notified again.
        assertEquals(listOf("second"), notifications.map { it.extras.getCharSequence("android.title").toString() })
    }

    @Test
    fun videoServiceNotifiesNewVideosWithTheirDate() {
        // Destroyed without a start that got as far as its observer.
        Robolectric.buildService(VideoService::class.java).create().destroy()
        DeviceMedia.install(null)
        // Started with an empty Intent after DeviceMedia is installed, so its observer watches the
        // filled provider.
        Robolectric.buildService(VideoService::class.java, Intent()).create().startCommand(0, 1)
        // A video still being written has no duration or size yet.
        app.contentResolver.insert(DeviceMedia.videoUri, ContentValues().apply { put("_data", "/sdcard/Movies/rec.mp4"); put("title", "rec") })
        // The predicate in single() picks exactly one notification titled clip, whatever the rec
        // row produced.
        DeviceMedia.add(video("clip.mp4"), 1_700_000_000)
        idle()
        val clip = notifications.single { it.extras.getCharSequence("android.title") == "clip" }
        // The content intent carries a VideoModel. Its dateTaken is the added time in seconds,
        // turned into milliseconds and formatted as day and month.
        val model = shadowOf(clip.contentIntent).savedIntent.getSerializableExtra("VideoModel") as VideoModel
        assertEquals(DateFormat.format("dd MMM", 1_700_000_000_000L).toString(), model.dateTaken)
    }

    @Test
    fun notificationReceiverNotifiesNewestVideos() {
        DeviceMedia.install(null)
        DeviceMedia.add(video("clip.mp4"))
        // context is assigned by hand because getNewVideos is called without going through
        // onReceive.
        runBlocking { NotificationReceiver().apply { context = app }.getNewVideos() }
        assertEquals("clip", notifications.single().extras.getCharSequence("android.title"))
    }

    @Test
    fun notificationReceiverPostsLatestTmdbMovieOnce() {
        TestServers.startTmdb()
        try {
            // The movie notification is awaited because it appears after onReceive has returned.
            NotificationReceiver().onReceive(app, Intent())
            waitFor("movie notification") { notifications.size == 1 }
            // The notified title must equal the single movie stored in the movie table; the second
            // run is expected not to notify it again.
            val title = offMain { AppDatabase(app).moviedao().getAll() }.single().title
            assertEquals(title, notifications.single().extras.getCharSequence("android.title"))
            NotificationReceiver().onReceive(app, Intent())
            // A fixed wait, because there is no event to wait for when nothing new is posted.
            Thread.sleep(1000)
            assertEquals("an already stored movie is not notified again", 1, notifications.size)
        } finally {
            TestServers.stopTmdb()
        }
    }

    @Test
    fun notificationReceiverSurvivesAnErrorReplyOrNoServer() {
        val crashes = crashesDuring {
            try {
                TmdbApi.baseUrl = TestServers.startTmdb() + "x" // TMDB answers an unknown path with a 404 status
                // The first run meets an error status. The second runs after the server has
                // stopped, so nothing answers. Neither may throw on any thread.
                NotificationReceiver().onReceive(app, Intent())
                Thread.sleep(1000)
                TestServers.stopTmdb()
                NotificationReceiver().onReceive(app, Intent())
                Thread.sleep(1000)
            } finally {
                TestServers.stopTmdb()
            }
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun cancelNotificationRemovesTheIdItIsGiven() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Ids 7 and 8 are both posted, so the check shows that the receiver removes only the id in
        // its extra.
        nm.notify(7, androidx.core.app.NotificationCompat.Builder(app, "c").setSmallIcon(R.drawable.ic_icon_s).build())
        nm.notify(8, androidx.core.app.NotificationCompat.Builder(app, "c").setSmallIcon(R.drawable.ic_icon_s).build())
        CancelNotification().onReceive(app, Intent().putExtra("notification_id", 7))
        assertEquals(listOf(8), shadowOf(nm).activeNotifications.map { it.id })
    }

    @Test
    fun headsetPlugWhileServiceRunsNotifies() {
        // Two starts must still leave exactly one receiver registered for ACTION_HEADSET_PLUG.
        Robolectric.buildService(HeadsetService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG) })
        // A state of 0 is unplugged and 1 is plugged. The main looper is idled after each
        // broadcast so it is delivered before the check.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("unplugged posts nothing", notifications.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        val shown = notifications.single()
        assertEquals("Microphone plugged in", shown.extras.getCharSequence("android.title"))
        // A second plug event while the notification is showing must leave the same Notification
        // object, not a reposted one.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertSame("a showing notification is not posted again", shown, notifications.single())
    }

    @Test
    fun pushMessageWithTitleShowsCustomNotification() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // A message without a title posts nothing.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("body", "no title").build())
        assertTrue(notifications.isEmpty())
        service.onMessageReceived(RemoteMessage.Builder("app").addData("title", "Hello").addData("short_desc", "New").build())
        assertEquals(R.layout.custom_noti, notifications.single().contentView.layoutId)
        // No long_desc: its row is hidden rather than showing "null".
        val view = notifications.single().contentView.apply(app, null)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_long_desc).visibility)
        idle()
        // A message carrying an app_url posts a second notification next to the first.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("title", "Go")
            .addData("app_url", "https://play.google.com/store/apps/details?id=x.y&launch").build())
        assertEquals(2, notifications.size)
    }
}
