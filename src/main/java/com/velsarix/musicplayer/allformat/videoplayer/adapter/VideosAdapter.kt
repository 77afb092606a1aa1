/*
 * Shows a list of videos with ad rows mixed in, choosing a layout for each row from the row's isAd
 * flag and from is_stream_url. mVideos is the shared state that item count, view types and binding
 * all read. onCreateViewHolder also captures the Context that binding, clicks and menus use. A tap
 * on a video row opens a player activity, sometimes behind an interstitial ad. The row's overflow
 * menu offers share and delete, and a delete replaces mVideos and redraws the list.
 */
package com.velsarix.musicplayer.allformat.videoplayer.adapter

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.ShareScreenActivity
import com.velsarix.musicplayer.allformat.videoplayer.VideoPlayerActivity
import com.velsarix.musicplayer.allformat.videoplayer.YoutubePlayerActivity
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.GlideApp
import com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

class VideosAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Drives item count, view types and binding. Replaced by notifyNewItem, which stores the
     * caller's list itself rather than a copy, and by a delete, which leaves out the deleted row.
     */
    private var mVideos: List<VideoModel>
    /**
     * This list is only passed on as the "videos" extra to the player activities and is never used
     * for display; is_stream_url picks both the row layout and which player opens.
     */
    var pVideos: ArrayList<VideoModel>?
    var is_stream_url = false
    /**
     * This is assigned anew inside each row click, before its first read there.
     */
    private lateinit var sp: SharedPrefUtils

    /**
     * This is set from the parent in onCreateViewHolder. RecyclerView creates a holder before
     * binding it, so it is set by the time onBindViewHolder runs.
     */
    lateinit var context: Context
    private val VIEW_TYPE_AD = 1
    private val VIEW_TYPE_VIDEO = 2

    /**
     * The onAdLoaded overloads and onAdFailed set these fields; each overload stores its ad and
     * raises the flag for its network.
     */
    var currentNativeAd: UnifiedNativeAd? = null
    var nativeAd: NativeAd? = null
    var isFbAd = false
    var isAdMob = false
    var isAdFailed = false

    /**
     * A row gets the ad type exactly when its model has isAd set; every other row is a video row.
     */
    override fun getItemViewType(position: Int): Int {
        val model = mVideos[position]
        return if (model.isAd) {
            VIEW_TYPE_AD
        } else {
            VIEW_TYPE_VIDEO
        }
    }

    /**
     * An ad row inflates ad_layout_video. A video row inflates item_movie in stream mode and
     * item_video otherwise, so one adapter instance uses a single video layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        this.context = context

        val inflater = LayoutInflater.from(context)
        val view: View
        view = if (viewType == VIEW_TYPE_AD) {
            inflater.inflate(R.layout.ad_layout_video, parent, false)
        } else {
            if (is_stream_url) {
                inflater.inflate(R.layout.item_movie, parent, false)
            } else {
                inflater.inflate(R.layout.item_video, parent, false)
            }
        }

        // The holder class must follow viewType, because onBindViewHolder casts to ViewHolder for
        // every non-ad type.
        return if (viewType == VIEW_TYPE_AD) {
            ViewHolderAdMob(view)
        } else {
            ViewHolder(view)
        }
    }

    /**
     * The given list is kept as passed, not copied.
     */
    constructor(videos: List<VideoModel>, is_stream_url: Boolean, videosList: ArrayList<VideoModel>?) : super() {
        mVideos = videos
        this.is_stream_url = is_stream_url
        pVideos = videosList
    }

    override fun getItemCount() = mVideos.size

    /**
     * This redraws every row, because no per-item change is reported.
     */
    fun notifyNewItem(videoList: ArrayList<VideoModel>) {
        mVideos = videoList
        notifyDataSetChanged()
    }

    /**
     * Records an AdMob native ad and marks AdMob as the source.
     */
    fun onAdLoaded(currentNativeAd: UnifiedNativeAd?) {
        this.isAdMob = true
        this.currentNativeAd = currentNativeAd
    }

    /**
     * Records a Facebook native ad and marks Facebook as the source.
     */
    fun onAdLoaded(currentNativeAd: NativeAd?) {
        this.isFbAd = true
        this.nativeAd = currentNativeAd
    }

    /**
     * Only the flag is set; the stored ads and the other flags are left as they are.
     */
    fun onAdFailed() {
        this.isAdFailed = true
    }

    /**
     * The lookups are cast to nullable types, so a missing id yields null rather than an
     * exception; binding does nothing further with ad rows.
     */
    inner class ViewHolderAdMob(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val adFrame = itemView.findViewById(R.id.ad_frame) as FrameLayout?
        val adLoading = itemView.findViewById(R.id.adLoading) as ConstraintLayout?
    }

    /**
     * The views are found once per holder and reused on rebinding. Binding null-checks txtdateView
     * and spinnerVideo, so a layout without those ids still binds.
     */
    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val videoImageView = itemView.findViewById<ImageView>(R.id.videoImageView)
        val txtdateView = itemView.findViewById<TextView>(R.id.txtDate)
        val txtFileName = itemView.findViewById<TextView>(R.id.txtFileName)
        val txtResolution = itemView.findViewById<TextView>(R.id.txtResolution)
        val txtSize = itemView.findViewById<TextView>(R.id.txtSize)
        val txtDestination = itemView.findViewById<TextView>(R.id.txtDestination)
        val spinnerVideo = itemView.findViewById<ImageView>(R.id.spinnerVideo)
    }

    /**
     * Ad rows are skipped entirely here, so their holders keep whatever the layout inflates.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType != VIEW_TYPE_AD) {
            val viewHolder: ViewHolder = holder as ViewHolder

            val video = mVideos[position]
            // Set item views based on your views and data model
            val imageView = viewHolder.videoImageView
            val txtDestination = viewHolder.txtDestination
            val txtFileName= viewHolder.txtFileName
            val txtResolution = viewHolder.txtResolution
            val txtSize = viewHolder.txtSize

            txtDestination.text = video.destination
            txtResolution.text = video.resolution
            txtSize.text = video.size
            txtFileName.text = video.videoTitle
            viewHolder.txtdateView?.text = video.videoDuration

            // In stream mode the size slot is overwritten with dateTaken, so the size set just
            // above never shows.
            if (is_stream_url) {
                txtSize.text = video.dateTaken
            }

            // Loads a bitmap frame from videoUri, with no_thumb as both placeholder and error
            // image. The image is center-cropped first and then given 20 px rounded corners.
            // thumbnail(0.8f) also loads a copy at 0.8 of the target size, to show while the full
            // load runs.
            GlideApp.with(context).asBitmap().load(video.videoUri)
                .placeholder(R.drawable.no_thumb)
                .disallowHardwareConfig()
                .error(R.drawable.no_thumb)
                .transform(CenterCrop(), RoundedCorners(20))
                .thumbnail(0.8f)
                .into(imageView)

            // The click captures this row's video. A listener left by an earlier bind is replaced,
            // so a recycled row opens its current item.
            viewHolder.itemView.setOnClickListener {
                sp = SharedPrefUtils(context)

                if (!is_stream_url) {
                    val intent = Intent(context, VideoPlayerActivity::class.java)
                    intent.putExtra("VideoModel", video)
                    intent.putExtra("is_stream_url", is_stream_url)
                    intent.putExtra("videos", pVideos)
                    // An interstitial is tried only when no product is purchased and the device is
                    // online. Slot 16 chooses the ad type for local videos. Types 1 and 2 set a
                    // priority before showing, types 3 and 4 show without one, and any other value
                    // opens the player directly. The ad methods get the intent to launch.
                    if (!sp.isPurchasedProduct() && Util().isOnline(context)) {
                        val interstitialAd = InterstitialAd()
                        when (sp.getAdTypeIntrs(16)) {
                            1 -> {
                                interstitialAd.setPriority("admob")
                                interstitialAd.adMobShow(context, intent)
                            }
                            2 -> {
                                interstitialAd.setPriority("fb")
                                interstitialAd.showFbCloseOnly(context, intent)
                            }
                            3 -> {
                                interstitialAd.adMobShow(context, intent)
                            }
                            4 -> {
                                interstitialAd.showFbCloseOnly(context, intent)
                            }
                            else -> {
                                context.startActivity(intent)
                            }
                        }
                    } else {
                        context.startActivity(intent)
                    }
                } else {
                    // The stream branch opens YoutubePlayerActivity with the same extras and reads
                    // ad slot 27 instead of 16.
                    val intent = Intent(context, YoutubePlayerActivity::class.java)
                    intent.putExtra("VideoModel", video)
                    intent.putExtra("is_stream_url", is_stream_url)
                    intent.putExtra("videos", pVideos)
                    if (!sp.isPurchasedProduct() && Util().isOnline(context)) {
                        val interstitialAd = InterstitialAd()
                        when (sp.getAdTypeIntrs(27)) {
                            1 -> {
                                interstitialAd.setPriority("admob")
                                interstitialAd.adMobShow(context, intent)
                            }
                            2 -> {
                                interstitialAd.setPriority("fb")
                                interstitialAd.showFbCloseOnly(context, intent)
                            }
                            3 -> {
                                interstitialAd.adMobShow(context, intent)
                            }
                            4 -> {
                                interstitialAd.showFbCloseOnly(context, intent)
                            }
                            else -> {
                                context.startActivity(intent)
                            }
                        }
                    } else {
                        context.startActivity(intent)
                    }
                }
            }

            // The menu is wired only when the inflated layout has a spinnerVideo view.
            if (viewHolder.spinnerVideo != null) {
                viewHolder.spinnerVideo.setOnClickListener {
                    // The popup uses a context wrapped in the MenuPopup style and is aligned to
                    // the end edge of the spinner.
                    val contextThemeWrapper = ContextThemeWrapper(context, R.style.MenuPopup)
                    val menu: PopupMenu =
                        PopupMenu(contextThemeWrapper, viewHolder.spinnerVideo, Gravity.END)

                    menu.inflate(R.menu.video_drop_menu)
                    menu.setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            R.id.share -> {
                                try {
                                    // Share happens only when videoUrl is non-null. Any exception
                                    // during launch is swallowed, and the menu is dismissed either
                                    // way.
                                    if (video.videoUrl != null) {
                                        val intent = Intent(context, ShareScreenActivity::class.java)
                                        intent.putExtra("vidUri", video.videoUrl)
                                        context.startActivity(intent)
                                    }
                                } catch (e: Exception) {

                                }

                                menu.dismiss()

                                return@setOnMenuItemClickListener true
                            }
                            R.id.delete -> {
                                val builder = MaterialAlertDialogBuilder(
                                    context,
                                    R.style.MaterialAlertDialogStyle
                                )

                                // The button labelled NO is the positive button and does nothing.
                                // The button labelled YES is the negative one and performs the
                                // delete.
                                builder.setMessage("Are you sure you want to delete video?")
                                    .setPositiveButton("NO") { dialog, which ->
                                        // Do nothing
                                    }
                                    .setNegativeButton("YES") { dialog, which ->
                                        try {
                                            if (video.videoTitle != null) {
                                                // Deletes by videoTitle used as display name; a
                                                // deleted video's row leaves the list.
                                                val deleted = Util().deleteFileUsingDisplayName(
                                                    context,
                                                    video.videoTitle!!
                                                )
                                                if (deleted > 0) {
                                                    // The filter compares references, so only this exact
                                                    // model object is removed and an equal copy
                                                    // elsewhere stays. For example, 5 rows with one
                                                    // deleted leave 4, followed by a full redraw.
                                                    mVideos = mVideos.filter { it !== video }
                                                    notifyDataSetChanged()
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // Any exception thrown in the delete path, including
                                            // one from the deletion call, ends here with a short
                                            // toast.
                                            Toast.makeText(context, "Could not delete the video", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                    .show()
                                // The menu closes as soon as the dialog is shown, and the dialog
                                // stays open after the menu is gone.
                                menu.dismiss()

                                return@setOnMenuItemClickListener true
                            }
                            else -> return@setOnMenuItemClickListener false
                        }
                    }
                    menu.show()
                }
            }
        }
    }
}
