/*
 * Extension properties that give an Activity typed access to the views of the activity_main layout
 * by id. Each read calls findViewById again and keeps nothing, so a view read several times in a
 * row is searched for each time, and a read only finds the view while that layout is the
 * activity's content.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.ads.NativeAdLayout
import com.velsarix.musicplayer.allformat.videoplayer.R

val Activity.lytMain: ConstraintLayout get() = findViewById(R.id.lytMain)
val Activity.adLayout1234: ConstraintLayout get() = findViewById(R.id.adLayout1234)
val Activity.adLoadingIntro: ConstraintLayout get() = findViewById(R.id.adLoadingIntro)
val Activity.ad_frame: FrameLayout get() = findViewById(R.id.ad_frame)
val Activity.ad_frame_fb: NativeAdLayout get() = findViewById(R.id.ad_frame_fb)
val Activity.txtProgress: TextView get() = findViewById(R.id.txtProgress)
val Activity.progressBar6: ProgressBar get() = findViewById(R.id.progressBar6)
val Activity.btnStart: Button get() = findViewById(R.id.btnStart)
val Activity.policytxtMain: View get() = findViewById(R.id.policytxtMain)
val Activity.txtPolicy: TextView get() = findViewById(R.id.txtPolicy)
val Activity.txtTerms: TextView get() = findViewById(R.id.txtTerms)
