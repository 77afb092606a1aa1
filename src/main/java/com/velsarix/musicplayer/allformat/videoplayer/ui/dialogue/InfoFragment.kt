/*
 * Inflates fragment_info and, once its view exists, puts one of two string resources into the
 * txtInfo text.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.dialogue

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.velsarix.musicplayer.allformat.videoplayer.R

/**
 * Shows the how-to-use text ("param1" = "use") or the terms ("term") over the settings screen.
 */
class InfoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // false leaves attaching to the container to the fragment manager, which adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any other value, a missing key or no arguments at all selects the terms text.
        val text = if (arguments?.getString("param1") == "use") R.string.info_use else R.string.info_terms
        view.findViewById<TextView>(R.id.txtInfo).setText(text)
    }
}
