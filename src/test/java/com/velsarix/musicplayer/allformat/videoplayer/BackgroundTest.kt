package com.velsarix.musicplayer.allformat.videoplayer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.reciever.CancelNotification
import com.velsarix.musicplayer.allformat.videoplayer.reciever.NotificationReceiver
import com.velsarix.musicplayer.allformat.videoplayer.service.BackgroundVideoService
import com.velsarix.musicplayer.allformat.videoplayer.service.HeadsetService
import com.velsarix.musicplayer.allformat.videoplayer.service.MyFirebaseMessagingService
import com.velsarix.musicplayer.allformat.videoplayer.service.NewVideoJobService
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
import java.util.concurrent.Executors

/** J17: each background part driven the way the system drives it, from input made here. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Room refuses the main thread, as on a device. */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    private fun video(name: String) = File(folder.newFolder(), name).apply { writeBytes(ByteArray(1024)) }

    @Test
    fun backgroundVideoServiceRecordsANewVideoAsRecent() {
        DeviceMedia.install(null)
        Robolectric.buildService(BackgroundVideoService::class.java).create().startCommand(0, 1)
        DeviceMedia.add(video("new_clip.mp4"))
        waitFor("recent row") { offMain { AppDatabase(app).recentdao().getAll() }.any { it.title == "new_clip" } }
    }

    @Test
    fun homeSchedulesNewVideoJobWhoseRunNotifiesNewestVideos() {
        DeviceMedia.install(null)
        DeviceMedia.add(video("first.mp4"), 100)
        DeviceMedia.add(video("second.mp4"), 200)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as android.app.job.JobScheduler
        assertEquals(NewVideoJobService::class.java.name, scheduler.allPendingJobs.single().service.className)

        Robolectric.setupService(NewVideoJobService::class.java).onStartJob(null)
        waitFor("two notifications") { notifications.size >= 2 }
    }

    @Test
    fun notificationReceiverPostsLatestTmdbMovieOnce() {
        TestServers.startTmdb()
        try {
            NotificationReceiver().onReceive(app, Intent())
            waitFor("movie notification") { notifications.size == 1 }
            assertEquals(1, offMain { AppDatabase(app).moviedao().getAll() }.size)
            NotificationReceiver().onReceive(app, Intent())
            Thread.sleep(1000)
            assertEquals("an already stored movie is not notified again", 1, notifications.size)
        } finally {
            TestServers.stopTmdb()
        }
    }

    @Test
    fun cancelNotificationRemovesTheIdItIsGiven() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(7, androidx.core.app.NotificationCompat.Builder(app, "c").setSmallIcon(R.drawable.ic_icon_s).build())
        nm.notify(8, androidx.core.app.NotificationCompat.Builder(app, "c").setSmallIcon(R.drawable.ic_icon_s).build())
        CancelNotification().onReceive(app, Intent().putExtra("notification_id", 7))
        assertEquals(listOf(8), shadowOf(nm).activeNotifications.map { it.id })
    }

    @Test
    fun headsetPlugWhileServiceRunsNotifies() {
        Robolectric.buildService(HeadsetService::class.java).create().startCommand(0, 1)
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("unplugged posts nothing", notifications.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Microphone plugged in", notifications.single().extras.getCharSequence("android.title"))
    }

    @Test
    fun pushMessageWithTitleShowsCustomNotification() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("app").addData("body", "no title").build())
        assertTrue(notifications.isEmpty())
        service.onMessageReceived(RemoteMessage.Builder("app").addData("title", "Hello").addData("short_desc", "New").build())
        assertEquals(R.layout.custom_noti, notifications.single().contentView.layoutId)
    }
}
