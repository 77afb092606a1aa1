/*
 * Lists directory entries in a RecyclerView with a title and a song count, and passes a tapped
 * entry to onItemClick. The constructor flag is_folder picks one layout for every row:
 * item_music_dir or item_music_album_artist. Both layouts must supply the two text views the
 * holder looks up.
 */
package com.velsarix.musicplayer.allformat.videoplayer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.model.DirModel

class MusicDirAdapter(private val mDir: List<DirModel>, private val is_folder: Boolean) :
    RecyclerView.Adapter<MusicDirAdapter.ViewHolder>() {
    lateinit var context: Context
    var onItemClick: ((DirModel) -> Unit)? = null

    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val txtDirTitle = itemView.findViewById<TextView>(R.id.txtDirTitle)
        val txtNumVideos = itemView.findViewById<TextView>(R.id.txtNumVideos)


        init {
            itemView.setOnClickListener {
                // Uses the position at tap time; while onItemClick is null, taps do nothing.
                onItemClick?.let { it(mDir[adapterPosition]) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)
        if (is_folder) {
            val view = inflater.inflate(R.layout.item_music_dir, parent, false)
            return ViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_music_album_artist, parent, false)
            return ViewHolder(view)

        }

    }

    override fun getItemCount(): Int {
        return mDir.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dir = mDir[position]
        val txtDirTitle = holder.txtDirTitle
        val txtNumVideos = holder.txtNumVideos
        // dirTitle must not be null, because the !! throws otherwise. capitalize upper-cases only
        // the first letter, so "rock music" shows as "Rock music".
        txtDirTitle.text = dir.dirTitle!!.capitalize()
        // numVideos is shown as the song count, so 12 appears as "12 Songs".
        txtNumVideos.text = dir.numVideos.toString() + " Songs"
    }
}
