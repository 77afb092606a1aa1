/*
 * Switches the audio screen into search mode. It hides the heading, playlist, list, album/artist
 * and player layouts and shows the search layout. It then focuses the search field and asks for
 * the soft keyboard. requireView throws IllegalStateException when the fragment has no view.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.Audio

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.velsarix.musicplayer.allformat.videoplayer.R

class SearchOpenClickListener(private val fragment: AudioFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The focus and keyboard request are posted to the field, so they run after this handler
        // returns and the visibility changes below have been applied. SHOW_IMPLICIT is only a
        // request, and the system may decline to show the keyboard.
        fragment.requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic).post {
            fragment.requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic).requestFocus()
            val imm =
                fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(fragment.requireView().findViewById(R.id.editTextSearchMusic), InputMethodManager.SHOW_IMPLICIT)
        }
        // All of these are GONE rather than INVISIBLE, so they take no space and lytSearch can
        // fill the layout.
        fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutHeading2).visibility=View.GONE
        fragment.requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility=View.GONE
        fragment.requireView().findViewById<ConstraintLayout>(R.id.constraintLayout3).visibility=View.GONE
        fragment.requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility=View.GONE
        fragment.requireView().findViewById<ConstraintLayout>(R.id.lytAlbumArtist).visibility=View.GONE
        fragment.requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility=View.GONE
        fragment.requireView().findViewById<ConstraintLayout>(R.id.lytSearch).visibility=View.VISIBLE
    }
}
