/*
 * Shows the recently played videos in a list. On view creation it reads every entry in the app
 * database's recent table, looks each title up in the device's MediaStore to build a VideoModel,
 * and hands the collected list to VideosAdapter. Loading runs in a coroutine tied to
 * mainActivityJob: the database and MediaStore work runs on the IO dispatcher, then the main
 * thread chooses between the list and the empty-state layout. Each load also clears the stored
 * recent flag of every entry, so a flag is shown only once. Pending handler callbacks are dropped
 * in onStop.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui

import android.annotation.SuppressLint
import android.content.ContentUris
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.database.getStringOrNull
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.adapter.VideosAdapter
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Recent
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoNotificationFragment : Fragment() {

    /**
     * The adapter receives this list when the view is created. getVideos later replaces the
     * reference instead of filling the list, so the new list reaches the adapter only through
     * notifyNewItem.
     */
    var videos = ArrayList<VideoModel>()
    var videoAdapter: VideosAdapter? = null

    private var sp: SharedPrefUtils? = null
    var autoPlayHandler: Handler? = null
    var autoEndHandler: Handler? = null
    var isAdLoaded = false
    var displayIntersAd = false
    var adFailed = false
    /**
     * Parent job of the loading coroutine. Cancelling it stops an unfinished load, and getVideos
     * replaces it with a fresh Job on each call.
     */
    private var mainActivityJob = Job()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.activity_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sp = SharedPrefUtils(requireContext())


        val recycler = view.findViewById<RecyclerView>(R.id.rvNVideos)
        recycler.itemAnimator = DefaultItemAnimator()
        videoAdapter = VideosAdapter(videos, false, null)
        view.findViewById<RecyclerView?>(R.id.rvNVideos)?.adapter = videoAdapter
        val manager = LinearLayoutManager(requireContext())

        view.findViewById<RecyclerView?>(R.id.rvNVideos)?.layoutManager = manager

        // Both handlers use the looper of the thread running onViewCreated, which is the main
        // thread. The non-null assertion relies on that thread having a looper.
        autoPlayHandler = Handler(Looper.myLooper()!!)
        autoEndHandler = Handler(Looper.myLooper()!!)

        videoList()

        view.findViewById<ImageView>(R.id.btnBackNotification).setOnClickListener {
            activity?.onBackPressed()
        }


    }

    override fun onStop() {
        super.onStop()
        // Drops every pending callback and message on both handlers, so nothing queued on them
        // runs after the fragment stops.
        autoEndHandler?.removeCallbacksAndMessages(null)
        autoPlayHandler?.removeCallbacksAndMessages(null)

    }


    private fun videoList() {
        // Starts from an empty list. getvideoDetail checks this list for duplicate titles until
        // the load assigns its new list.
        videos = ArrayList()

        mainActivityJob.cancel()
        getVideos()
    }

    /**
     * Finds the first MediaStore video row whose title equals the given title and turns it into a
     * VideoModel. It returns null when there is no match, when that title is already in videos, or
     * when any step throws, in which case the message is logged. A null title is queried as the
     * text "null". Columns are looked up with getColumnIndex, which is why the Range lint warning
     * is suppressed.
     */
    @SuppressLint("Range")
    fun getvideoDetail(title: String?): VideoModel? {
        val contentResolver = activity?.contentResolver
        val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val selection: String? = "title" + "=?"
        val selectionArgs = arrayOf(title.toString())
        try {
            val sortOrder: String? = null
            val cursor = contentResolver?.query(videoUri, null, selection, selectionArgs, sortOrder)
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    val videoName: String =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))

                    var videoDuration = 0L

                    // Duration is read as millisecond text only on Q and above; on older versions
                    // it stays 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val durationText =
                            cursor.getStringOrNull(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
                        if (durationText != null) {
                            videoDuration =
                                cursor.getStringOrNull(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))!!
                                    .toLong()
                        }
                    }
                    var videoDateTaken = 0L
                    if (cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)) != null) {
                        videoDateTaken = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)).toLong()
                    }
                    val id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                    val content_video_uri =
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toLong())
                    var videoResolution = ""
                    // RESOLUTION is read only on R and above, so a stored value such as 1920x1080
                    // becomes "1920x1080p". Below R the field stays empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        videoResolution =
                            "${cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION))}p"
                    }
                    val videoSize = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
                    // The folder name comes from the file path. For
                    // /storage/emulated/0/Movies/clip.mp4, name is clip.mp4, removing /clip.mp4
                    // leaves /storage/emulated/0/Movies, and destination becomes Movies.
                    val name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)).substringAfterLast('/')
                    var destination = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)).replace("/$name", "")
                        .substringAfterLast('/')


                    // An empty or literal "null" size becomes "0", so toLong and formatFileSize
                    // receive a number.
                    val videoSiz =
                        if (videoSize.isEmpty() || videoSize == "" || videoSize == "null") "0" else videoSize
                    val formattedSize = Formatter.formatFileSize(requireContext(), videoSiz.toLong())

                    val fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                    fullPath.replace(fullPath.substringAfterLast("/"), "")


                    val video = VideoModel()
                    video.videoTitle = videoName
                    video.videoUri = content_video_uri.toString()
                    video.videoUrl = content_video_uri.toString()
                    video.videoDuration = Util().timeConversion(videoDuration)
                    video.dateTaken = Util().getShortDate(videoDateTaken)
                    video.resolution = videoResolution
                    video.destination = destination
                    video.size = formattedSize

                    // Only return videos that are not already in the list
                    val listedVideo = videos.find { listed -> listed.videoTitle == video.videoTitle }
                    // The cursor is closed before the early return, because the close further down
                    // is skipped on this path.
                    if (listedVideo == null) {
                        cursor.close()
                        return video
                    }
                }
                cursor.close()
            }
        } catch (e: Exception) {
            Log.v("fddf", e.message.toString())
        }
        return null
    }


    private fun getVideos(pageNum: Int = 0) {

        // Any exception that escapes the coroutine is shown in an alert dialog, but only while the
        // fragment still has a context.
        val handler = CoroutineExceptionHandler { _, exception ->
            if (context != null) {
                AlertDialog.Builder(requireContext())
                    .setTitle("Error")
                    .setMessage(exception.message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }
        }

        // Cancelling first makes isActive false, so the branch below runs on every call and any
        // earlier load is stopped before a new Job is created.
        mainActivityJob.cancel()

        if (!mainActivityJob.isActive) {
            mainActivityJob = Job()
            // Load recent videos in the background, then update the UI on the main thread
            CoroutineScope(mainActivityJob).launch(handler) {
                // The scope has no dispatcher of its own, so the coroutine starts on
                // Dispatchers.Default and switches to IO here.
                withContext(Dispatchers.IO) {
                    try {
                        val tempVideos = ArrayList<VideoModel>()
                        try {
                            if (context != null) {
                                val database = AppDatabase(requireContext())
                                val recentVideosList = database.recentdao().getAll()
                                // Entries are processed in the order the database returns them. A
                                // found video keeps the entry's recent flag for display, and
                                // entries with a null or unmatched title add nothing.
                                for (k in 0 until recentVideosList.size) {
                                    val title = recentVideosList[k].title
                                    val video = if (title != null) getvideoDetail(title) else null
                                    if (video != null) {
                                        video.recent = recentVideosList[k].recent
                                        tempVideos.add(video)
                                    }
                                    // The flag is cleared and saved for every entry, found or not.
                                    // An entry shown as recent on this load therefore appears
                                    // without the flag on the next load.
                                    recentVideosList[k].recent = false
                                    database.recentdao().updateRecent(recentVideosList[k])
                                }
                            }
                        } catch (e: Exception) {

                        }
                        // The list is swapped only after the loop. If the database or an update
                        // throws, the inner catch still assigns whatever was collected, possibly
                        // nothing.
                        videos = tempVideos

                    } catch (e: Exception) {
                    }
                }
                withContext(Dispatchers.Main) {
                    // With no videos, the empty-state layout replaces the list. view may be null
                    // if the fragment's view was destroyed during loading, and the safe calls then
                    // skip the update.
                    if (videos.size <= 0) {
                        view?.findViewById<LinearLayout>(R.id.lytNovideoN)?.visibility = View.VISIBLE
                        view?.findViewById<RecyclerView>(R.id.rvNVideos)?.visibility = View.GONE
                    } else {
                        view?.findViewById<RecyclerView>(R.id.rvNVideos)?.visibility = View.VISIBLE
                        view?.findViewById<LinearLayout>(R.id.lytNovideoN)?.visibility = View.GONE
                    }
                    videoAdapter?.notifyNewItem(videos)
                    // Completing the job marks this load as finished.
                    mainActivityJob.complete()
                }
            }
        }


    }


}
