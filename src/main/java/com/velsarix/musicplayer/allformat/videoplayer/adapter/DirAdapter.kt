/*
 * Lists video folders in a RecyclerView, each row showing the folder name and how many videos it
 * holds. Tapping a row opens HomeActivity with the folder path in the "dir" extra. For users
 * without a purchase who are online, the launch goes to an interstitial-ad helper chosen by a
 * stored ad type; otherwise the activity starts directly. The context captured in
 * onCreateViewHolder is shared by binding and by the click handler.
 */
package com.velsarix.musicplayer.allformat.videoplayer.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velsarix.musicplayer.allformat.videoplayer.HomeActivity
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.model.DirModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

class DirAdapter(private val mDir: List<DirModel>) :
    RecyclerView.Adapter<DirAdapter.ViewHolder>() {
    /**
     * This is assigned from the parent in every onCreateViewHolder, so it must not be read before
     * the first holder exists.
     */
    lateinit var context: Context

    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val txtDirTitle: TextView = itemView.findViewById(R.id.txtDirTitle)
        val txtNumVideos: TextView = itemView.findViewById(R.id.txtNumVideos)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.item_dir, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDir.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dir = mDir[position]
        val txtDirTitle = holder.txtDirTitle
        val txtNumVideos = holder.txtNumVideos
        // dirTitle must be non-null or this throws. capitalize upper-cases only the first
        // character, so "camera" becomes "Camera".
        txtDirTitle.text = dir.dirTitle!!.capitalize()
        // The count is joined to a fixed label, so 3 gives "3 Videos".
        txtNumVideos.text = dir.numVideos.toString() + " Videos"
        // A new listener is set on every bind, so a recycled row always opens the folder it
        // currently shows.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val utils = SharedPrefUtils(context)
                val intent = Intent(context, HomeActivity::class.java)
                intent.putExtra("dir", dir.dirPath)
                // The ad path is tried only when no product is purchased and the device is online.
                // In every other case the intent starts at once.
                if (!utils.isPurchasedProduct() && Util().isOnline(context)) {
                    val ad = InterstitialAd()
                    // Types 1 and 2 set a priority on the helper before showing, and 3 and 4 show
                    // without setting one. Any other value skips the ad and starts HomeActivity
                    // directly.
                    when (utils.getAdTypeIntrs(15)) {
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
