/*
 * Shows a list of video thumbnails only, with no text. Tapping one opens VideoPlayerActivity with
 * the tapped VideoModel in the "VideoModel" extra. When the model's duration field is "stream", a
 * stream flag is added. Launches are gated by purchase state and network, then sent to the
 * interstitial helper according to a stored ad type, the same way as the other adapters here. The
 * context stored in onCreateViewHolder is used by binding and by clicks.
 */
package com.velsarix.musicplayer.allformat.videoplayer.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.VideoPlayerActivity
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.GlideApp
import com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

class HistoryAdapter(private val mVideos: List<VideoModel>) :
    RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
    /**
     * Taken from the parent view group when holders are created; binding and clicks depend on it
     * being set first.
     */
    lateinit var context: Context

    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val videoImageView: ImageView = itemView.findViewById(R.id.videoImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(
            R.layout.item_video_image, parent, false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mVideos.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val video = mVideos[position]
        val videoImageView = viewHolder.videoImageView
        // Clips the image to the view's outline, so drawn content stays inside the outline's shape
        // along with Glide's rounded corners.
        videoImageView.clipToOutline = true

        // thumbnail(0.8f) also requests a copy at 80% of the target size, which can show before
        // the full-size load finishes.
        GlideApp.with(context).asBitmap()
            .load(video.videoUri)
            .placeholder(R.drawable.no_thumb)
            .disallowHardwareConfig()
            .error(R.drawable.no_thumb)
            .transform(CenterCrop(), RoundedCorners(20))
            .thumbnail(0.8f)
            .into(videoImageView)

        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val utils = SharedPrefUtils(context)
                val intent = Intent(context, VideoPlayerActivity::class.java)
                // A duration equal to "stream" marks the entry as a stream URL. For any other
                // value the extra is left unset rather than set to false.
                if (video.videoDuration == "stream") {
                    intent.putExtra("is_stream_url", true)
                }
                intent.putExtra("VideoModel", video)
                // Unpurchased and online users go through the ad selection; all others start the
                // player directly.
                if (!utils.isPurchasedProduct() && Util().isOnline(context)) {
                    val ad = InterstitialAd()
                    // Types 1 and 2 set a priority first, and 3 and 4 show without one. Any other
                    // value starts the activity with no ad.
                    when (utils.getAdTypeIntrs(16)) {
                        1 -> {
                            ad.setPriority("admob")
                            ad.adMobShow(context, intent)
                        }
                        2 -> {
                            ad.setPriority("fb")
                            ad.showFbCloseOnly(context, intent)
                        }
                        3 -> ad.adMobShow(context, intent)
                        4 -> ad.showFbCloseOnly(context, intent)
                        else -> context.startActivity(intent)
                    }
                } else {
                    context.startActivity(intent)
                }
            }
        })
    }
}
