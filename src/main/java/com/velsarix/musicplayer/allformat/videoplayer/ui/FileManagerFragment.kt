/*
 * Shows a three-column grid of the folders that hold videos, each with its folder name and a count
 * of the videos in it. onStart asks for the storage permissions and, once all are granted, calls
 * getDirectories. That method reads every video path from MediaStore, cuts each path down to its
 * folder and counts the videos per folder into dirList. On the main thread it then hands dirList
 * to a new DirAdapter and toggles the empty-folder text. The scan runs under dirJob, which each
 * new scan and onStop cancel.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui

import android.Manifest
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.adapter.DirAdapter
import com.velsarix.musicplayer.allformat.videoplayer.model.DirModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.RequestCallback
import kotlinx.android.synthetic.main.fragment_file_manager.view.*
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Expects a layout with dirListRv, progressBar7 and txtNoFolder, all reached through the
 * fragment's root view.
 */
class FileManagerFragment : Fragment() {

    /**
     * Made in init so the cancel() calls in getDirectories and onStop always have a job to cancel,
     * even before the first scan.
     */
    var dirJob: CompletableJob

    /**
     * Holds one entry per distinct folder path; getDirectories swaps in a fresh list at the start
     * of each scan.
     */
    private var dirList: ArrayList<DirModel> = ArrayList()

    var adapter: DirAdapter? = null

    private lateinit var sp: SharedPrefUtils

    init {
        // A plain Job with no dispatcher, so CoroutineScope(dirJob) starts its coroutine on the
        // default dispatcher.
        dirJob = Job()
    }


