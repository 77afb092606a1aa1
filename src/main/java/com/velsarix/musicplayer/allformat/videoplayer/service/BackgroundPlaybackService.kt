/*
 * Android service that, when started with an intent that carries a "VideoModel" extra, keeps that
 * serializable model, the "is_stream_url" flag and the "url" string in its fields. Any other
 * start, with no intent, no extras or no such key, leaves the fields as they were, and every
 * branch returns the superclass result.
 */
package com.velsarix.musicplayer.allformat.videoplayer.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.google.android.exoplayer2.SimpleExoPlayer
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel

class BackgroundPlaybackService : Service() {
    var model: VideoModel? = null
    lateinit var player: SimpleExoPlayer
    private var playbackPosition: Long = 0
    private var currentWindow: Int = 0
    private var playWhenReady = true
    var is_stream_url = false
    var url: String? = null
    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.extras != null) {
            // The three fields are overwritten only on this branch; a missing flag extra gives
            // false and a missing url extra gives null.
            if (intent.hasExtra("VideoModel")) {
                model = intent.getSerializableExtra("VideoModel") as VideoModel?
                is_stream_url = intent.getBooleanExtra("is_stream_url", false)
                url = intent.getStringExtra("url")
                return super.onStartCommand(intent, flags, startId)
            } else {
                return super.onStartCommand(intent, flags, startId)
            }
        } else {
            return super.onStartCommand(intent, flags, startId)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
