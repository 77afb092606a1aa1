/*
 * Shows music tracks and ad slots in one RecyclerView and picks each row's layout from the item's
 * isAd flag. Music rows get a title, an artist and a running track number. A popup on the title
 * lets the user delete the file through Util and drop that row from the list. Callers replace the
 * data with clear or notifyNewItem, and report native ad results through the onAdLoaded overloads
 * and onAdFailed.
 */
package com.velsarix.musicplayer.allformat.videoplayer.adapter

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

/**
 * mAudios is replaced with a new list by clear, notifyNewItem and deletion rather than edited in
 * place, and each replacement is followed by a notify call so rows match the data.
 */
class MusicAdapter(private var mAudios: List<MusicModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder. The popup, dialog and toast built in
     * onBindViewHolder use it, so it is valid only once a holder has been created.
     */
    lateinit var context: Context
    /**
     * Receives the tapped music item; while it is null, taps on a row do nothing.
     */
    var onItemClick: ((MusicModel) -> Unit)? = null
    /**
     * These ad fields and flags keep what the onAdLoaded overloads and onAdFailed report;
     * onBindViewHolder here leaves ad rows untouched whatever they hold.
     */
    var currentNativeAd: UnifiedNativeAd? = null
    var nativeAd: com.facebook.ads.NativeAd? = null
    var isFbAd = false
    var isAdMob = false
    var isAdFailed = false
    override fun getItemViewType(position: Int): Int {
        // Type 1 marks ad rows and type 2 marks music rows. onCreateViewHolder and
        // onBindViewHolder branch on the same numbers, so all three must change together.
        return if (mAudios[position].isAd) 1 else 2
    }

    fun clear() {
        // The old size is read before the list is replaced, so the removal notice covers every row
        // that was shown; for example, 5 items gives a removal of rows 0 to 4.
        val size = mAudios.size
        mAudios = ArrayList()
        notifyItemRangeRemoved(0, size)
    }

    fun notifyNewItem(audioList: ArrayList<MusicModel>) {
        // The caller's list becomes the adapter's data, and a full refresh redraws every row and
        // its track number.
        mAudios = audioList
        notifyDataSetChanged()
    }


    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val txtFileName = itemView.findViewById<TextView>(R.id.txtFileName)
        val txtArtist = itemView.findViewById<TextView>(R.id.txtArtist)
        val txtAudioCount = itemView.findViewById<TextView>(R.id.txtAudioCount)

        init {
            itemView.setOnClickListener {
                // Reads the holder's position at tap time, so it matches the row now shown even
                // after inserts or removals.
                onItemClick?.let { it(mAudios[adapterPosition]) }
            }
        }
    }

    /**
     * Holds the ad frame and loading view of an ad row; this adapter does not fill them.
     */
    inner class ViewHolderAdMob(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val adFrame = itemView.findViewById<NativeAdLayout>(R.id.adFrame)
        val adLoading = itemView.findViewById<ConstraintLayout>(R.id.adLoading)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)
        // Ad items and music items use different layouts
        val view = if (viewType == 1) {
            inflater.inflate(
                R.layout.ad_layout_video, parent, false
            )
        } else {
            inflater.inflate(R.layout.item_music, parent, false)
        }
        return if (viewType == 1) {
            ViewHolderAdMob(
                view
            )
        } else {
            ViewHolder(view)
        }
    }

    /**
     * Overload for a Google native ad: sets isAdMob and keeps the ad.
     */
    fun onAdLoaded(currentNativeAd: UnifiedNativeAd) {
        isAdMob = true
        this.currentNativeAd = currentNativeAd
    }

    /**
     * Overload for an Audience Network native ad: sets isFbAd and keeps the ad.
     */
    fun onAdLoaded(currentNativeAd: NativeAd) {
        isFbAd = true
        this.nativeAd = currentNativeAd
    }

    fun onAdFailed() {
        isAdFailed = true
    }

    override fun getItemCount(): Int {
        return mAudios.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            1 -> {
                // Ad rows are left as inflated
            }

            else -> {
                // Bind track info; tapping the title opens the delete menu. Ad rows take no number.
                val track = mAudios.take(position + 1).count { !it.isAd }
                val song = mAudios[position]
                // Only type-2 rows reach this branch, and onCreateViewHolder always builds those
                // as ViewHolder, so the cast holds.
                val mViewHolder = holder as ViewHolder
                val txtFileName = mViewHolder.txtFileName
                val txtArtist = mViewHolder.txtArtist
                val txtAudioCount = mViewHolder.txtAudioCount

                txtFileName.text = song.title
                txtArtist.text = song.artist
                // track counts the non-ad items up to and including this position. For [song, ad,
                // song], the row at position 2 takes three items, counts two songs and shows "2".
                txtAudioCount.text = track.toString()

                // A new listener is set on every bind, so it always captures the song now bound to
                // this row.
                txtFileName.setOnClickListener {
                    val popupMenu = android.widget.PopupMenu(
                        ContextThemeWrapper(
                            context,
                            R.style.MenuPopup
                        ), txtFileName, Gravity.END
                    )
                    popupMenu.inflate(R.menu.video_drop_menu)
                    val popShare = popupMenu.menu.findItem(R.id.share)
                    // The shared menu also holds a share item, which this list hides.
                    popShare.isVisible = false

                    popupMenu.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.delete -> {
                                // The button labelled YES is set as the negative button and runs
                                // the deletion, while the NO button only closes the dialog.
                                MaterialAlertDialogBuilder(
                                    context,
                                    R.style.MaterialAlertDialogStyle
                                )
                                    .setMessage("Are you sure you want to delete music?")
                                    .setPositiveButton("NO") { dialog, which ->
                                    }
                                    .setNegativeButton("YES") { dialog, which ->
                                        try {
                                            // The title is used as the display name to find the
                                            // file. A null title deletes nothing; a deleted song's
                                            // row leaves the list, and an error is told the user.
                                            val deleted = song.title?.let { title ->
                                                Util().deleteFileUsingDisplayNameMusic(
                                                    context, title
                                                )
                                            } ?: 0
                                            if (deleted > 0) {
                                                // Removes the song by identity, so only this exact
                                                // object leaves the list even if another item is
                                                // equal. The full refresh then renumbers the tracks
                                                // that remain.
                                                mAudios = mAudios.filter { it !== song }
                                                notifyDataSetChanged()
                                            }
                                        } catch (e: Exception) {
                                            Toast.makeText(context, "Could not delete the song", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                    .show()
                                popupMenu
                                    .dismiss()
                                // Returning true marks the delete click as handled; every other
                                // item returns false.
                                true
                            }

                            else -> false
                        }
                    }
                    popupMenu
                        .show()
                }

            }
        }
    }
}
