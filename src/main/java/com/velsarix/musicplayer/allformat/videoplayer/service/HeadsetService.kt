/*
 * On each start, this service registers a HeadSetReceiver for headset plug broadcasts. It first
 * unregisters any receiver left from an earlier start, so only one stays active, and onDestroy
 * unregisters that last one. It also looks up the NotificationManager and holds a helper that
 * creates a notification channel with default importance.
 */
package com.velsarix.musicplayer.allformat.videoplayer.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.IBinder

import com.velsarix.musicplayer.allformat.videoplayer.reciever.HeadSetReceiver

class HeadsetService : Service() {
    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    private var channelID = "TubeItNewVideoChannel2"
    private var mNotificationManager: NotificationManager? = null
    var receiver: HeadSetReceiver? = null

    lateinit var lasturi: Uri
    private fun createNotificationChannel() {
        // Notification channels exist only from Android O on, so older versions skip channel
        // creation entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                channelID,
                "TubeIt New Video Notification Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                notificationChannel
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // A later start replaces the receiver of an earlier one.
        receiver?.let { unregisterReceiver(it) }
        receiver = HeadSetReceiver()

        // Headset plug is a sticky broadcast, so after registration the receiver also gets the
        // current plug state right away.
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        registerReceiver(receiver,filter)

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null receiver, which happens when the service was never started, is skipped, so
        // unregisterReceiver is not called for it.
        receiver?.let { unregisterReceiver(it) }
    }
}
