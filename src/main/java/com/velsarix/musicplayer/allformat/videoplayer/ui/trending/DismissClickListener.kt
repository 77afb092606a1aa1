/*
 * Stateless shared dialog click listener whose onClick ignores both the dialog and the button
 * index.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, i: Int) {}

}
