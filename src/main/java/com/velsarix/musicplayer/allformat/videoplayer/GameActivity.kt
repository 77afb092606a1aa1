/*
 * Spinner game screen that keeps a running point total in SharedPrefUtils. onCreate loads and
 * shows the stored total. A tap on the inner spinner asks GameUtils to spin the outer spinner with
 * the shared Random, turns the returned angle into points, adds them and saves the new total at
 * once. GameUtils is rebuilt in each onStart and cleaned up in onStop. As its View, this activity
 * gets onSpinnerStopped, shows the points won in a dialog and updates the total label once the
 * dialog is confirmed.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velsarix.musicplayer.allformat.videoplayer.utils.GameUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import kotlin.random.Random

class GameActivity : AppCompatActivity(), GameUtils.View {
    private var game: GameUtils? = null
    /**
     * Kotlin's default Random generator, passed into every spin.
     */
    private var randomNum: Random = Random
    private lateinit var sharedPrefs: SharedPrefUtils
    private var totalPoints:Int = 0
    /**
     * Points from the latest spin, kept for the dialog that appears when the spinner stops.
     */
    private var wonPoints:Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        sharedPrefs = SharedPrefUtils(this)


        totalPoints = sharedPrefs.getPoints()

        val points = findViewById<TextView>(R.id.txtPoints)
        points.text = " $totalPoints"

        val btnSpinner = findViewById<ImageView>(R.id.btnSpinnerInner)
        btnSpinner.setOnClickListener {
            game?.apply {
                var angle = spinnerTap(findViewById(R.id.btnSpinner),randomNum)
                wonPoints = getPointsByAngle(angle)
                totalPoints = totalPoints.plus(wonPoints)
                // The total is saved at tap time, before the spin finishes; the on-screen label
                // only changes when the dialog button is pressed.
                sharedPrefs.savePointsWon(totalPoints)
            }
        }
    }

    override fun onStart() {
        // A new GameUtils is built on every start, replacing the one cleaned up in the previous
        // onStop.
        game = GameUtils(this)
        game?.initSpinner(findViewById(R.id.btnSpinnerInner))
        super.onStart()
    }

    override fun onStop() {
        game?.cleanUp()
        super.onStop()
    }

    override fun onSpinnerStopped() {
        val builder = AlertDialog.Builder(this)
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        // The content view is passed only as a layout parent; attachToRoot false leaves the view
        // for the dialog to attach.
        val dialogView = LayoutInflater.from(applicationContext)
            .inflate(R.layout.chest_box_dialogue, viewGroup, false)
        builder.setView(dialogView)
        val mAlertDialog = builder.create()


        val apply = dialogView.findViewById<TextView>(R.id.applyTv)
        val image = dialogView.findViewById<ImageView>(R.id.imageView12)
        val middle = dialogView.findViewById<TextView>(R.id.middleView)

        // For example, a spin worth 50 points shows "Won 50 points".
        middle.text = "Won $wonPoints points"

        image.setImageResource(R.drawable.help_s)
        apply.setOnClickListener {
            mAlertDialog?.cancel()
            val points = findViewById<TextView>(R.id.txtPoints)
            points.text = " $totalPoints"

        }

        mAlertDialog?.show()
    }


}
