// Stands in for com.google.android.youtube.player.YouTubeIntents from the YouTube Android Player API,
// which no package registry serves. Only the members the app calls are here. The intent is a plain
// ACTION_VIEW of the video's YouTube watch address; it resolves only when an installed app (the
// YouTube app or a browser) takes that intent.
package com.google.android.youtube.player

import android.content.Context
import android.content.Intent
import android.net.Uri

object YouTubeIntents {

    private fun watchUri(videoId: String): Uri =
        Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoId))

    /** True when some installed activity takes the play-video intent. */
    @JvmStatic
    fun canResolvePlayVideoIntent(context: Context): Boolean =
        context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, watchUri("")), 0)
            .isNotEmpty()

    /** The play intent for videoId; the two options travel as extras for the app that opens it. */
    @JvmStatic
    fun createPlayVideoIntentWithOptions(
        context: Context,
        videoId: String,
        fullscreen: Boolean,
        finishOnEnd: Boolean
    ): Intent =
        Intent(Intent.ACTION_VIEW, watchUri(videoId))
            .putExtra("force_fullscreen", fullscreen)
            .putExtra("finish_on_ended", finishOnEnd)
}
