/*
 * Lists device videos from MediaStore in pages of ten. Rows can be narrowed to one folder or to a
 * search text, and each row becomes a VideoModel shown through VideosAdapter. onViewCreated reads
 * the fragment arguments, sets up the RecyclerView and calls videoList, which clears the list and
 * calls getVideos. Scrolling to either end of the list calls getVideos again. Each getVideos call
 * cancels mainActivityJob and starts a new coroutine: it counts matching rows and reads a page on
 * the IO dispatcher, then updates the views on the Main dispatcher. onStop saves loaded videos
 * into AppDatabase when their titles are not already stored, and onStart reloads when a load was
 * cancelled.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.home

import android.content.ContentUris
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.Video.VideoColumns
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.adapter.VideosAdapter
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Video
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util
import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    /**
     * In getVideos, values 1 to 5 replace the paged query with a query over every video in a fixed
     * order; 0 keeps the paged, newest-first query.
     */
    var sortBy: Int = 0
    private var sp: SharedPrefUtils? = null

    /**
     * Set on the IO thread before the page is read, and shown in the folder header as "N Videos".
     */
    var totalRows = 0
    var isAdLoaded: Boolean = false
    var isAdFailed: Boolean = false
    var displayAd: Boolean = false
    /**
     * onStop removes every pending callback and message posted to this handler.
     */
    var adLoadedHandler: Handler? = null


    internal var videoAdapter: VideosAdapter? = null

    var searchtext: String = ""
    var title = ""
    var directoryname = ""

    /**
     * Holds rows from every page read since the last videoList call; the IO block appends to it
     * and the Main block passes it to the adapter.
     */
    var videos = java.util.ArrayList<VideoModel>()
    /**
     * Written after each page from the rows read, and passed to getVideos on a bottom scroll,
     * where it is multiplied by 10 to get the offset.
     */
    var pageNum = 1

    /**
     * Parent of the running load coroutine; getVideos cancels it before starting another, so only
     * the latest load keeps running.
     */
    internal var mainActivityJob = Job()

    /**
     * Relies on the synthetic view properties, so the fragment_home layout inflated in
     * onCreateView must already exist.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sp = SharedPrefUtils(requireActivity())
        arguments?.let {
            // Appending "" turns a missing argument into the text "null", which getVideos treats
            // the same as an empty filter.
            searchtext = it.getString("searchtext") + ""
            directoryname = it.getString("directoryname") + ""
            sortBy = it.getInt("sortBy")
            title = it.getString("title") + ""
        }


        // The adapter starts with the current list instance; later loads hand the latest list to
        // it through notifyNewItem.
        rvVideos!!.itemAnimator = DefaultItemAnimator()
        videoAdapter = VideosAdapter(videos, false, null)
        rvVideos?.adapter = videoAdapter
        val layoutManager = LinearLayoutManager(activity)
        rvVideos?.layoutManager = layoutManager
        videoList()

        rvVideos!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // At the top of an idle list with item 0 fully visible, pageNum is set to 1, which
                // getVideos turns into offset 10.
                if (!recyclerView.canScrollVertically(-1)
                    && newState == RecyclerView.SCROLL_STATE_IDLE
                ) {
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        pageNum = 1
                        getVideos(pageNum)
                    }
                }
                // When the whole list fits on screen, both checks pass, and this second getVideos
                // call cancels the job that the first one started.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    getVideos(pageNum)
                }
            }

        })
    }


    /**
     * Starts over with a fresh list and no offset, so rows from earlier pages are dropped before
     * the first page is read again.
     */
    fun videoList(sortBy: Int = 0) {
        this.sortBy = sortBy
        videos = ArrayList()

        mainActivityJob.cancel()
        getVideos()
    }

    private fun getVideos(pageNum: Int = 0) {
        progressBar3.visibility = View.VISIBLE
        // pageNum 0 or below reads from the start; pageNum 2 reads from offset 20.
        var offset = 0
        if (pageNum > 0)
            offset = 10 * pageNum

        // Failures in the coroutine are posted to the main looper, which shows the message as a
        // toast and hides the progress bar, but only while the fragment still has a context.
        val handler = CoroutineExceptionHandler { _, exception ->
            Handler(Looper.getMainLooper()).post {
                if (context != null) {
                    if (exception.message != null) {
                        Toast.makeText(
                            context,
                            exception.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    try {
                        if (progressBar3 != null) {
                            progressBar3.visibility = View.INVISIBLE
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
        var checkDirectory = true
        var checkFileName = true
        // Once cancel() has run, isActive is false, so this branch is always taken and a fresh Job
        // is created.
        mainActivityJob.cancel()
        if (mainActivityJob.isActive == false) {
            mainActivityJob = Job()
            // The scope has no dispatcher, so the coroutine starts on Dispatchers.Default; the
            // blocks below switch to IO and Main explicitly.
            CoroutineScope(mainActivityJob).launch(handler) {
                // A directory filter takes precedence over search text, both here and in the row
                // filter further down.
                if (directoryname.isEmpty() || directoryname == "null" || directoryname == "") {
                    checkDirectory = false
                }
                if (searchtext.isEmpty() || searchtext == "null" || searchtext == "") {
                    checkFileName = false
                }

                withContext(Dispatchers.IO)
                {


                    // The count queries sit outside the try below, so a detached fragment or a
                    // null count cursor ends the coroutine through the exception handler.
                    val contentResolver = requireActivity().contentResolver

                    // A null projection returns all columns; the count queries also pass it as the
                    // sort order, which leaves that order to the provider.
                    val MEDIA_PROJECTION = null
                    var MEDIA_SELECTION: String? = null
                    var MEDIA_SELECTION_ARGS: Array<String>? = null

                    // MediaStore is paged 10 rows at a time, newest first. For example, pageNum 3
                    // reads 10 rows from offset 30.
                    val MEDIA_SORT_ORDER = "date_added DESC"

                    // The LIKE pattern matches any path containing the directory text, subfolders
                    // included, so totalRows counts more than the exact-folder check later keeps.
                    if (checkDirectory) {
                        MEDIA_SELECTION_ARGS =
                            arrayOf<String>("%$directoryname%")
                        MEDIA_SELECTION = MediaStore.Video.Media.DATA + " like ?"
                        val countCursor =
                            contentResolver.query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MEDIA_PROJECTION,
                                MEDIA_SELECTION, MEDIA_SELECTION_ARGS, MEDIA_PROJECTION
                            )
                        totalRows = countCursor!!.count
                        countCursor.close()
                    } else if (checkFileName) {
                        MEDIA_SELECTION_ARGS =
                            arrayOf<String>("%$searchtext%")
                        MEDIA_SELECTION = MediaStore.Video.Media.DATA + " like ?"

                        val countCursor =
                            contentResolver.query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MEDIA_PROJECTION,
                                MEDIA_SELECTION, MEDIA_SELECTION_ARGS, MEDIA_PROJECTION
                            )
                        totalRows = countCursor!!.count
                        countCursor.close()
                    } else {
                        val countCursor =
                            contentResolver.query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null,
                                null, null
                            )

                        totalRows = countCursor!!.count
                        countCursor.close()
                    }

                    try {
                        // Util().queryPage receives the selection, the newest-first order, a limit
                        // of 10 and the computed offset.
                        var cursor = Util().queryPage(
                            contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MEDIA_PROJECTION,
                            MEDIA_SELECTION, MEDIA_SELECTION_ARGS, MEDIA_SORT_ORDER, 10, offset
                        )

                        // For sortBy 1 to 5, the paged cursor is closed and replaced by a query
                        // over all videos with no selection and no limit. Only name sorts
                        // ascending; 2 and 4 both sort by date added. The directory and search
                        // checks below still apply to each row.
                        if (sortBy > 0) {
                            if (sortBy <= 5) cursor?.close()
                            if (sortBy == 1) { // sort by name
                                cursor = contentResolver.query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                                    null, null, "_display_name ASC"
                                )
                            } else if (sortBy == 2) { // sort by date added
                                cursor = contentResolver.query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                                    null, null, "date_added DESC"
                                )
                            } else if (sortBy == 3) { // sort by date modified
                                cursor = contentResolver.query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                                    null, null, "date_modified DESC"
                                )
                            } else if (sortBy == 4) { // sort by date added
                                cursor = contentResolver.query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                                    null, null, "date_added DESC"
                                )
                            } else if (sortBy == 5) { // sort by size
                                cursor = contentResolver.query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                                    null, null, "_size DESC"
                                )
                            }

                        }

                        // An empty cursor skips the loop, so pageNum keeps its earlier value.
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                var duration: Long = 0
                                var dateTaken: Long = 0
                                val title: String =
                                    cursor.getString(cursor.getColumnIndex(VideoColumns.TITLE))
                                // Duration is read only on API 29 and above; below that, or when
                                // the column is null, it stays 0.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (cursor.getString(cursor.getColumnIndex(VideoColumns.DURATION)) != null) {
                                        duration = java.lang.Long.valueOf(
                                            cursor.getString(
                                                cursor.getColumnIndex(
                                                    VideoColumns.DURATION
                                                )
                                            )
                                        )
                                    }
                                }
                                // DATE_ADDED holds seconds since the epoch and is parsed from its
                                // string form before Util().getShortDate formats it.
                                if (cursor.getString(cursor.getColumnIndex(VideoColumns.DATE_ADDED)) != null) {
                                    dateTaken =
                                        java.lang.Long.valueOf(
                                            cursor.getString(
                                                cursor.getColumnIndex(
                                                    VideoColumns.DATE_ADDED
                                                )
                                            )
                                        )
                                }
                                // The row id is appended to the collection URI; id 42 gives the
                                // external video URI ending in /42. That same string is stored as
                                // both videoUri and videoUrl.
                                val id = cursor.getInt(cursor.getColumnIndexOrThrow(VideoColumns._ID))
                                val videoUri = ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    id.toLong()
                                )

                                var resolution = ""
                                // Resolution is filled only on API 30 and above, as the raw column
                                // text with "p" appended; on older versions it stays empty.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    resolution = cursor.getString(
                                        cursor.getColumnIndex(VideoColumns.RESOLUTION)
                                    ) + "p"

                                }
                                var videosize: String =
                                    cursor.getString(cursor.getColumnIndex(VideoColumns.SIZE))

                                val videoData =
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                                // For "/storage/emulated/0/Movies/a.mp4", filename is "a.mp4" and
                                // folderName is "Movies".
                                val filename = videoData.substringAfterLast("/")
                                val folderName = videoData.replace("/$filename", "").substringAfterLast("/")

                                // For the same path, folderPath is "/storage/emulated/0/Movies/",
                                // trailing slash included, which the directory check compares
                                // against.
                                val folderPath =
                                    videoData.replace(videoData.substringAfterLast("/"), "")

                                // An empty or "null" size is replaced by "0" so that toLong and
                                // formatFileSize receive a number.
                                if (videosize.isEmpty() || videosize == "" || videosize == "null") {
                                    videosize = "0"
                                }

                                val sizeofVideo = Formatter.formatFileSize(
                                    context, videosize.toLong()
                                )



                                val videoinfo = VideoModel()
                                videoinfo.videoTitle = title;
                                videoinfo.videoUri = videoUri.toString();
                                videoinfo.videoUrl = videoUri.toString();
                                videoinfo.videoDuration = Util().timeConversion((duration))
                                videoinfo.dateTaken = Util().getShortDate(dateTaken)
                                videoinfo.resolution = resolution
                                videoinfo.destination = folderName
                                videoinfo.size = sizeofVideo


                                // A row is skipped when its title is already in the list, from
                                // this page or an earlier one. In folder mode, folderPath must
                                // equal directoryname plus "/", so only files directly in that
                                // folder are kept. Search mode matches the title ignoring case.
                                if (videos!!.firstOrNull { it.videoTitle == videoinfo.videoTitle } == null) {
                                    if (checkDirectory) {
                                        if (folderPath == "$directoryname/") {
                                            videos?.add(videoinfo)
                                        }
                                    } else if (checkFileName) {
                                        if (videoinfo.videoTitle!!.contains(searchtext, true))
                                            videos?.add(videoinfo)
                                    } else {
                                        videos?.add(videoinfo)
                                    }
                                }

                            } while (cursor.moveToNext())
                            // The next page is taken from how many rows have been read, kept or
                            // not. With 25 rows read, pageNum becomes 2, and the next scroll fetch
                            // reads from offset 20.
                            val pages = (offset + cursor.count) / 10;
                            // This write happens on the IO thread, and the next bottom scroll
                            // reads the new value.
                            this@HomeFragment.pageNum = pages;


                        }
                        cursor?.close()
                    } catch (e: java.lang.Exception) {
                        // An error while reading rows is logged, and the Main block still runs, so
                        // the list shows whatever rows were added before the failure.
                        Log.v("fddf", e.message.toString())
                    }
                }


                // Back on the main thread, the views are updated from the list and totalRows as
                // they stand after the IO block.
                withContext(Dispatchers.Main)
                {

                    // Hides the loading indicator, then shows either the list or the no-video
                    // layout depending on whether any rows were added.
                    progressBar3.visibility = View.GONE

                    if (videos!!.size <= 0) {
                        lytNovideo.visibility = View.VISIBLE
                        rvVideos.visibility = View.GONE
                    } else {
                        rvVideos.visibility = View.VISIBLE
                        lytNovideo.visibility = View.GONE
                    }

                    videoAdapter?.notifyNewItem(videos!!)
                    // The folder header appears only in directory mode; it shows the last path
                    // segment and totalRows, the wider LIKE count.
                    if (checkDirectory) {
                        dirSelectedLyt.visibility = View.VISIBLE
                        txtFoldername.text = directoryname.substringAfterLast("/")
                        txtVideoCount.text = totalRows.toString() + " Videos"
                    } else {
                        dirSelectedLyt.visibility = View.GONE
                    }
                    // Once the load has finished, the job is complete and a later cancel in onStop
                    // does not mark it cancelled, so onStart reloads only when a stop interrupted
                    // a load.
                    mainActivityJob.complete()
                }
            }

        }

    }


    /**
     * Puts an ad placeholder before every even index after 0. Five videos give v0, v1, ad(2), v2,
     * v3, ad(4), v4. Each video's adHeaderPosition is the index of the nearest ad at or before it,
     * or 0 before the first ad. This changes the VideoModel objects held in videos.
     */
    private fun initData(adLoading: Boolean = true): ArrayList<VideoModel> {
        val mData: ArrayList<VideoModel> = ArrayList()
        var adPosition = 0
        for (i in 0 until videos!!.size) {
            if (i != 0 && i % 2 == 0) {
                val info = VideoModel()
                info.isAd = true
                info.isAdLoading = adLoading
                info.adHeaderPosition = i
                mData.add(info)
                adPosition = i
            }
            val info = videos!![i]
            info.adHeaderPosition = adPosition
            info.isAd = false
            mData.add(info)
        }
        return mData
    }


    /**
     * Stops pending handler work and the current load, and resets pageNum before the saving pass
     * below.
     */
    override fun onStop() {
        adLoadedHandler?.removeCallbacksAndMessages(null)
        pageNum = 0
        mainActivityJob!!.cancel();

        if (videos!!.size > 0) {
            try {
                // One GlobalScope coroutine is launched per video. Each reads every stored row and
                // inserts a new Video only when no stored title equals the video's title. If the
                // fragment has no context, db is null and nothing is written.
                for (video in videos!!) {
                    val context = context
                    val db = if (context != null) AppDatabase(context) else null
                    GlobalScope.launch {
                        val data = db?.videodao()?.getAll();
                        var isExists = false;
                        data?.forEach {
                            if (video != null && video.videoTitle != null) {
                                if (it.title == video.videoTitle) {
                                    isExists = true
                                }
                            }
                        };
                        if (!isExists) {
                            val row = Video(
                                0,
                                video.videoTitle,
                                video.videoDuration,
                                video.videoUri,
                                video.videoUrl,
                                video.dateTaken,
                                video.resolution,
                                video.destination,
                                video.size
                            );
                            db?.videodao()?.insertAll(row);
                        }
                    }
                }


            } catch (e: Exception) {
            }

        }
        super.onStop()
    }

    /**
     * pageNum is reset, and the list is rebuilt from the first page only when mainActivityJob is
     * in the cancelled state.
     */
    override fun onStart() {
        super.onStart()
        pageNum = 0
        if (mainActivityJob!!.isCancelled) {
            videoList()
        }
    }

    /**
     * Cancels any running load so that it does not go on after the fragment is destroyed.
     */
    override fun onDestroy() {
        pageNum = 0
        mainActivityJob!!.cancel();
        super.onDestroy()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }


    companion object {

        /**
         * A null directoryname is stored as is and read back as the text "null", which getVideos
         * treats as no directory filter.
         */
        fun newInstance(
            title: String,
            directoryname: String?,
            searchtext: String,
            sortBy: Int
        ): HomeFragment {
            val fragment = HomeFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("directoryname", directoryname)
            bundle.putString("searchtext", searchtext)
            bundle.putInt("sortBy", sortBy)
            fragment.arguments = bundle
            return fragment
        }
    }
}
