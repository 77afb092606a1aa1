/*
 * Watches the shared video collection in MediaStore and records changed videos in a table of
 * recent items. onStartCommand registers a ContentObserver on the external video URI, and each
 * change with a non-null URI goes to getFileInfo. getFileInfo queries that URI, builds a
 * VideoModel from the first row and, if the row has an _ID, passes it to updateDatabase.
 * updateDatabase inserts a Recent row in a coroutine unless a row with the same title is already
 * stored. onDestroy unregisters the observer.
 */
package com.velsarix.musicplayer.allformat.videoplayer.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.ContentUris
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.util.Log

import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Recent
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BackgroundVideoService : Service() {
    private var contentObserver: ContentObserver? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        try{
            // onStartCommand runs on the main thread, so myLooper returns the main looper and
            // onChange is delivered there; a failure here is only logged, and no observer is
            // registered.
            val mainHandler = Handler(Looper.myLooper()!!)
            // A later start replaces the observer of an earlier one.
            contentObserver?.let { contentResolver.unregisterContentObserver(it) }
            contentObserver = object : ContentObserver(mainHandler) {
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    Log.v("File Name", uri.toString())
                    // Changes reported without a URI carry nothing to query, so they are dropped.
                    if (uri != null) {
                        getFileInfo(uri)
                    }
                    super.onChange(selfChange, uri)
                }
            }

            // Passing true for descendants means changes to single items under the collection also
            // trigger onChange, each with that item's own URI.
            contentResolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true, contentObserver as ContentObserver
            )
        }catch (e: Exception){
            Log.v("VideoService","error")
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    override fun onDestroy() {
        try {
            contentObserver?.let { application.contentResolver.unregisterContentObserver(it) }
            super.onDestroy()
        }catch (e: Exception){

        }
    }

    @SuppressLint("Range")
    fun getFileInfo(uri: Uri): String? {
        var name: String? = null
        try {
            if (uri.scheme == "content") {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        name =
                            cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        // The id is read only to decide, further down, whether the model is saved.
                        val id = if (cursor.isNull(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                            ) null else cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                        val title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))
                        // Size is read as text and stays null when the column is null; a null size
                        // leaves both the model's size and videoUrl as empty strings.
                        val size = if (cursor.isNull(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE))
                            ) null else cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE))
                        val filePath = if (cursor.isNull(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
                            ) null else cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
                        // Destination is the name of the folder that contains the file
                        val lastvalue = filePath?.substringAfterLast('/') ?: ""
                        // Example: filePath "/storage/emulated/0/Movies/clip.mp4" gives lastvalue
                        // "clip.mp4", path "/storage/emulated/0/Movies" and destination "Movies".
                        // A null filePath gives "UNKNOWN".
                        val path = filePath?.replace("/$lastvalue","") ?: ""
                        val destination = if (filePath != null){path.substringAfterLast('/')} else "UNKNOWN"

                        // Only title, videoUrl, size and destination come from the row; the other
                        // text fields are set to empty strings.
                        val model = VideoModel().apply {
                            videoTitle = title
                            videoUri = ""
                            this.size = ""
                            videoUrl = ""
                        }

                        if (size != null) {
                            // If _ID is null, itemUri is null and videoUrl becomes the text "null".
                            // That model is never saved, because of the id check below.
                            val itemId = if (cursor.isNull(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                                ) null else cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                            val itemUri = itemId?.let { ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it.toLong()) }
                            model.videoUrl = itemUri.toString()
                            // An empty size string keeps the model's size empty; any other text is
                            // parsed with toLong, and if that text is not a number, the exception
                            // goes to the catch below and nothing is saved.
                            if (size != "") {
                                // Turns a byte count into short, readable text for the current
                                // locale.
                                val formattedSize = Formatter.formatFileSize(this, size.toLong())
                                model.size = formattedSize
                            }

                        }

                        model.videoDuration = ""
                        model.dateTaken = ""

                        model.resolution = ""

                        model.destination = ""
                        model.destination = destination

                        // Rows without an _ID never reach the database.
                        if (id != null) {
                            updateDatabase(model)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // The name is assigned before the later steps, so a failure after that point still
            // returns it.
            Log.v("err", ex.message.toString())
        }
        return name
    }

    private fun updateDatabase(videoModel: VideoModel){
        // Set before the coroutine starts, so the Recent row is built with recent set to true.
        videoModel.recent = true
        try {
            val db: AppDatabase = AppDatabase(this)
            // launch returns at once, so getFileInfo finishes before the duplicate check and the
            // insert run on a background dispatcher.
            GlobalScope.launch {

                var isExist = false
                // Duplicates are judged by title alone: two different files with the same title
                // are recorded once, and the first one stored wins.
                db.recentdao().getAll().forEach {
                    if (it.title == videoModel.videoTitle){
                        isExist = true
                    }
                }

                if (!isExist){
                    db.recentdao().insertAll(Recent(videoModel.id,
                        videoModel.videoTitle,
                        videoModel.videoDuration,
                        videoModel.videoUri,
                        videoModel.videoUrl,
                        videoModel.dateTaken,
                        videoModel.resolution,
                        videoModel.destination,
                        videoModel.size,
                        videoModel.recent))
                }
            }
        }catch (e :java.lang.Exception){

        }
    }
}
