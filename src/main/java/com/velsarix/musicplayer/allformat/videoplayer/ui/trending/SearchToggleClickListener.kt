/*
 * Opens the fragment's search panel when clicked: makes lytSearchContent visible at once and posts
 * a task to the editTextSearchMovie field's queue that focuses the field and asks the input method
 * to show the keyboard. Posting defers the focus and keyboard request to a later pass of the UI
 * loop, after this click has finished making the panel visible.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velsarix.musicplayer.allformat.videoplayer.R

class SearchToggleClickListener(private val fragment: TrendingFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.requireView()
            .findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie)
            .post(
                object : Runnable {
                    // requireView is called again here and throws if the fragment's view is gone
                    // by the time the task runs.
                    override fun run() {
                        fragment.requireView()
                            .findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie)
                            .requestFocus()
                        // The input method manager is taken from the activity, so the fragment
                        // must still be attached when the task runs.
                        val imm =
                            fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // SHOW_IMPLICIT makes this a non-forced request that the input method may
                        // decline.
                        imm.showSoftInput(
                            fragment.requireView()
                                .findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie),
                            InputMethodManager.SHOW_IMPLICIT
                        )
                    }
                })
        val lytSearchContent = fragment.requireView()
            .findViewById<ConstraintLayout>(R.id.lytSearchContent)
        lytSearchContent!!.visibility = View.VISIBLE
    }
}
