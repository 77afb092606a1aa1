/*
 * Runs the dashboard screen of a video player: a header with Videos and Folder tabs, search,
 * notification and cast buttons, a horizontal watch-history strip and a sort spinner. onCreateView
 * reads directoryname and searchtext from the arguments, and onStart uses them to put a
 * HomeFragment into homecontainer through childFragmentManager. After a 2000 ms delay, onStart
 * loads the history from AppDatabase on the IO dispatcher, deletes rows whose video no longer
 * resolves and hands the list to updateHistory. The tab and search buttons swap fragments in the
 * same container through the activity's fragment manager, and every commit is flushed with
 * executePendingTransactions so the next lookup by tag sees it. onStop cancels queued handler
 * work, sets isStopped so a running history load stops checking entries, and removes the child
 * HomeFragment.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.dashboard

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.InterstitialAd
import com.velsarix.musicplayer.allformat.videoplayer.HomeActivity
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.adapter.HistoryAdapter
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.ui.FileManagerFragment
import com.velsarix.musicplayer.allformat.videoplayer.ui.SearchVideoFragment
import com.velsarix.musicplayer.allformat.videoplayer.ui.VideoNotificationFragment
import com.velsarix.musicplayer.allformat.videoplayer.ui.dialogue.InfoDialog
import com.velsarix.musicplayer.allformat.videoplayer.ui.home.HomeFragment
import com.velsarix.musicplayer.allformat.videoplayer.utils.IntersCallback
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

import java.util.ArrayList
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardFragment : Fragment() {
    /**
     * Set to true by the cast button and reset to false in onStart.
     */
    var casting = false
    /**
     * Written on the main thread by onStart and onStop and read by the history loop on the IO
     * dispatcher, so a stop that happens mid-load makes the loop skip the remaining entries.
     */
    var isStopped = false
    /**
     * Set to true when the notification panel is opened.
     */
    var isNotificationOpen = false
    /**
     * Null until a history list arrives, either from onStart's load or from an outside call to
     * updateHistory; hideSearchTab reads it to decide whether to show the strip again.
     */
    var historyVideos: ArrayList<VideoModel>? = null
    private lateinit var sp: SharedPrefUtils
    /**
     * Both handlers are created on the current looper in onViewCreated, and onStop drops whatever
     * is queued on them.
     */
    var autoEndHandler: Handler? = null
    var autoPlayHandler: Handler? =
        null


    var mInterstitialAd: InterstitialAd? = null

    var mInterstitialAdFb: com.facebook.ads.InterstitialAd? = null

    var isIntersShown = false
    var isAdLoaded = false

    /**
     * A non-empty value highlights the Folder tab and is passed to the HomeFragment that onStart
     * adds.
     */
    var directoryname: String? = ""
    var searchtext: String = ""

    var mainActivityJob = Job()
    /**
     * Built at construction, which needs a looper on the constructing thread; onStart replaces it,
     * and onStop clears callbacks on whichever instance is current.
     */
    var historyHandler = Handler(Looper.myLooper()!!)
    /**
     * Shows at most the five last entries of the given list, newest id first. A null list changes
     * nothing, an empty one hides the strip at once on the caller's thread, and a non-empty one is
     * bound to the view in a main-thread coroutine only while the fragment is attached and
     * visible.
     */
    fun updateHistory(dashHistoryVideo: ArrayList<VideoModel>?) {
        historyVideos = dashHistoryVideo
        if (historyVideos != null) {
            if (historyVideos!!.size > 0) {
                // Example: ids 1 to 8 in list order give 4, 5, 6, 7, 8 here.
                val videoList: MutableList<VideoModel> = historyVideos!!.takeLast(5).toMutableList()

                if (videoList.size > 1) {
                    // Sorting by id descending turns 4..8 into 8, 7, 6, 5, 4, so the strip starts
                    // with the highest id.
                    Collections.sort(videoList) { left, right ->
                        right.id.compareTo(left.id)
                    }
                }
                if (videoList.size > 0) {

                    // lifecycleScope cancels this block if the fragment is destroyed before it
                    // runs, and withContext keeps the view work on the main thread even when the
                    // caller is not on it.
                    lifecycleScope.launch {
                        withContext(Dispatchers.Main) {
                            // A null context means the fragment is detached, and requireView would
                            // then throw.
                            if (context != null) {
                                if (isVisible) {
                                    if (requireView().findViewById<ConstraintLayout>(R.id.historyLayout) != null) {
                                        val historyAdapter = HistoryAdapter(videoList)
                                        if (requireView().findViewById<ConstraintLayout>(R.id.historyLayout) != null) {
                                            // The check at the enclosing size test already
                                            // guarantees a non-empty list, so this always takes
                                            // the VISIBLE branch.
                                            if (videoList.isNotEmpty()) {
                                                requireView().findViewById<ConstraintLayout>(R.id.historyLayout).visibility =
                                                    View.VISIBLE
                                            } else
                                                requireView().findViewById<ConstraintLayout>(R.id.historyLayout).visibility =
                                                    View.GONE
                                        }

                                        if (requireView().findViewById<RecyclerView>(R.id.rvHistory) != null) {
                                            requireView().findViewById<RecyclerView>(R.id.rvHistory)?.adapter =
                                                historyAdapter

                                        }
                                    }
                                }
                            }
                        }
                    }
                }


            } else {

                // This branch runs directly rather than in a coroutine, so it must be called on
                // the main thread.
                if (context != null) {
                    if (isVisible) {
                        if (requireView().findViewById<ConstraintLayout>(R.id.historyLayout) != null) {
                            requireView().findViewById<ConstraintLayout>(R.id.historyLayout).visibility =
                                View.GONE
                        }
                    }
                }
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sp = SharedPrefUtils(requireContext())
        val recyclerView: RecyclerView = requireView().findViewById(R.id.rvHistory)
        requireView().findViewById<RecyclerView>(R.id.rvHistory).run {
            // One span laid out horizontally gives a single scrolling row of history items.
            layoutManager = GridLayoutManager(recyclerView.context, 1, GridLayoutManager.HORIZONTAL, false)
            itemAnimator = DefaultItemAnimator()
        }

        // The strip starts hidden and is shown only by updateHistory or by hideSearchTab below.
        requireView().findViewById<ConstraintLayout>(R.id.historyLayout).visibility = View.GONE

        // A list kept from an earlier load, when only the view was rebuilt, is drawn at once
        // instead of waiting for onStart's delayed reload.
        if (historyVideos != null) {
            updateHistory(historyVideos)
        }
        autoPlayHandler = Handler(Looper.myLooper()!!)
        autoEndHandler = Handler(Looper.myLooper()!!)

        // This can undo the GONE set above at once when historyVideos already holds entries.
        hideSearchTab()

        // Only the tab highlight depends on directoryname here; the content itself is chosen in
        // onStart.
        if (!directoryname.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.txtVideo).setBackgroundResource(0)
            requireView().findViewById<TextView>(R.id.txtFolder)
                .setBackgroundResource(R.drawable.gradientred)
        } else {
            requireView().findViewById<TextView>(R.id.txtFolder).setBackgroundResource(0)
            requireView().findViewById<TextView>(R.id.txtVideo)
                .setBackgroundResource(R.drawable.gradientred)
        }

        // Opens the notification panel in place of the dashboard; onStop restores the dashboard
        // and hides the panel again.
        requireView().findViewById<ImageView>(R.id.btnNotification).setOnClickListener {
            isNotificationOpen = true
            val frag =
                requireActivity().supportFragmentManager.findFragmentByTag("VideoNotificationFragment") as VideoNotificationFragment?
            if (frag != null) {
                // The old instance is removed and flushed before a new one is added under the same
                // tag, so a tag lookup never returns the old one.
                requireActivity().supportFragmentManager.beginTransaction().remove(frag).commit()
                requireActivity().supportFragmentManager.executePendingTransactions()
            }
            requireView().findViewById<ConstraintLayout>(R.id.dashboard).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.notification).visibility = View.VISIBLE
            requireActivity().supportFragmentManager.beginTransaction().replace(
                R.id.notification,
                VideoNotificationFragment(),
                "VideoNotificationFragment"
            ).commit()
            requireActivity().supportFragmentManager.executePendingTransactions()

        }


        // Purchased or offline users get the InfoDialog straight away; everyone else gets an ad
        // flow chosen by the ad type stored for slot 31.
        requireView().findViewById<ImageView>(R.id.btnCasting).setOnClickListener {
            casting = true
            if (sp!!.isPurchasedProduct() || !Util().isOnline(requireContext())) {
                showDialog()
            } else {
                val ad = com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd()
                // Types 1 and 2 set a priority of admob or fb before showing, 3 and 4 show the
                // same dialogs without setting one, and any other value falls back to the
                // InfoDialog.
                when (sp!!.getAdTypeIntrs(31)) {
                    1 -> {
                        ad.setPriority("admob")
                        if (activity != null) {
                            ad.adMobShowDialog(requireActivity())

                        }
                    }

                    2 -> {
                        ad.setPriority("fb")
                        if (activity != null) {
                            ad.showFbDialog(requireActivity())
                        }
                    }

                    3 -> {
                        if (activity != null) {
                            ad.adMobShowDialog(requireActivity())
                        }
                    }

                    4 -> {
                        if (activity != null) {
                            ad.showFbDialog(requireActivity())
                        }
                    }

                    else -> {
                        showDialog()
                    }
                }
            }

        }

        // Switches to the all-videos list. When a directory was open, it clears directoryname and
        // runs the slot-35 ad flow, which ends by restarting HomeActivity; the rest of this click
        // still runs, because finish() does not detach the fragment at once.
        requireView().findViewById<TextView>(R.id.txtVideo).setOnClickListener {
            // A null directoryname also counts as different from the empty string and takes this
            // branch.
            if (directoryname !="") {
                directoryname = ""
                showBackPressedAd(35)
            }

            // Clears the children of the content layout without requesting a new layout pass.
            requireView().findViewById<ConstraintLayout>(R.id.videosContent)?.removeAllViewsInLayout()



            requireView().findViewById<TextView>(R.id.txtFolder).setBackgroundResource(0)
            requireView().findViewById<TextView>(R.id.txtVideo)
                .setBackgroundResource(R.drawable.gradientred)
            val homeFragment =
                requireActivity().supportFragmentManager.findFragmentByTag("HomeFragment") as HomeFragment?
            val fileManagerFragment =
                requireActivity().supportFragmentManager.findFragmentByTag("FileManagerFragment") as FileManagerFragment?
            if (homeFragment != null) {
                // Both tagged fragments are removed from the activity's manager before the new one
                // is added, so only one of the two ever sits under its tag.
                requireActivity().supportFragmentManager.beginTransaction().remove(homeFragment).commit()
                requireActivity().supportFragmentManager.executePendingTransactions()
            }
            if (fileManagerFragment != null) {
                requireActivity().supportFragmentManager.beginTransaction().remove(fileManagerFragment).commit()
                requireActivity().supportFragmentManager.executePendingTransactions()
            }
            // The empty directory and search arguments make this list ignore whatever onStart
            // passed to its own HomeFragment.
            requireActivity().supportFragmentManager.beginTransaction().replace(
                R.id.homecontainer,
                HomeFragment.newInstance("all", "", "", 0),
                "HomeFragment"
            ).commit()
            requireActivity().supportFragmentManager.executePendingTransactions()
        }

        // Unlike the Videos tab, this leaves directoryname as it is and shows no ad.
        requireView().findViewById<TextView>(R.id.txtFolder).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.videosContent)?.removeAllViewsInLayout()
            requireView().findViewById<TextView>(R.id.txtVideo).setBackgroundResource(0)
            requireView().findViewById<TextView>(R.id.txtFolder)
                .setBackgroundResource(R.drawable.gradientred)
            val homeFragment =
                requireActivity().supportFragmentManager.findFragmentByTag("HomeFragment") as HomeFragment?
            val fileManagerFragment =
                requireActivity().supportFragmentManager.findFragmentByTag("FileManagerFragment") as FileManagerFragment?
            if (homeFragment != null) {
                requireActivity().supportFragmentManager.beginTransaction().remove(homeFragment).commit()
                requireActivity().supportFragmentManager.executePendingTransactions()
            }
            if (fileManagerFragment != null) {
                requireActivity().supportFragmentManager.beginTransaction().remove(fileManagerFragment).commit()
                requireActivity().supportFragmentManager.executePendingTransactions()
            }
            requireActivity().supportFragmentManager.beginTransaction().replace(
                R.id.homecontainer,
                FileManagerFragment(),
                "FileManagerFragment"
            ).commit()
            requireActivity().supportFragmentManager.executePendingTransactions()
        }

        // Hides the strip at once and deletes every history row on the IO dispatcher.
        // historyVideos keeps its old items, so hideSearchTab can show them again until onStart
        // reloads the list.
        requireView().findViewById<ImageView>(R.id.imgDeleteHistory).setOnClickListener {
            if (requireView().findViewById<ConstraintLayout>(R.id.historyLayout) != null) {
                requireView().findViewById<ConstraintLayout>(R.id.historyLayout).visibility =
                    View.GONE
            }
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    if (context != null) {
                        // A new AppDatabase is built for each delete, from the context checked
                        // just above.
                        val database = AppDatabase(requireContext())

                        database.videoHistorydao().deleteAll()
                    }
                }
            }
        }
        // Replaces the list with a search screen and hides the heading, history and tabs; in this
        // code, only hideSearchTab in onViewCreated brings them back.
        requireView().findViewById<ImageView>(R.id.btnSearchVideo).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.videosContent)?.removeAllViewsInLayout()
            showSearchTab()
            val frag =
                requireActivity().supportFragmentManager.findFragmentByTag("SearchVideoFragment") as SearchVideoFragment?
            if (frag != null) {
                requireActivity().supportFragmentManager.beginTransaction().remove(frag).commit()
                requireActivity().supportFragmentManager.executePendingTransactions()
            }
            requireActivity().supportFragmentManager.beginTransaction().replace(
                R.id.homecontainer,
                SearchVideoFragment(),
                "SearchVideoFragment"
            ).commit()
            requireActivity().supportFragmentManager.executePendingTransactions()
        }

        // Index 0 is the header; indexes 1 to 5 are passed unchanged as the sort code to
        // HomeFragment.videoList, so reordering this array changes which code each label sends.
        val names = arrayOf(
            "Sort By..",
            "Alphabetically",
            "Date",
            "Modified Time",
            "Created Time",
            "Size"
        )
        if (context != null) {
            val adapter = object : ArrayAdapter<String?>(requireContext(), R.layout.spinner_default_item, names) {
                // Returning false for position 0 makes the header unselectable in the dropdown.
                override fun isEnabled(position: Int): Boolean {
                    return position != 0
                }

                override fun getDropDownView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val view = super.getDropDownView(position, convertView, parent) as TextView
                    if (position != 0) {
                        // Padding is given in pixels from dp factors. Example: at density 2.0, bot
                        // is 20 px and sides is 50 px; only the left edge gets sides.
                        val dens = context.resources.displayMetrics.density
                        val bot = (dens * 10).toInt()
                        val sides = (dens * 25).toInt()
                        view.setPadding(sides, bot, bot, bot)
                    }
                    // The first entry is a disabled header
                    if (position == 0) {
                        view.setTextColor(Color.LTGRAY)
                        view.setTypeface(view.typeface, Typeface.BOLD)
                    }

                    return view
                }
            }

            // Dropdown rows use spinner_item, while the closed spinner uses spinner_default_item
            // from the constructor.
            adapter.setDropDownViewResource(R.layout.spinner_item)


            requireView().findViewById<Spinner>(R.id.spinner1).adapter = adapter

            requireView().findViewById<Spinner>(R.id.spinner1)
                ?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {

                        // Blanking the selected view's text leaves the closed spinner without a
                        // label after a choice. The first automatic selection at position 0 also
                        // lands here and matches no sort branch.
                        if (view != null) {
                            (view as TextView).text = ""
                        }
                        // The video tab adds its HomeFragment through the activity's manager, over
                        // the one added in onStart through childFragmentManager; the shown one, the
                        // tab's when there is one, receives the sort request.
                        val fragment =
                            (requireActivity().supportFragmentManager.findFragmentByTag("HomeFragment")
                                ?: childFragmentManager.findFragmentByTag("HomeFragment")) as HomeFragment?
                        when (position) {
                            // Position 0 has no branch, so the header never triggers a sort; a
                            // missing HomeFragment makes every branch do nothing.
                            1 -> {
                                fragment?.videoList(1)
                            }
                            2 -> {
                                fragment?.videoList(2)
                            }
                            3 -> {
                                fragment?.videoList(3)
                            }
                            4 -> {
                                fragment?.videoList(4)
                            }
                            5 -> {
                                fragment?.videoList(5)
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                })


        }

        // Only the text is cleared here; onResume sets the badge's visibility.
        requireView().findViewById<TextView>(R.id.txtNotifCount).text = ""


    }


    /**
     * n is the ad slot passed to getAdTypeIntrs. Each branch ends in onAdDismiss, either directly
     * or through both the dismissed and error callbacks, so the restart happens whether or not an
     * ad shows; a detached fragment does nothing.
     */
    private fun showBackPressedAd(n: Int) {

        if (activity != null) {
            if (sp!!.isPurchasedProduct() || !Util().isOnline(requireActivity())) {
                onAdDismiss()
            } else {

                val ad = com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd()
                // Types 1 and 2 use the priority variants of the show calls, 3 and 4 the plain
                // ones, and any other value restarts without an ad.
                when (sp!!.getAdTypeIntrs(n)) {

                    1 -> {
                        ad.showAdmobWithCallbackPriority(
                            requireActivity(),
                            object : IntersCallback {
                                override fun onAdDismissed() {
                                    onAdDismiss()
                                }

                                override fun onError() {
                                    onAdDismiss()
                                }
                            })
                    }

                    2 -> {
                        ad.showFbWithCallBackPriority(
                            requireActivity(),
                            object : IntersCallback {
                                override fun onAdDismissed() {
                                    onAdDismiss()
                                }

                                override fun onError() {
                                    onAdDismiss()
                                }
                            })
                    }

                    3 -> {
                        ad.showAdmobWithCallback(
                            requireActivity(),
                            object : IntersCallback {
                                override fun onAdDismissed() {
                                    onAdDismiss()
                                }

                                override fun onError() {
                                    onAdDismiss()
                                }
                            })
                    }
                    4 -> {
                        ad.showFbWithCallBack(
                            requireActivity(),
                            object : IntersCallback {
                                override fun onAdDismissed() {
                                    onAdDismiss()
                                }

                                override fun onError() {
                                    onAdDismiss()
                                }
                            })
                    }
                    else -> {
                        onAdDismiss()
                    }
                }
            }
        }

    }

    /**
     * With CLEAR_TOP, any activities above an existing HomeActivity in the task are cleared;
     * NO_ANIMATION suppresses the transition, and the current activity is then finished.
     */
    fun onAdDismiss() {
        if (activity != null) {
            val intent = Intent(requireActivity(), HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            requireActivity().finish()
        }
    }


    /**
     * Counts the recent rows flagged as recent for the notification badge. super.onResume runs
     * right after the coroutine is launched, before the count is done.
     */
    override fun onResume() {
        val recentVideos = ArrayList<VideoModel>()

        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    if (context != null) {
                        val database: AppDatabase = AppDatabase(requireContext())

                        val rvideos = database.recentdao().getAll()
                        for (recent in rvideos) {
                            // Only rows whose recent flag equals true are counted.
                            if (recent.recent == true) {
                                val video = VideoModel()
                                video.id = recent.id
                                video.videoTitle = recent.title
                                video.videoUri = recent.videoUri
                                video.videoUrl = recent.videoUrl
                                video.videoDuration = recent.videoDuration
                                video.dateTaken = recent.dateTaken
                                video.resolution = recent.resolution
                                video.destination = recent.destination
                                video.size = recent.size
                                video.recent = recent.recent
                                recentVideos.add(video)
                            }
                        }
                    }
                } catch (exception: Exception) {
                }
            }
            // The IO block has finished before this runs, so recentVideos is complete. Example:
            // three flagged rows show "+3", and none hides the badge.
            withContext(Dispatchers.Main) {
                try {
                    // requireView throws once the view is gone; the catch leaves the badge as it
                    // is in that case, and a failed database read earlier shows up as a hidden
                    // badge.
                    if (recentVideos.size > 0) {
                        requireView().findViewById<TextView>(R.id.txtNotifCount).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.txtNotifCount).text =
                            "+" + recentVideos.size
                    } else {
                        requireView().findViewById<TextView>(R.id.txtNotifCount).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.txtNotifCount).text = ""
                    }


                } catch (exc: Exception) {

                }

            }
        }

        super.onResume()
    }

    /**
     * Shows the heading and tab bar again. The strip is shown only when historyVideos has items
     * and is never hidden here.
     */
    private fun hideSearchTab() {

        if (requireView().findViewById<ConstraintLayout>(R.id.layoutHeading) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.layoutHeading).visibility =
                View.VISIBLE
        }

        if (historyVideos != null) {
            if (historyVideos!!.size > 0) {
                requireView().findViewById<ConstraintLayout>(R.id.historyLayout).visibility =
                    View.VISIBLE
            }
        }

        if (requireView().findViewById<ConstraintLayout>(R.id.tabvideoDir) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.tabvideoDir).visibility =
                View.VISIBLE
        }

    }

    /**
     * Hides the heading, history strip and tab bar, undoing what hideSearchTab shows.
     */
    private fun showSearchTab() {
        if (requireView().findViewById<ConstraintLayout>(R.id.layoutHeading) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.layoutHeading).visibility =
                View.GONE
        }

        if (requireView().findViewById<ConstraintLayout>(R.id.historyLayout) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.historyLayout).visibility =
                View.GONE

        }

        if (requireView().findViewById<ConstraintLayout>(R.id.tabvideoDir) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.tabvideoDir).visibility =
                View.GONE

        }

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (arguments != null) {
            // getString returns null for a missing key, and Kotlin's toString on null yields the
            // text "null", so neither field is null after this.
            directoryname = requireArguments().getString("directoryname").toString()
            searchtext = requireArguments().getString("searchtext").toString()
        }
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    /**
     * Returns true when a query on the URI yields at least one row and false for a null cursor or
     * zero rows. The cursor is closed after the try in both cases.
     */
    fun videoExists(vidUri: Uri): Boolean {
        val cr: ContentResolver = requireActivity().contentResolver
        var cur: Cursor? = null
        var count = 0
        var exists = false
        try {
            // A query that throws, for example when read access to the URI is refused, says
            // nothing of the video, so it counts as existing and onStart keeps that history entry.
            cur = cr.query(vidUri, null, null, null, null)
            if (cur != null) {
                count = cur.count
            }
            if (count > 0) {
                exists = true
            }
        } catch (e: Exception) {
            exists = true
        }
        cur?.close()
        return exists
    }

    override fun onStart() {
        super.onStart()
        casting = false
        isStopped = false


        // Uses the current directoryname and searchtext; replace drops whatever this manager had
        // in homecontainer, and onStop removes it again.
        childFragmentManager.beginTransaction().replace(
            R.id.homecontainer,
            HomeFragment.newInstance("all", directoryname, searchtext, 0),
            "HomeFragment"
        ).commit()
        childFragmentManager.executePendingTransactions()

        // A new handler on each start; onStop clears this instance, which drops a load that has
        // not yet begun.
        historyHandler = Handler(Looper.myLooper()!!)
        // Loads the watch history after a short delay; entries whose video no longer exists are deleted
        historyHandler.postDelayed({

            lifecycleScope.launch {
                withContext(Dispatchers.IO) {

                    // A missing context leaves the database and the rows null, and the result is
                    // an empty list that makes updateHistory hide the strip.
                    val database: AppDatabase? = context?.let { AppDatabase(it) }
                    val histvideos = database?.videoHistorydao()?.getAll()
                    historyVideos = ArrayList<VideoModel>()
                    if (histvideos != null) {
                        for (vid in histvideos) {
                            // These checks run per row, so rows reached after the fragment stops
                            // or is hidden are neither checked nor deleted, and they are left out
                            // of the list.
                            if (isVisible) {
                                if (!isStopped) {
                                    // Existence is tested on the parsed videoUrl, not on videoUri.
                                    val uri = Uri.parse(vid.videoUrl)

                                    if (videoExists(uri)) {
                                        val video = VideoModel()
                                        video.id = vid.id
                                        video.videoTitle = vid.title
                                        video.videoUri = vid.videoUri
                                        video.videoUrl = vid.videoUrl
                                        video.videoDuration = vid.videoDuration
                                        video.dateTaken = vid.dateTaken
                                        video.resolution = vid.resolution
                                        video.destination = vid.destination
                                        video.size = vid.size
                                        // Duplicates are judged by VideoModel's equals.
                                        if (!historyVideos!!.contains(video)) {
                                            historyVideos!!.add(video)
                                        }
                                    } else {
                                        // Rows whose video no longer resolves are removed from the
                                        // database, so they do not come back on the next load.
                                        database!!.videoHistorydao().delete(vid)
                                    }
                                }
                            }

                        }
                    }
                }
                // Runs after the IO loop ends, so updateHistory always gets the finished list.
                withContext(Dispatchers.Main) {
                    if (historyVideos != null) {
                        updateHistory(historyVideos)
                    }
                }
            }

        }, 2000)
    }

    /**
     * The history handler is cleared and isStopped set first, so neither a queued load nor a
     * running loop continues while the rest of the teardown happens.
     */
    override fun onStop() {
        historyHandler.removeCallbacksAndMessages(null)
        isStopped = true
        autoEndHandler?.removeCallbacksAndMessages(null)
        autoPlayHandler?.removeCallbacksAndMessages(null)
        requireView().findViewById<ConstraintLayout>(R.id.videosContent)?.removeAllViewsInLayout()



        // commit() throws IllegalStateException once the manager's state has been saved; the catch
        // leaves the child fragment in place in that case.
        try {
            val homeFragment =
                childFragmentManager.findFragmentByTag("HomeFragment") as HomeFragment?
            if (homeFragment != null) {
                childFragmentManager.beginTransaction().remove(homeFragment).commit()
                childFragmentManager.executePendingTransactions()
            }
        } catch (e: Exception) {

        }


        mainActivityJob.cancel()

        // Resets the panels so the next start shows the dashboard rather than the notification
        // screen.
        requireView().findViewById<ConstraintLayout>(R.id.dashboard).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.notification).visibility = View.GONE
        super.onStop()
    }


    /**
     * The cast requires the fragment's context to be an Activity. The layout is set after show()
     * so that it applies to the window the dialog has created, which is made transparent and fills
     * the screen.
     */
    fun showDialog() {
        val context = this.requireContext() as Activity
        val infoDialog = InfoDialog(context)
        infoDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        infoDialog.setCanceledOnTouchOutside(true)
        infoDialog.show()
        infoDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Only counts above zero touch the badge, for example 4 shows "+4"; zero or less leaves its
     * text and visibility as they were.
     */
    fun setNotification(count: Int) {
        if (requireView().findViewById<TextView>(R.id.txtNotifCount) != null) {
            if (count > 0) {
                requireView().findViewById<TextView>(R.id.txtNotifCount).text = "+" + count
                requireView().findViewById<TextView>(R.id.txtNotifCount).visibility = View.VISIBLE
            }
        }
    }
}