    /**
     * Sets up only the grid here; the folders are filled in later by the scan that onStart starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // set up dir recycler view
        requireView().dirListRv.layoutManager = GridLayoutManager(requireView().dirListRv.context, 3)
        requireView().dirListRv.itemAnimator = DefaultItemAnimator()
        // Needs a context, so it is created here rather than at construction.
        sp = SharedPrefUtils(requireContext())


    }

    /**
     * Rebuilds the folder list from scratch on each call, so calling it twice never counts a video
     * twice.
     */
    private fun getDirectories() {

        // Bails out when the fragment is detached or hidden, since the code below needs the
        // activity and the view.
        if (context == null || !isVisible) {
            return
        }




        if (requireView().progressBar7 != null) {
            requireView().progressBar7.visibility = View.VISIBLE
        }
        // A fresh list, not a cleared one, so an adapter built from an earlier scan keeps its own
        // list.
        dirList = ArrayList()

        // Tracks which folder paths already have an entry in dirList; the two lists grow together.
        val dirPaths = ArrayList<String>()

        val contentResolver = requireActivity().contentResolver

        val mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        val projection = arrayOf<String>(MediaStore.Video.Media.DATA)

        // Cancels any scan still running before starting a new one, so only the newest scan goes
        // on to its main-thread step.
        dirJob.cancel()
        dirJob = Job()
        CoroutineScope(dirJob).launch {
            withContext(Dispatchers.IO) {
                try {

                    // Asks for the same permissions a second time; the query runs only in the
                    // callback, when all are granted.
                    PermissionX.init(this@FileManagerFragment).permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                        .explainReasonBeforeRequest()
                        .request(object : RequestCallback {
                            override fun onResult(
                                allGranted: Boolean,
                                grantedList: List<String>,
                                deniedList: List<String>
                            ) {
                                if (allGranted) {
                                    val mediaCursor = contentResolver.query(
                                        mediaUri,
                                        projection,
                                        null,
                                        null,
                                        null
                                    )
                                    // moveToFirst returns false on an empty result, so no rows
                                    // means no folders and the do/while never runs.
                                    if (mediaCursor != null && mediaCursor.moveToFirst()) {
                                        do {
                                            try {
                                                val dataColumn =
                                                    mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Video.Media.DATA))

                                                if (dataColumn != null) {
                                                    // For "/storage/emulated/0/Movies/clip.mp4" this
                                                    // gives "clip.mp4"; a path with no slash comes back
                                                    // whole.
                                                    val dirFilename = dataColumn.substringAfterLast("/")

                                                    if (dirFilename.isNotEmpty()) {
                                                        // Removing the name from the example leaves
                                                        // "/storage/emulated/0/Movies/".
                                                        var dirPath =
                                                            dataColumn.replace(dirFilename, "")

                                                        if (dirPath.isNotEmpty()) {
                                                            // Drops the trailing slash, so the example becomes
                                                            // "/storage/emulated/0/Movies".
                                                            if (dirPath.endsWith("/")) {
                                                                dirPath =
                                                                    dirPath.substring(
                                                                        0,
                                                                        dirPath.length - 1
                                                                    )
                                                            }
                                                            // For a file at the root, such as "/clip.mp4", the
                                                            // path is "/" before the trim and "" after it, so
                                                            // the file is skipped.
                                                            if (dirPath.isNotEmpty()) {
                                                                val dirTitle =
                                                                    dirPath.substringAfterLast("/")

                                                                // In the example, dirTitle is "Movies", the last
                                                                // part of the folder path.
                                                                if (dirTitle.isNotEmpty()) {

                                                                    val dirModel =
                                                                        DirModel()
                                                                    dirModel.dirPath = dirPath
                                                                    dirModel.dirTitle = dirTitle

                                                                    // The first video in a folder adds its entry with a
                                                                    // count of 1; each later one only adds to that
                                                                    // entry's count.
                                                                    if (!dirPaths
                                                                            .contains(dirPath)
                                                                    ) {
                                                                        dirModel.numVideos = 1
                                                                        dirPaths.add(dirPath)
                                                                        dirList.add(dirModel)
                                                                    } else {

                                                                        // Scans the whole list to find the entry; the path
                                                                        // check above makes sure exactly one entry matches.
                                                                        for (temDir in dirList) {
                                                                            if (temDir.dirPath ==
                                                                                dirPath
                                                                            ) {
                                                                                temDir.numVideos++
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                            } catch (ex: Exception) {
                                                // A failing row is logged and skipped, and the loop
                                                // goes on to the next row.
                                                Log.v("fileManager", "error")
                                            }

                                        } while (mediaCursor.moveToNext())
                                    }
                                    // The safe call handles a null cursor; a cursor that was
                                    // opened is closed whether or not it had rows.
                                    mediaCursor?.close()
                                }
                            }
                        })

                } catch (ex: Exception) {
                    Log.v("fileManager", "error")
                }
            }

            withContext(Dispatchers.Main) {

                // Runs after the IO block, which also cancels the coroutine's wait if onStop has
                // cancelled dirJob.
                requireView().progressBar7.visibility = View.GONE

                // The adapter is built on the first scan; each scan makes a new dirList, so later
                // scans hand it to a new adapter too.
                if (adapter == null) {

                    adapter = DirAdapter(dirList)
                    requireView().dirListRv?.adapter = this@FileManagerFragment.adapter

                } else {
                    adapter = DirAdapter(dirList)
                    requireView().dirListRv?.adapter = this@FileManagerFragment.adapter
                }


                // A scan with no folders, because there were no videos or every path was skipped,
                // shows the no-folder text instead of an empty grid.
                if (dirList.size <= 0) {
                    requireView().txtNoFolder.visibility = View.VISIBLE
                } else {
                    requireView().txtNoFolder.visibility = View.GONE
                }
            }
        }
    }


    /**
     * Only inflates the view; the grid and the scan are set up in onViewCreated and onStart.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_file_manager, container, false)
    }

    /**
     * Runs each time the fragment starts, so coming back to it scans the folders again.
     */
    override fun onStart() {
        super.onStart()

        // A denied request leaves the grid as it is and starts no scan.
        PermissionX.init(this)
            .permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .explainReasonBeforeRequest()
            .request(object : RequestCallback {
                override fun onResult(
                    allGranted: Boolean,
                    grantedList: List<String>,
                    deniedList: List<String>
                ) {
                    if (allGranted) {
                        getDirectories()
                    }
                }
            })


    }

    override fun onStop() {
        super.onStop()
        // Cancelling here stops a running scan from going on to touch the view after the fragment
        // has stopped.
        dirJob.cancel()
    }


}
