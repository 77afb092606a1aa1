/*
 * An activity whose only behaviour is menu creation: it defers to the superclass and always
 * returns true, so the options menu is shown.
 */
package com.velsarix.musicplayer.allformat.videoplayer.cast

import android.view.Menu

import androidx.appcompat.app.AppCompatActivity

class ExpandedControlsActivity : AppCompatActivity() {
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }
}
