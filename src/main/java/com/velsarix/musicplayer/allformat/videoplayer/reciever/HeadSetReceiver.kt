/*
 * Listens for headset plug broadcasts, tracks whether a headset is connected, and posts a
 * notification that opens the home screen when one is plugged in. onReceive reads the plug state
 * and updates microphonePluggedIn. On a plug-in event it asks isNotificationVisible whether
 * notification 12378 is already showing, and calls sendNotification only if it is not. The fixed
 * id 12378 ties the check to the post, so plugging in again while the notification is still up
 * posts nothing new.
 */
package com.velsarix.musicplayer.allformat.videoplayer.reciever

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.velsarix.musicplayer.allformat.videoplayer.HomeActivity
import com.velsarix.musicplayer.allformat.videoplayer.R

class HeadSetReceiver : BroadcastReceiver()
    {
        /**
         * Set to true on a plug-in and to false on an unplug; any other state value leaves it as
         * it was. It lives on this receiver instance only.
         */
        var microphonePluggedIn = false

        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Any exception thrown while handling the broadcast is caught and logged as a bare
            // "error", with no further handling.
            try {
                val action = intent.action
                if (Intent.ACTION_HEADSET_PLUG == action) {
                    // If the extra is missing, the default -1 matches neither branch below, so
                    // nothing changes and no notification is posted.
                    val state = intent.getIntExtra("state", -1)
                    when (state) {
                        0 -> microphonePluggedIn = false
                    }
                    when (state) {
                        1 -> {
                            microphonePluggedIn = true
                            // Before Android M the check always returns false, so there every
                            // plug-in event posts the notification again.
                            if (!isNotificationVisible(context))
                            sendNotification(context, "Microphone plugged in")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.v("HeadSetReceiver", "error")
            }
        }

        /**
         * True while the headset notification (id 12378) is still showing. Showing notifications
         * can be listed from Android M; before that it counts as not showing.
         */
        private fun isNotificationVisible(context: Context): Boolean
        {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                manager.activeNotifications.any { it.id == 12378 }
        }

        private fun sendNotification(context: Context, title: String) {
            // The builder starts on the channel id notify_006; on Android O and later,
            // setChannelId below replaces it with mediaplayer.
            val mBuilder = NotificationCompat.Builder(context.applicationContext, "notify_006")

            val bigText = NotificationCompat.BigTextStyle()
            val homeIntent = Intent(context.applicationContext, HomeActivity::class.java)
            val contentIntent =
                PendingIntent.getActivity(context.applicationContext, 0, homeIntent, 0)
            bigText.setBigContentTitle(title)

            mBuilder.setContentIntent(contentIntent)
            mBuilder.setSmallIcon(R.drawable.ic_notification_icon)
            mBuilder.setContentTitle(title)
            mBuilder.setStyle(bigText)
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel =
                    NotificationChannel(
                        "mediaplayer",
                        "Tube it Headset Notification channel",
                        NotificationManager.IMPORTANCE_HIGH

                    )
                // Creating a channel whose id already exists does not add a second one, so this
                // can safely run on every post.
                mNotificationManager.createNotificationChannel(notificationChannel)
                mBuilder.setChannelId("mediaplayer")
            }
            // Posting again with the same id replaces the earlier notification instead of adding
            // another.
            mNotificationManager.notify(12378, mBuilder.build())
        }
    }
