/*
 * A row of recent_table keyed by an id that the caller supplies; every other column, including the
 * recent flag, is nullable and is stored as NULL when missing.
 */
package com.velsarix.musicplayer.allformat.videoplayer.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recent_table")
data class Recent(
    @PrimaryKey
    var id : Int,
    var title: String?,
    var videoDuration: String?,
    var videoUri: String?,
    var videoUrl: String?,
    var dateTaken: String?,
    var resolution: String?,
    var destination: String?,
    var size: String?,
    var recent: Boolean?
)
