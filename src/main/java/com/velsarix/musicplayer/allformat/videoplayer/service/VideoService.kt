/*
 * Runs as a foreground service that watches the external video store and posts a notification for
 * each newly reported video. onStartCommand shows the persistent foreground notification, then
 * registers a ContentObserver on the starting thread's looper. Each change callback passes its uri
 * to getFileInfo, but skips a repeat of the uri it last handled, which lasturi remembers.
 * getFileInfo reads the row into a VideoModel, formatting size, date and duration, and hands it to
 * sendNotification. sendNotification builds a custom-view notification that opens the player on
 * tap or, through its close button, broadcasts to CancelNotification.
 */
package com.velsarix.musicplayer.allformat.videoplayer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.text.format.DateFormat
import android.text.format.Formatter
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.velsarix.musicplayer.allformat.videoplayer.HomeActivity
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.VideoPlayerActivity
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.reciever.CancelNotification

import java.util.Calendar
import java.util.Locale

class VideoService : Service() {
    /**
     * Uri of the last change that reached getFileInfo; it stays unset until the first non-null
     * change, so the observer checks isInitialized before comparing.
     */
    lateinit var lasturi: Uri
    /**
     * Channel of the foreground notification, created by createNotificationChannel on API 26 and
     * later and named by the builder below.
     */
    private val CHANNELID = "TubeitVideoForegroundServiceChannel"

    private lateinit var contentObserver: ContentObserver
    /**
     * Set on each start and read by sendNotification; while it is null, the ?. calls there skip
     * both channel creation and posting.
     */
    private var mNotificationManager: NotificationManager? = null
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        try {
            mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel has to exist before the API 26 builder below posts to CHANNELID.
            createNotificationChannel()
            val notificationIntent = Intent(this, HomeActivity::class.java)

            val pendingIntent = PendingIntent.getActivity(
                this, 0,
                notificationIntent, 0
            )
            val notification: android.app.Notification
            // API 26 and later require a channel on the notification; older versions ignore the id
            // given to NotificationCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = android.app.Notification.Builder(this, CHANNELID)
                        .setContentTitle("New movies")
                        .setContentText("All new movie updates")
                        .setSmallIcon(R.drawable.exo_notification_small_icon)
                        .setContentIntent(pendingIntent)
                        .build()
            } else {
                notification = NotificationCompat.Builder(applicationContext, "notify_002")
                        .setContentTitle("New movies")
                        .setContentText("All new movie updates")
                        .setSmallIcon(R.drawable.exo_notification_small_icon)
                        .setContentIntent(pendingIntent)
                        .build()
            }


            // Promotes the service to foreground under notification id 1 before any observer is
            // registered.
            startForeground(1, notification)
            // onStartCommand runs on the main thread, so the observer's callbacks run on the main
            // looper; without a looper the throw lands in the catch below and nothing is
            // registered.
            val looper = Looper.myLooper()
            val handler: Handler? =
                if (looper != null) Handler(looper) else null
            if (handler == null) throw NullPointerException()

            // Watches the video store and notifies once per newly reported video. A later start
            // replaces the observer of an earlier one.
            if (::contentObserver.isInitialized) contentResolver.unregisterContentObserver(contentObserver)
            contentObserver = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    super.onChange(selfChange, uri)
                    Log.v("File Name", uri.toString())


