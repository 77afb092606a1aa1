/*
 * Typed views of the info_dialog layout, two text buttons and three sections, each looked up by id
 * in the Dialog on every read with nothing stored.
 */
package kotlinx.android.synthetic.main.info_dialog

import android.app.Dialog
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velsarix.musicplayer.allformat.videoplayer.R

val Dialog.btnContinueNow: TextView get() = findViewById(R.id.btnContinueNow)
val Dialog.btnSkip: TextView get() = findViewById(R.id.btnSkip)
val Dialog.lytOne: ConstraintLayout get() = findViewById(R.id.lytOne)
val Dialog.lytTwo: ConstraintLayout get() = findViewById(R.id.lytTwo)
val Dialog.lytThree: ConstraintLayout get() = findViewById(R.id.lytThree)
