package com.velsarix.musicplayer.allformat.videoplayer.model

import java.io.Serializable

/**
 * One video (or, on the movies tab, one TMDB movie) as the lists, the player and the
 * notifications pass it around; Serializable so it travels in Intents.
 */
class VideoModel : Serializable {
    var id: Int = 0
    var videoId: Long? = null
    var videoTitle: String? = null
    var videoDuration: String? = null
    var videoUri: String? = null
    var videoUrl: String? = null
    var dateTaken: String? = null
    var resolution: String? = null
    var destination: String? = null
    var size: String? = null
    var recent: Boolean? = null
    var position: Int = 0
    var isCurrent: Boolean? = null
    var isAd: Boolean = false
    var isAdLoading: Boolean = false
    var adHeaderPosition: Int = 0
}
