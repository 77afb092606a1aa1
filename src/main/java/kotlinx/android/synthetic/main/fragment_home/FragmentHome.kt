/*
 * Views of the home fragment found through the fragment's current view at every read. Because each
 * getter uses view!!, reading any of them before onCreateView returns a view or after the view is
 * destroyed throws a NullPointerException.
 */
package kotlinx.android.synthetic.main.fragment_home

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velsarix.musicplayer.allformat.videoplayer.R

val Fragment.rvVideos: RecyclerView get() = view!!.findViewById(R.id.rvVideos)
val Fragment.progressBar3: ProgressBar get() = view!!.findViewById(R.id.progressBar3)
val Fragment.lytNovideo: LinearLayout get() = view!!.findViewById(R.id.lytNovideo)
val Fragment.dirSelectedLyt: ConstraintLayout get() = view!!.findViewById(R.id.dirSelectedLyt)
val Fragment.txtFoldername: TextView get() = view!!.findViewById(R.id.txtFoldername)
val Fragment.txtVideoCount: TextView get() = view!!.findViewById(R.id.txtVideoCount)
