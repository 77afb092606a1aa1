/*
 * Binds video cards with a thumbnail, title, resolution, size and destination, and opens
 * YoutubePlayerActivity when a card is tapped. The intent carries the tapped VideoModel, the
 * adapter-wide is_stream_url flag and the pVideos list. When is_stream_url is set, the size slot
 * shows the date taken instead. Launches for unpurchased, online users go through the interstitial
 * helper chosen by a stored ad type; otherwise the player starts directly. The context captured in
 * onCreateViewHolder serves binding and click handling.
 */
package com.velsarix.musicplayer.allformat.videoplayer.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.YoutubePlayerActivity
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.GlideApp
import com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

class MoviesAdapter(
    private var mVideos: List<VideoModel>,
    var is_stream_url: Boolean,
    var pVideos: ArrayList<VideoModel>?
) :
    RecyclerView.Adapter<MoviesAdapter.ViewHolder>() {
    /**
     * Set in onCreateViewHolder, so it must not be used before a holder has been created.
     */
    lateinit var context: Context

    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val videoImageView: ImageView = itemView.findViewById(R.id.videoImageView)
        val txtFileName: TextView = itemView.findViewById(R.id.txtFileName)
        val txtResolution: TextView = itemView.findViewById(R.id.txtResolution)
        val txtSize: TextView = itemView.findViewById(R.id.txtSize)
        val txtDestination: TextView = itemView.findViewById(R.id.txtDestination)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(
            R.layout.recom_movie_item,
            parent, false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mVideos.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val video = mVideos[position]
        val videoImageView = viewHolder.videoImageView
        val txtDestination = viewHolder.txtDestination
        val txtFileName = viewHolder.txtFileName
        val txtResolution = viewHolder.txtResolution
        val txtSize = viewHolder.txtSize
        // All four text fields are written on every bind, so a recycled card never keeps an
        // earlier video's text.
        txtDestination.text = video.destination
        txtResolution.text = video.resolution
        txtSize.text = video.size
        txtFileName.text = video.videoTitle
        // This overwrites the size written just above, so for stream lists txtSize shows
        // dateTaken. For example, a stream item shows its date, and the size is never displayed.
        if (is_stream_url) {
            txtSize.text = video.dateTaken
        }

        // Uses the same no_thumb placeholder and error image, centre-crop and 20-pixel corners as
        // the other adapters, but without a thumbnail pass.
        GlideApp.with(context).asBitmap()
            .load(video.videoUri)
            .placeholder(R.drawable.no_thumb)
            .disallowHardwareConfig()
            .error(R.drawable.no_thumb)
            .transform(CenterCrop(), RoundedCorners(20))
            .into(videoImageView)
        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val utils = SharedPrefUtils(context)
                val intent = Intent(context, YoutubePlayerActivity::class.java)
                intent.putExtra("VideoModel", video)
                intent.putExtra("is_stream_url", is_stream_url)
                // The whole pVideos list is attached to every tap, whichever card was chosen.
                intent.putExtra("videos", pVideos)

                // The ad path runs only when no purchase is recorded and the device is online;
                // otherwise the intent starts immediately.
                if (!utils.isPurchasedProduct() && Util().isOnline(context)) {
                    val ad = InterstitialAd()
                    // Types 1 and 2 set a priority before showing, and 3 and 4 show without one.
                    // Any other value starts YoutubePlayerActivity with no ad.
                    when (utils.getAdTypeIntrs(27)) {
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
