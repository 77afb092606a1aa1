/*
 * Handles the result of a PermissionX request for the video player. When every permission is
 * granted, it loads the player and the video list, unless a player already exists and is playing.
 * When any permission is denied, it shows a dialog whose only button restarts the app at
 * MainActivity in a fresh task.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.permissionx.guolindev.callback.RequestCallback

internal class PermissionResultCallback(
    private val activity: VideoPlayerActivity
) : RequestCallback {
    override fun onResult(
        allGranted: Boolean,
        grantedList: List<String?>,
        deniedList: List<String?>
    ) {
        if (allGranted) {
            if (activity.currentPlayer != null) {
                // A player that is already playing is left alone, so the grant does not reload it.
                if (!activity.currentPlayer?.isPlaying!!) {
                    activity.loadPlayer()
                    activity.initVideos(true, true)
                }
            } else {
                activity.loadPlayer()
                activity.initVideos(true, true)
            }
        } else {
            val builder = AlertDialog.Builder(
                activity
            )
            val viewGroup =
                activity.findViewById<View>(android.R.id.content) as ViewGroup
            // Inflating against the content root with attachToRoot false lets layout params
            // resolve without adding the view to the activity.
            val itemView = LayoutInflater.from(
                activity.applicationContext
            ).inflate(R.layout.custom_dialogue_view, viewGroup, false)
            builder.setView(itemView)
            val dialog = builder.create()
            dialog?.show()

            val applyButton = itemView.findViewById<TextView>(R.id.applyTv)
            val cancelButton = itemView.findViewById<TextView>(R.id.applyTvCancel)
            itemView.findViewById<ImageView>(R.id.imageView12)
                .setImageResource(R.drawable.help_s)

            applyButton.setOnClickListener {
                dialog?.cancel()
                val intent = Intent(
                    activity,
                    MainActivity::class.java
                )
                // CLEAR_TASK together with NEW_TASK drops the existing activity stack, so Back
                // cannot return to the player. finish closes this activity as well.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                )
                activity.startActivity(intent)
                activity.finish()
            }

            // Hiding the cancel button leaves apply as the dialog's only button.
            cancelButton.visibility = View.GONE
        }

    }

}
