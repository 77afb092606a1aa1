/*
 * Responds to ExoPlayer events for a VideoPlayerActivity by reading and writing that activity's
 * fields and views directly. Errors are logged by category, and the user sees a long toast. State
 * changes show or hide the progress bar and the side panels. When playback ends, the finished item
 * is recorded. The video is then replayed, or, if another item follows the current one in lstVids,
 * an up-next card appears. After 4000 ms the next item becomes current, and the player is
 * released, reloaded and reinitialised.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.velsarix.musicplayer.allformat.videoplayer.utils.GlideApp

 class VideoPlayerActivityPlayerListener(private val activity: VideoPlayerActivity) : Player.EventListener {
    /**
     * Logs the error according to its type, then shows the same long toast whatever the type.
     */
    override fun onPlayerError(error: ExoPlaybackException){
        super.onPlayerError(error)

        // Only these four types are logged; any other type gets no log line, but the toast below
        // still shows.
        when (error.type) {
            ExoPlaybackException.TYPE_SOURCE -> Log.e(
                activity.TAG,
                "TYPE_SOURCE: " + error.sourceException.message
            )
            ExoPlaybackException.TYPE_RENDERER -> Log.e(
                activity.TAG,
                "TYPE_RENDERER: " + error.rendererException.message
            )
            ExoPlaybackException.TYPE_UNEXPECTED -> Log.e(
                activity.TAG,
                "TYPE_UNEXPECTED: " + error.unexpectedException.message
            )
            ExoPlaybackException.TYPE_REMOTE -> Log.e(
                activity.TAG,
                "TYPE_REMOTE: " + error.message
            )
        }
        val toast: Toast =
            Toast.makeText(
                activity.applicationContext,
                "The video file is either corrupted or can't be played. Please try another video.",
                Toast.LENGTH_LONG
            )
        toast.show()
    }

    /**
     * Only playbackState drives the views and the end-of-playback flow; playWhenReady is not read
     * here.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            // Buffering shows the spinner and idle hides it.
            Player.STATE_BUFFERING -> {
                activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
            Player.STATE_IDLE -> {
                activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            }
            // Once ready, the side panels appear, and both the spinner and any up-next card left
            // from an earlier ending are hidden.
            Player.STATE_READY -> {
                activity.findViewById<ConstraintLayout>(R.id.rightView).visibility = View.VISIBLE
                activity.findViewById<ConstraintLayout>(R.id.leftView).visibility = View.VISIBLE
                activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    activity.findViewById<ConstraintLayout>(R.id.lytUpNext).visibility = View.INVISIBLE

            }
            // The end of playback hides both side panels and records the finished model as
            // prevPlayed; if model is null, prevPlayed keeps its earlier value.
            Player.STATE_ENDED -> {
                activity.findViewById<ConstraintLayout>(R.id.rightView).visibility = View.GONE
                activity.findViewById<ConstraintLayout>(R.id.leftView).visibility = View.GONE
                activity.model?.let {
                    activity.prevPlayed = it
                }
                // Both counters are reset to 5 on every end of playback.
                activity.ntime = 5
                activity.pTime = 5
                // The contains check keeps each finished item in playedVideos at most once.
                if (!activity.playedVideos.contains(activity.prevPlayed)) {
                    activity.playedVideos.add(activity.prevPlayed)
                }

                // With repeatVideo set, replaying takes priority, and no up-next card is
                // scheduled.
                if (activity.repeatVideo) {
                    activity.replayVideo()
                } else {
                    // The next item is taken at the current item's position plus one, so position
                    // must match the index in lstVids; for example, position 2 gives lstVids[3].
                    // Auto-advance stops if no item is current or the current item is the last
                    // one.
                    var current = activity.lstVids.firstOrNull { it.isCurrent == true }
                    if (current != null && activity.lstVids.last() != current) {
                        val next = activity.lstVids[(current.position + 1).toInt()]

                        // The up-next card is shown only when the player position is above zero; a
                        // null player counts as 0.
                        if ((activity.player?.currentPosition ?: 0) > 0){
                            activity.findViewById<ConstraintLayout>(R.id.lytUpNext).visibility = View.VISIBLE
                        }
                        // The delayed task checks showNextVideo again when it runs, so clearing
                        // this flag within the 4000 ms stops the switch.
                        activity.showNextVideo = true
                        // The card shows a frame loaded from the next item's videoUri, together
                        // with its title.
                        GlideApp.with(activity.applicationContext).asBitmap().disallowHardwareConfig()
                            .load(next.videoUri)
                            .into(activity.findViewById<ImageView>(R.id.vidImg))
                        activity.findViewById<TextView>(R.id.vidName).text = next.videoTitle
                        // If autoPlayHandler is null, nothing is scheduled and playback stays on
                        // the ended item.
                        activity.autoPlayHandler?.postDelayed(Runnable {
                            if (activity.showNextVideo) {

                            // The current flag moves to the next item only inside the task, so
                            // during the wait lstVids still marks the old item as current.
                            current.isCurrent = false
                            next.isCurrent = true
                            activity.vidModel = next

                            // The switch happens only when the next item differs from the model
                            // that just played.
                            if (activity.model != activity.vidModel) {
                                activity.model = activity.vidModel
                                activity.url = activity.vidModel.videoUrl

                                activity.vidModel?.let { vidModel ->
                                    activity.model = activity.vidModel
                                    activity.url = activity.vidModel.videoUrl
                                    activity.model?.let { model ->
                                        activity.prevPlayed = activity.vidModel
                                        activity.setVideoTitle(model.videoTitle)
                                    }
                                }
                                /*
                                 * Function which will release, re-instate and
                                 * reinitialize the media player
                                 */
                                activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                                // Order matters: the old player is released before a new one is
                                // loaded, and only then is initVideos called with true and false.
                                activity.releasePlayer()
                                activity.loadPlayer()
                                activity.initVideos(true, false)
                            }
                        }
                        }, 4000)
                    }
                }
            }

        }
    }
}
