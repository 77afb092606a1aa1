/*
 * Builds rows for a list widget, each showing a video's title and a rounded thumbnail that Glide
 * loads from the video's URI. Rows are inflated once and then reused. Both getView and getCount
 * read the adapter's own cloned list, not the copy handed to the ArrayAdapter base class.
 */
package com.velsarix.musicplayer.allformat.videoplayer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.GlideApp

class CustomArrayAdapter(
    private val mcontext: Context,
    private val resource: Int,
    private val videos: ArrayList<VideoModel>,
) : ArrayAdapter<VideoModel>(mcontext, resource, videos.toList()) {

    /**
     * This is a shallow copy of the constructor list, so later adds or removals on videos do not
     * appear here. getView indexes this copy, so every position must be below its size.
     */
    private val videosAll: ArrayList<VideoModel> = videos.clone() as ArrayList<VideoModel>

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val context: Context = parent.context

        val inflater = LayoutInflater.from(context)
        var view: View? = convertView
        // A recycled row is reused as it is; only a null convertView leads to inflating
        // item_search.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_search, parent, false)
        }

        val txtFileName = view?.findViewById<TextView>(R.id.txtFileName)
        val videoImageView = view?.findViewById<ImageView>(R.id.videoImageView)

        // The row is read from videosAll, the same list that getCount sizes, so positions and
        // count stay in step.
        val video: VideoModel = videosAll[position]

        txtFileName?.text = video.videoTitle ?: ""

        if (videoImageView != null) {
            // Placeholder and error both use no_thumb, so a reused row shows that image while
            // loading or after a failed load. Each image is centre-cropped first, then given
            // 20-pixel rounded corners.
            GlideApp.with(context).asBitmap()
                .load(video.videoUri)
                .disallowHardwareConfig()
                .placeholder(R.drawable.no_thumb)
                .error(R.drawable.no_thumb)
                .transform(CenterCrop(), RoundedCorners(20))
                .into(videoImageView)
        }

        // The row is filled here; ArrayAdapter's own getView needs a TextView as the row root.
        return view!!
    }

    override fun getCount(): Int {
        return videosAll.size
    }
}
