/*
 * Room entity for the videos table: metadata columns are nullable strings, and inserting with id 0
 * lets Room generate the key.
 */
package com.velsarix.musicplayer.allformat.videoplayer.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "videos")
data class Video(
    @PrimaryKey(autoGenerate = true)
    var id: Int,
    var title: String?,
    var videoDuration: String?,
    var videoUri: String?,
    var videoUrl: String?,
    var dateTaken: String?,
    var resolution: String?,
    var destination: String?,
    var size: String?
)
