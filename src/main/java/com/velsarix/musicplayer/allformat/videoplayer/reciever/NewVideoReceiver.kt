/*
 * Reacts to a broadcast that carries a media URI. It reads that video's row, builds a VideoModel
 * from its columns, and posts a notification that opens the player with that model. onReceive
 * passes only a non-null data URI to getFileInfo. For content URIs, getFileInfo reads the first
 * row and formats its duration, date, size and folder through timeConversion, getShortDate and
 * Formatter, then calls sendNotification. The row's _ID is used as both the notification id and
 * the PendingIntent request code, so each video gets its own notification and intents. A close
 * button on the notification broadcasts that id to CancelNotification.
 */
package com.velsarix.musicplayer.allformat.videoplayer.reciever

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.DateFormat
import android.text.format.Formatter
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.VideoPlayerActivity
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel

import java.util.Calendar
import java.util.Locale

class NewVideoReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val uri = intent.data
        if (uri != null) {
            // The display name that getFileInfo returns is not used here.
            getFileInfo(context, uri)
        }

    }

    private fun getFileInfo(context: Context, uri: Uri): String? {
        var fileName: String? = null
        // Only content URIs are queried; any other scheme returns null and posts nothing.
        if (uri.scheme == "content") {
            // use closes the cursor when the block ends, including when a column read throws.
            context.contentResolver.query(uri, null, null, null, null).use { cursor: Cursor? ->
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
                    val duration: String = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
                    val data: String = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                    val dateAdded: String? = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))
                    // Appends p to the raw resolution text, so 1920x1080 becomes 1920x1080p.
                    val resolution: String = (cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION))+"p")
                    val size: String = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
                    // Builds the parent folder name. For /storage/emulated/0/Movies/clip.mp4,
                    // removing /clip.mp4 leaves /storage/emulated/0/Movies, and substringAfterLast
                    // then gives Movies.
                    val destination: String = data.replace("/"+data.substringAfterLast('/'),"").substringAfterLast('/')
                    val sizeFormatted : String = Formatter.formatFileSize(context,size.toLong())

                    // DATE_ADDED is stored in seconds; a null value gives an empty date string.
                    val dateText = getShortDate(dateAdded?.toLong())
                    val id: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                    val videoTitle: String = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))
                    val videoId: Int = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                    val videoUri: Uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId.toLong())

                    val videoModel = VideoModel()
                    videoModel.videoTitle = videoTitle
                    videoModel.videoUri = videoUri.toString()
                    videoModel.videoUrl = data
                    videoModel.videoDuration = timeConversion(duration.toLong())
                    videoModel.dateTaken = dateText
                    videoModel.resolution = resolution
                    videoModel.destination = destination
                    videoModel.size = sizeFormatted
                    // Reached only when the query returned at least one row.
                    sendNotification(context,id,videoTitle,videoModel)

                }
            }
        }
        return fileName
    }

    private fun sendNotification(context: Context, id: Int, title: String, videoModel: VideoModel) {
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        val contentView: RemoteViews = RemoteViews(context.packageName,R.layout.notification_small)
        contentView.setTextViewText(R.id.notification_title, title)
        contentView.setImageViewResource(
            R.id.notiImage, R.drawable.exo_notification_small_icon
        )

        // The close button's broadcast carries this video's id under the key notification_id.
        val cancelIntent = Intent(context, CancelNotification::class.java)
        val extras = Bundle()
        extras.putInt("notification_id", id)
        cancelIntent.putExtras(extras)

        // Using id as the request code keeps each video's close intent separate.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent that has the same code.
        contentView.setOnClickPendingIntent(
            R.id.btnclose,
            PendingIntent.getBroadcast(
                context,
                id,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        contentView.setOnClickFillInIntent(R.id.btnclose, cancelIntent)

        val mBuilder = NotificationCompat.Builder(context, "notify_001")

        val playerIntent = Intent(context, VideoPlayerActivity::class.java)
        playerIntent.putExtra("VideoModel", videoModel)
        val pendingIntent =
            PendingIntent.getActivity(context, id, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val bigText = NotificationCompat.BigTextStyle()
        mBuilder.setSmallIcon(R.drawable.exo_notification_small_icon)
        mBuilder.setContentIntent(pendingIntent)
        mBuilder.setContentTitle(title)
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
        mBuilder.setStyle(bigText)
        mBuilder.setAutoCancel(true)
        // This replaces the BigTextStyle set above; the custom layout is then shown inside the
        // system-decorated frame.
        mBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        mBuilder.setCustomContentView(contentView)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel =
                NotificationChannel("Your_channel_id", "Channel human readable title", importance)
            mNotificationManager?.createNotificationChannel(notificationChannel)
            mBuilder.setChannelId("Your_channel_id")
        }

        // A second broadcast for the same video replaces its earlier notification.
        mNotificationManager?.notify(id, mBuilder.build())

    }

    private fun getShortDate(ts: Long?): String {
        ts ?: return ""
        val calendar = Calendar.getInstance(Locale.getDefault())
        // Converts seconds to milliseconds, then formats as a two-digit day followed by the short
        // month name.
        calendar.timeInMillis = ts * 1000 // seconds to milliseconds
        return DateFormat.format("dd MMM", calendar).toString()
    }

    private fun timeConversion(value: Long): String {
        val time: String
        val songTime = value.toInt()
        // Example: 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 5000 / 1000 = 5 seconds, so
        // 01:02:05. For 125,000 ms, hours is 0, so the shorter form gives 02:05.
        val hours = songTime / 3600000
        val minutes = songTime / 60000 % 60
        val seconds = songTime % 60000 / 1000
        if (hours > 0) {
            time = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            time = String.format("%02d:%02d", minutes, seconds)
        }
        return time
    }
}
