package com.velsarix.musicplayer.allformat.videoplayer.reciever

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The close button of the new-video notifications: cancels the notification whose id comes in the
 * "notification_id" extra.
 */
class CancelNotification : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("notification_id", -1)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
    }
}
