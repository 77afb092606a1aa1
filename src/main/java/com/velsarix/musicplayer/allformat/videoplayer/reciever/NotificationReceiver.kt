/*
 * On each broadcast, fetches the latest movie from a remote movie API on an IO coroutine, checks
 * its id against the movies stored in the app database, records it if new, and posts a
 * notification for it. A second path, getNewVideos, reads the five newest device videos from
 * MediaStore, builds a VideoModel for each, and posts a notification that opens
 * VideoPlayerActivity with that model and has a close button wired to CancelNotification. Both
 * notification builders read the context and notification manager fields, which onReceive sets, so
 * onReceive must run before either path.
 */
package com.velsarix.musicplayer.allformat.videoplayer.reciever

import com.velsarix.musicplayer.allformat.videoplayer.utils.TmdbApi
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.DateFormat
import android.text.format.Formatter
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.VideoPlayerActivity
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Movie

import java.util.Calendar
import java.util.Locale
import java.util.Random

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class NotificationReceiver : BroadcastReceiver() {
    /**
     * Set on every onReceive; reading it before the first broadcast throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * Nullable, and every notify call uses ?., so nothing is posted while it is null.
     */
    private var mNotificationManager: NotificationManager? = null

    /**
     * Returns as soon as the coroutine is launched; the network and database work continues on a
     * scope not tied to this receiver.
     */
    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // A receiver has no window to show a dialog in, and this runs on an IO thread, so a failed
        // request (no network, a reply that is not JSON) is logged.
        val handler = CoroutineExceptionHandler { _, exception ->
            Log.v("NotificationReceiver", exception.message.toString())
        }

        // A fresh Job per broadcast means a failure in one run does not cancel runs from other
        // broadcasts.
        CoroutineScope(Job() + Dispatchers.IO).launch(handler) {
            getLatestMovies()
        }
    }


    /**
     * Walks the newest videos and posts one notification per row, each keyed by the video's
     * MediaStore id.
     */
    suspend fun getNewVideos() {
        withContext(Dispatchers.IO) {
            val cr: ContentResolver = this@NotificationReceiver.context.contentResolver
            val uri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // Newest first, at most five rows, and each posts one notification.
            val cur: Cursor? = Util().queryPage(cr, uri, null, null, null, "date_added DESC", 5)


            // A null cursor skips everything, and the close below tolerates null through ?.
            if (cur != null) {
                // An empty result set skips the loop entirely.
                if (cur.moveToFirst() && !cur.isAfterLast) {
                    // Any exception, such as a null column read into a non-null String, ends the
                    // loop; notifications posted for earlier rows stay up.
                    try {
                        do {
                            var dateText: String = ""
                            val duration: String =
                                cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DURATION));
                            val data: String =
                                cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));
                            val dateadded: String? =
                                cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                            val resolution: String =
                                cur.getString(cur.getColumnIndex(MediaStore.Video.Media.RESOLUTION)) + "p"
                            var size: String =
                                cur.getString(cur.getColumnIndex(MediaStore.Video.Media.SIZE));
                            // Keeps only the parent directory name:
                            // "/storage/emulated/0/Movies/clip.mp4" loses "/clip.mp4" and becomes
                            // "/storage/emulated/0/Movies", then "Movies".
                            var folderName = data.replace(
                                "/" + data.substringAfterLast('/'), ""
                            ).substringAfterLast('/')
                            // Turns the byte count into a localized size string such as "1.2 MB".
                            size = Formatter.formatFileSize(context, size.toLong())
                            // date_added is stored in seconds
                            dateText = getShortDate(dateadded?.toLong()?.times(1000))
                            // This id becomes the notification id and the PendingIntent request
                            // codes in sendNotification.
                            var vidid = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
                            var video_title: String =
                                cur.getString(cur.getColumnIndex(MediaStore.Video.Media.TITLE));
                            var id = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                            // Builds the content Uri for this row by appending its id to the
                            // external video collection Uri.
                            var videoUri: Uri = ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                id.toLong()
                            )

                            val model = com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel()
                            model.videoTitle = video_title
                            model.videoUri = videoUri.toString()
                            model.videoUrl = data
                            // MediaStore gives the duration in milliseconds, which is what
                            // timeConversion expects.
                            model.videoDuration = timeConversion(duration.toLong())
                            model.dateTaken = dateText
                            model.resolution = resolution
                            model.destination = folderName
                            model.size = size

                            sendNotification(vidid, video_title, videoUri, data, model)
                        } while (cur.moveToNext())
                    } catch (e: Exception) {
                        e.message?.let { Log.v("sendNotification", it) }
                    }
                }
            }
            // Runs after the try, so the cursor is closed whether the loop finishes or throws.
            cur?.close()
        }
    }

    /**
     * A null timestamp gives an empty string; otherwise the day and abbreviated month are
     * formatted in the default locale.
     */
    private fun getShortDate(ts: Long?): String {
        if (ts == null) {
            return ""
        }
        val cal = Calendar.getInstance(Locale.getDefault())
        cal.timeInMillis = ts
        return DateFormat.format("dd MMM", cal).toString()
    }


    /**
     * Formats milliseconds as a clock: 3725000 gives hrs 1, mns 62 % 60 = 2, scs 5, so "01:02:05";
     * 125000 has no hours and gives "02:05".
     */
    private fun timeConversion(value: Long): String {
        val songTime: String
        val dur = value.toInt()
        val hrs = dur / 3600000
        val mns = dur / 60000 % 60
        val scs = dur % 60000 / 1000
        songTime = if (hrs > 0) {
            String.format("%02d:%02d:%02d", hrs, mns, scs)
        } else {
            String.format("%02d:%02d", mns, scs)
        }
        return songTime
    }


    /**
     * execute() blocks, which is why the request runs under Dispatchers.IO; the returned Job is
     * the inner launch, so callers get control back before the database work is done.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun getLatestMovies(): Job {
        return withContext(Dispatchers.IO) {
            //Retrieve movie information
            val client = OkHttpClient()
            val request =
                Request.Builder().url("${TmdbApi.baseUrl}/movie/latest?api_key=YOUR_API_KEY&language=en-US")
                    .get().build()
            // Synchronous call; network failures throw here and reach the handler set up in
            // onReceive.
            val response = client.newCall(request).execute()
            // A missing body is turned into an exception, so it ends up in the same handler log.
            var jsondata = response.body?.string() ?: throw NullPointerException()
            // The body is parsed before the success check, so an error reply must still be valid
            // JSON to get that far.
            val json = JSONObject(jsondata)
            val database = AppDatabase(context)
            // Database access and the notification run in a separate coroutine from the request.
            GlobalScope.launch {
                // An error reply (e.g. an invalid key) carries a status message instead of a movie.
                if (!response.isSuccessful) return@launch
                // Loads every stored movie and compares ids one by one; the loop has no break, so
                // all rows are visited.
                val movies = database.moviedao().getAll()
                var movie_name: String = json.get("title").toString()
                var movie_id: String = json.get("id").toString()
                var movie_exists: Boolean = false
                movies.forEach { m ->
                    val thistitle = m.title
                    if (m.id == movie_id.toInt()) {
                        // movie exists
                        Log.v("video exists", thistitle)
                        movie_exists = true
                    }
                }
                var movie_info: String = json.get("overview").toString()
                // JSONObject.get returns JSONObject.NULL for a JSON null, and its toString is
                // "null", which is why the literal string is compared below.
                var movie_image: String? = json.get("poster_path").toString()
                if (movie_image != "null" && !movie_image.isNullOrEmpty()) {
                    // The API returns a relative poster path, so it is prefixed with the image
                    // host to make a full URL for Glide.
                    movie_image = "https://image.tmdb.org/t/p/original/" + movie_image
                } else {
                    movie_image = null
                }

                // The insert comes before the notification, so a failed insert skips the
                // notification; the catch covers both steps.
                if (!movie_exists) {
                    try {
                        Log.v("video added", movie_name)
                        database.moviedao().insertAll(Movie(movie_id.toIntOrNull()!!, movie_name, movie_name))
                        if (movie_name.isNotEmpty()) {
                            sendNotification(movie_name, movie_info, movie_image)
                        }
                    } catch (e: Exception) {
                        Log.v("DBInsert", "Unable to insert")
                    }
                }
            }
        }
    }

    /**
     * Movie notification: tapping opens VideoPlayerActivity with no extras, using request code 0.
     */
    fun sendNotification(title: String, detail: String, poster_path: String?) {
        val packName = context.getPackageName()
        val expandedView = RemoteViews(packName, R.layout.notification_small)
        val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(
            context.getApplicationContext(),
            "notify_001"
        )
        val playerIntent: Intent = Intent(context.getApplicationContext(), VideoPlayerActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(context, 0, playerIntent, 0)
        val bigText: NotificationCompat.BigTextStyle = NotificationCompat.BigTextStyle()
        bigText.bigText("")
        bigText.setBigContentTitle(title)
        bigText.setSummaryText(detail)
        mBuilder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.exo_notification_small_icon);
        mBuilder.setContentTitle(title)
        mBuilder.setContentText(detail)
        mBuilder.setPriority(Notification.PRIORITY_MAX)
        mBuilder.setStyle(bigText)
        mBuilder.setAutoCancel(true)
        mBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        mBuilder.setCustomContentView(expandedView)
        // Glide downloads the poster as a bitmap, center-crops it and rounds its corners by 20 px
        // before handing it to the large-icon callback.
        if (poster_path != null) {
            try {
                Glide.with(this.context).asBitmap().load(poster_path)
                    .transform(CenterCrop(), RoundedCorners(20))
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            mBuilder.setLargeIcon(resource)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            } catch (e: Exception) {
                // if poster/image doesn't load
            }
        }

        // Android O and later require a channel; creating one whose id already exists does not
        // change that channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "Your_channel_id"
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_HIGH
            )
            mNotificationManager?.createNotificationChannel(notificationChannel)
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)
        }
        // nextInt(8999) yields 0 to 8998, so ids run from 1000 to 9998 and successive movie
        // notifications usually do not replace one another.
        val notificationId: Int = Random().nextInt(8999) + 1000;
        mNotificationManager?.notify(notificationId, mBuilder.build())
    }

    /**
     * Video notification keyed by the MediaStore id, so posting the same video again replaces its
     * earlier notification instead of adding a second one.
     */
    fun sendNotification(id: Int, title: String, videoUri: Uri, vidurl: String, videoModel: com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel) {
        // Fetched again here so this method works with the manager from the current context.
        mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
        val packName = context.packageName
        val expandedView = RemoteViews(packName, R.layout.notification_small)

        expandedView.setTextViewText(R.id.notification_title, title)
        expandedView.setImageViewResource(R.id.notiImage, R.drawable.exo_notification_small_icon)

        // The extra carries the notification id under "notification_id" so the close broadcast
        // knows which notification it belongs to.
        val cancelIntent: Intent = Intent(context, CancelNotification::class.java)
        val extras = Bundle()
        extras.putInt("notification_id", id)
        cancelIntent.putExtras(extras)
        val cancelPendingIntent =
            PendingIntent.getBroadcast(context, id, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        expandedView.setOnClickPendingIntent(R.id.btnclose, cancelPendingIntent)
        expandedView.setOnClickFillInIntent(R.id.btnclose, cancelIntent)

        val mBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(context.applicationContext, "notify_001")
        val intent = Intent(context, VideoPlayerActivity::class.java)
        // The whole model travels with the intent so the player receives its title, Uri, path,
        // duration, date, resolution, folder and size.
        intent.putExtra("VideoModel", videoModel)
        // Shares the request code with the close intent, but activity and broadcast PendingIntents
        // are matched separately, so the two do not clash.
        val pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)


        val bigText: NotificationCompat.BigTextStyle = NotificationCompat.BigTextStyle()


        mBuilder.setSmallIcon(R.drawable.exo_notification_small_icon)
        mBuilder.setContentIntent(pendingIntent)
        mBuilder.setContentTitle(title)
        mBuilder.setPriority(Notification.PRIORITY_MAX)
        mBuilder.setStyle(bigText)
        mBuilder.setAutoCancel(true)
        mBuilder.setCustomContentView(expandedView)
        mBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "Your_channel_id"
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_HIGH
            )
            mNotificationManager?.createNotificationChannel(notificationChannel)
            mBuilder.setChannelId(notificationChannel.id)
        }

        // Uses the video id, matching the id placed in the cancel intent's extras.
        mNotificationManager?.notify(id, mBuilder.build())
    }

}
