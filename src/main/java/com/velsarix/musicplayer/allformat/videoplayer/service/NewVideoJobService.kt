/*
 * Watches the device's external video collection and posts a custom notification for new videos.
 * onStartJob gets the notification manager, registers a content observer and reads the two newest
 * videos. It then posts a notification, from a coroutine, for each of those whose title is not
 * already stored in the app database. Each later change reported by the observer goes through
 * getFileInfo, which reads that row and posts a notification for it. Both paths end in
 * sendNotification, which needs mNotificationManager from onStartJob, and onStopJob unregisters
 * the observer that onStartJob registered.
 */
package com.velsarix.musicplayer.allformat.videoplayer.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.velsarix.musicplayer.allformat.videoplayer.HomeActivity
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.VideoPlayerActivity
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Video
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.reciever.CancelNotification
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NewVideoJobService : JobService() {

    lateinit var lasturi :Uri
    /**
     * Kept so onStopJob can unregister the same instance; it is null until onStartJob runs.
     */
    private var contentObserver: ContentObserver? = null
    private val channelID = "TubeItNewVideoChannel"
    /**
     * Assigned in onStartJob; sendNotification reaches it only through safe calls, so nothing is
     * posted while it is null.
     */
    private var mNotificationManager: NotificationManager? = null
    /**
     * Returning true asks the job scheduler to reschedule this job after it is stopped.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Log.v("NewVideoJobService", "job stop")
        var observer = contentObserver;
        if ( observer != null) {
            application.contentResolver.unregisterContentObserver(observer)
        }
        return true;
    }

    /**
     * Returning true tells the scheduler the job's work continues after this method returns, which
     * the observer and the coroutine both rely on.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.v("NewVideoJobService", "job start")
        try {
            mNotificationManager =
                this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The handler is bound to the looper of the thread running onStartJob, so onChange
            // callbacks are delivered on that thread.
            contentObserver = object: ContentObserver(Handler(Looper.myLooper()!!)) {
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    Log.v("File Name", uri.toString())
                    // Every reported change with a non-null uri leads to a row query and a
                    // notification in getFileInfo; the returned display name is not used here.
                    uri?.let { getFileInfo(it) }
                    super.onChange(selfChange, uri)
                }
            }
            // Passing true for descendants makes changes to single rows such as
            // ".../video/media/42" reach the observer, not only changes to the collection uri
            // itself.
            contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver!!);

            var videoArray = ArrayList<VideoModel>()
            val contentResolver = this.contentResolver
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI


            try {
                // The two newest videos.
                val cursor = Util().queryPage(contentResolver, uri, null, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC", 2)
                // A null or empty cursor leaves videoArray empty, so the coroutine below notifies
                // nothing.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                        val videoId: Int? = if (cursor.isNull(idIndex)) null else cursor.getInt(idIndex)
                        val videoTitle: String =
                            cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))
                        val videoPath: String =
                            cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                        val size: String =
                            cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
                        // Takes the name of the folder holding the file:
                        // "/storage/emulated/0/Movies/clip.mp4" drops "/clip.mp4" to give
                        // "/storage/emulated/0/Movies", then keeps "Movies".
                        val dest: String =
                            videoPath.replace(
                                "/" + videoPath.substringAfterLast('/'),
                                ""
                            )
                                .substringAfterLast('/')
                        // toLong throws on a null or non-numeric size; the catch below then
                        // abandons the rest of the cursor, and the cursor is not closed.
                        val formattedSize = android.text.format.Formatter.formatFileSize(this, size.toLong());
                        // Appends the row id to the collection uri, giving a content uri for this
                        // single video.
                        val videoUri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                                .toLong()
                        )

                        val selectedVideo = VideoModel()
                        if (videoId != null) {
                            selectedVideo.videoId = videoId.toLong()
                        }
                        selectedVideo.videoTitle = videoTitle
                        selectedVideo.videoUri = videoUri.toString()
                        selectedVideo.videoUrl = videoUri.toString()
                        selectedVideo.videoDuration = ""
                        selectedVideo.dateTaken = ""
                        selectedVideo.resolution = ""
                        selectedVideo.destination = dest
                        selectedVideo.size = formattedSize
                        videoArray.add(selectedVideo)

                    } while (cursor.moveToNext())
                }
                cursor?.close()
            } catch (e: java.lang.Exception) {
                Log.v("err",e.message.toString())
            }
            // The database handle is taken here and queried only inside the coroutine, off the
            // job's thread.
            var database = AppDatabase.invoke(this)
            // Notifications are posted from a coroutine, so onStartJob returns without waiting for
            // the database call. Videos already stored under the same title are not notified.
            GlobalScope.launch() {
                val storedVideos = database.videodao().getAll()

                videoArray.forEach{
                    // Matching is by title equality alone, so a new file whose title equals a
                    // stored one gets no notification.
                    val match: Video? = storedVideos.firstOrNull { stored -> it.videoTitle== stored.title  }
                    if(match == null) {
                        // Rows whose _ID was null were left with no id and are skipped, since the
                        // id doubles as the notification id.
                        if(it.videoId != null) {
                            sendNotification(
                                it.videoId!!.toInt(),
                                it.videoTitle!!,
                                Uri.parse(it.videoUri),
                                "",
                                it
                            )
                        }
                    }
                }
            }

        }catch (e:java.lang.Exception)
        {
            Log.v("VideoService","error")
        }
        return true;
    }


    /**
     * Queries the changed row and posts a notification built from its title, folder and size. It
     * returns the row's display name, or null when the uri is not a content uri, the row is
     * missing or an exception is logged.
     */
    fun getFileInfo(uri: Uri): String? {
        var fileName: String? = null
        try {
            // Uris with any other scheme are not queried and produce no notification.
            if (uri.scheme == "content") {
                contentResolver.query(uri, null, null, null, null).use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        // Name
                        fileName =
                            cursor.getString(
                                cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME),

                                )
                        val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                        val videoId: Int? = if (cursor.isNull(idIndex)) null else cursor.getInt(idIndex)
                        val videoTitle: String =
                            cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))
                        val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                        val size: String? = if (cursor.isNull(sizeIndex)) null else cursor.getString(sizeIndex)
                        val dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                        val filePath: String? = if (cursor.isNull(dataIndex)) null else cursor.getString(dataIndex)
                        // Example: "/sdcard/DCIM/Camera/v.mp4" gives lastSegment "v.mp4", parent
                        // "/sdcard/DCIM/Camera" and dest "Camera".
                        val lastSegment: String =
                            filePath?.substringAfterLast('/') ?: ""
                        val parent: String = filePath?.replace("/$lastSegment","") ?: ""
                        // Folder name, or "UNKNOWN" when the file path is missing
                        var dest = "UNKNOWN"
                        if (filePath != null) {
                            dest = parent.substringAfterLast('/')
                        }
                        var video = VideoModel()
                        video.videoTitle = videoTitle
                        video.videoUri = ""
                        video.size = ""
                        video.videoUrl = ""
                        // With a null size, videoUrl stays "", so sendNotification opens
                        // HomeActivity instead of the player.
                        if(size != null)
                        {
                            val newIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                            var newvideoId: Int? = if (cursor.isNull(newIdIndex)) null else cursor.getInt(newIdIndex)
                            var videonewUrl : Uri?= null
                            if(newvideoId != null)
                            {
                                videonewUrl = ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    newvideoId.toLong()
                                )
                            }
                            // When newvideoId is null, toString on the null uri yields the text
                            // "null", which is non-empty and so still selects the player in
                            // sendNotification.
                            video.videoUrl =videonewUrl.toString()

                            // An empty size string is skipped because toLong would throw on it;
                            // size then stays "".
                            if(size != "")
                            {
                                video.size= android.text.format.Formatter.formatFileSize(this, size.toLong());
                            }
                        }

                        video.videoDuration = ""
                        video.dateTaken = ""
                        video.resolution = ""
                        video.destination = ""
                        video.destination = dest

                        if(videoId != null) {
                            sendNotification(videoId.toInt(), videoTitle, null, "", video)

                        }
                        else{
                            // Rows without an id all share notification id 123, so each such
                            // notification replaces the previous one.
                            sendNotification(123, videoTitle, null, "", video)
                        }
                    }
                }
            }

        } catch (e: java.lang.Exception) {
            Log.v("err", e.message.toString())
        }

        return fileName
    }

    /**
     * Builds and posts one notification. id serves as both the notification id and the request
     * code of both pending intents, so each video gets its own intents. Reusing an id replaces the
     * earlier notification and, through FLAG_UPDATE_CURRENT, updates the pending intents' extras.
     */
    private fun sendNotification(
        id: Int,
        title: String,
        videoUri: Uri?,
        vidurl: String,
        videoModel: VideoModel
    ) {

        // Using RemoteViews to bind custom layouts into Notification
        val remoteViews = RemoteViews(
            packageName,
            R.layout.notification_small
        )

        // Set Notification Title
        remoteViews.setTextViewText(R.id.notification_title, title)

        // Set Notification Text
        remoteViews.setTextViewText(R.id.notification_title_small, "From "+videoModel.destination)
        remoteViews.setImageViewResource(R.id.notiImage, R.drawable.ic_icon_l)
        remoteViews.setImageViewResource(R.id.btnclose, R.drawable.ic_close_btn_n)
        // The close button sends a broadcast to CancelNotification carrying this notification's id
        // under "notification_id".
        var cancelIntent = Intent(this, CancelNotification::class.java)
        val bundle = Bundle()
        bundle.putInt("notification_id", id)
        cancelIntent.putExtras(bundle)
        val cancelPendingIntent = PendingIntent.getBroadcast(
            this,
            id,
            cancelIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        remoteViews.setOnClickPendingIntent(
            R.id.btnclose,
            cancelPendingIntent
        )
        remoteViews.setOnClickFillInIntent(R.id.btnclose, cancelIntent)

        var intent : Intent
        // A non-empty videoUrl opens the player with the whole VideoModel as an extra; an empty
        // one opens HomeActivity.
        if(videoModel.videoUrl !="")
        {

            intent = Intent(applicationContext, VideoPlayerActivity::class.java)
            intent.putExtra("VideoModel", videoModel)
        }else{

            intent = Intent(applicationContext, HomeActivity::class.java)
        }





        val pendingIntent = PendingIntent.getActivity(
            this,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val bigText = NotificationCompat.BigTextStyle()
        val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(
            applicationContext, "notify_001"
        )
        mBuilder.setSmallIcon(R.drawable.ic_icon_s)

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContentTitle(title)
        mBuilder.priority = NotificationCompat.PRIORITY_MAX
        mBuilder.setStyle(bigText)
        mBuilder.setAutoCancel(true)
        // This later setStyle call replaces the BigTextStyle set just above, so the custom view is
        // drawn inside the decorated system frame.
        mBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        mBuilder.setCustomContentView(remoteViews);

        // Create notification channel for showing in android api oreo and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call; creating a channel whose id already exists
            // does not change its importance.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mNotificationChannel = NotificationChannel(
                "1238Tubeit",
                "Tubeit Video Notification Channel",
                importance
            )
            mNotificationManager?.createNotificationChannel(mNotificationChannel)
            // On Oreo and above this channel id overrides the "notify_001" given to the builder.
            mBuilder.setChannelId("1238Tubeit")
        }


        // Posting with an id that is already showing replaces that notification rather than adding
        // a second one.
        mNotificationManager?.notify(id, mBuilder.build())
    }
}
