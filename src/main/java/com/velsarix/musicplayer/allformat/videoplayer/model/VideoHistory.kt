package com.velsarix.musicplayer.allformat.videoplayer.model

/**
 * Only VideoId may be null; every other field must be supplied non-null.
 */
data class VideoHistory(
    val id: Int,
    var VideoId: Long?,
    var title: String,
    var videoDuration: String,
    var videoUri: String,
    var videoUrl: String,
    var dateTaken: String,
    var resolution: String,
    var destination: String,
    var size: String
)
