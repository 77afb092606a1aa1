/*
 * Views of the file manager fragment found inside the View they are called on, such as the
 * fragment's inflated root, at every read.
 */
package kotlinx.android.synthetic.main.fragment_file_manager.view

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velsarix.musicplayer.allformat.videoplayer.R

val View.dirListRv: RecyclerView get() = findViewById(R.id.dirListRv)
val View.progressBar7: ProgressBar get() = findViewById(R.id.progressBar7)
val View.txtNoFolder: TextView get() = findViewById(R.id.txtNoFolder)
