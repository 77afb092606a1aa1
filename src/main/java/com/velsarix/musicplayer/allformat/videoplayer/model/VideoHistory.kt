/*
 * Room entity for the video_history table; unlike Video, every text column is non-null, VideoId is
 * an optional Long, and id cannot be reassigned.
 */
package com.velsarix.musicplayer.allformat.videoplayer.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "video_history")
data class VideoHistory(
    @PrimaryKey(autoGenerate = true)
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