                    // A lookup happens only when the uri differs from the previous one; e.g.
                    // changes for .../media/5, .../media/5, .../media/6, .../media/5 lead to three
                    // lookups, since only the immediate repeat is dropped.
                    if (::lasturi.isInitialized) {
                        if (uri != null && uri != lasturi) {
                            getFileInfo(uri)
                            lasturi = uri
                        }
                    } else {
                        if (uri != null) {
                            getFileInfo(uri)
                            lasturi = uri
                        }
                    }

                }
            }
            // Passing true also delivers changes for descendant uris, so a callback can carry a
            // single row uri such as .../video/media/42.
            contentResolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true,
                contentObserver
            )
        } catch (e: Exception) {
            // Any failure above, including the missing looper, is only logged, and the method
            // still returns normally.
            Log.v("VideoService", "error")
        }




        // After the process is killed, the system does not restart the service until it is started
        // explicitly again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops watching the store that onStartCommand registered with, if it got that far.
        if (::contentObserver.isInitialized) this.application.contentResolver.unregisterContentObserver(contentObserver)
        // Passing true also removes the foreground notification posted under id 1.
        stopForeground(true)
    }
    /**
     * Resolves a content uri to its row and notifies about that video; returns the display name,
     * or null for a non-content scheme or an empty cursor.
     */
    fun getFileInfo(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            // use closes the cursor even when a column read throws.
            contentResolver.query(uri, null, null, null, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
                    // Duration and size are null while the file is still being written.
                    val duration: String? = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
                    val data: String = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                    val dateAdded = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))
                    // RESOLUTION holds text of the form "XxY", so the suffix follows the whole
                    // value, e.g. "1920x1080p".
                    val height =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION)) + "p"
                    val size: String? = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))


                    // Name of the folder that holds the file
                    // Removes the file name and keeps the last remaining segment, e.g.
                    // "/storage/emulated/0/Movies/clip.mp4" becomes "/storage/emulated/0/Movies"
                    // and then "Movies".
                    val destination = data.replace(
                        "/" + data.substringAfterLast('/'),
                        ""
                    ).substringAfterLast('/')
                    // Formats the byte count with locale-aware units, e.g. 1500000 bytes as
                    // roughly 1.5 MB.
                    val formattedSize =
                        if (size == null) "" else Formatter.formatFileSize(this@VideoService, size.toLong())
                    // date_added is stored in seconds
                    val dateText = getShortDate(dateAdded?.toLong()?.times(1000))
                    // This row id becomes the notification id and the request code of both pending
                    // intents, so each video gets its own notification.
                    val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    val displayName: String = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))
                    val column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                    val thisId = cursor.getInt(column_index)
                    // Rebuilds the row uri from _ID on the external collection and shadows the
                    // parameter; the model carries this uri, not the one the observer delivered.
                    val uri= ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        thisId.toLong()
                    )
                    val videoModel =
                        VideoModel().apply {
                            videoTitle = displayName
                            videoUri = uri.toString()
                            videoUrl = data
                            // DURATION is in milliseconds, which timeConversion expects.
                            videoDuration = if (duration == null) "" else timeConversion(duration.toLong())
                            dateTaken = dateText
                            resolution = height
                            this.destination = destination
                            this.size = formattedSize
                        }

                    sendNotification(id,displayName, uri, data, videoModel);

                }
            }

        }

        return result
    }

    /**
     * Channels exist only on API 26 and later; this one uses default importance, below the high
     * importance of the video channel.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNELID,
                "Tubeit Video Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Formats epoch milliseconds as day and short month in the default locale, e.g. 5 March as "05
     * Mar"; null yields empty text.
     */
    private fun getShortDate(milliseconds: Long?): String {
        if (milliseconds == null) return ""

        val c = Calendar.getInstance(Locale.getDefault())
        c.timeInMillis = milliseconds
        return DateFormat.format("dd MMM", c).toString()

    }

    /**
     * Splits milliseconds into clock parts, e.g. 3725000 gives 1 h, 2 min, 5 s and so "01:02:05",
     * while 125000 gives "02:05"; the Int conversion holds values up to about 24.8 days.
     */
    private fun timeConversion(value: Long): String? {
        val songTime: String
        val dur = value.toInt();
        val hrs: Int = dur / 3600000
        val mns: Int = dur / 60000 % 60
        val scs: Int = dur % 60000 / 1000
        songTime = if (hrs > 0) {
            String.format("%02d:%02d:%02d", hrs, mns, scs)
        } else {
            String.format("%02d:%02d", mns, scs)
        }
        return songTime
    }

    /**
     * Posts under the video's row id, so a later call for the same id replaces the earlier
     * notification.
     */
    private fun sendNotification(id: Int, text: String, videoUri: Uri?, vidurl: String,videoModel: VideoModel) {
        val VIDEO_CHANNEL_ID = "1238Tubeit"
        val contentView =
            RemoteViews(packageName, R.layout.notification_small)
        contentView.setTextViewText(R.id.notification_title, text)
        contentView.setImageViewResource(R.id.notiImage, R.drawable.ic_notification_icon)
        // The close button broadcasts the row id to CancelNotification, and using the id as
        // request code keeps FLAG_UPDATE_CURRENT from merging different videos' intents.
        val cancel = Intent(this, CancelNotification::class.java)
        val cancelbundle = Bundle()
        cancelbundle.putInt("notification_id", id)
        cancel.putExtras(cancelbundle)
        contentView.setOnClickPendingIntent(
            R.id.btnclose,
            PendingIntent.getBroadcast(this, id, cancel, PendingIntent.FLAG_UPDATE_CURRENT)
        )

        contentView.setOnClickFillInIntent(R.id.btnclose, cancel)
        val BUILDER_CHANNEL_ID = "notify_001"
        val builder = NotificationCompat.Builder(applicationContext, BUILDER_CHANNEL_ID)
        val intent = Intent(applicationContext, VideoPlayerActivity::class.java)
        // Tapping the notification body opens VideoPlayerActivity with the model attached as an
        // extra.
        intent.putExtra("VideoModel",videoModel)
        val pendingIntent = PendingIntent.getActivity(
            this,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val bigText = NotificationCompat.BigTextStyle()
        builder.setSmallIcon(R.drawable.ic_notification_icon)
        builder.setContentIntent(pendingIntent)
        builder.setContentTitle(text)
        builder.priority = Notification.PRIORITY_MAX
        builder.setStyle(bigText)
        builder.setAutoCancel(true)
        // This second setStyle replaces the BigTextStyle, so the decorated custom view is the
        // style in effect.
        builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        builder.setCustomContentView(contentView)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(
                VIDEO_CHANNEL_ID, "Tubeit Video Notification Channel",
                importance
            )
            // Creating a channel that already exists does not reset its importance, so each call
            // can create it again before posting.
            mNotificationManager?.createNotificationChannel(mChannel)
            // Overrides the notify_001 id passed to the builder above.
            builder.setChannelId(VIDEO_CHANNEL_ID)
        }
        mNotificationManager?.notify(id, builder.build())
    }



}
