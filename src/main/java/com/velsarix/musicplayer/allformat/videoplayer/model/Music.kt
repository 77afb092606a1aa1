/*
 * A row of musiclist_table keyed by an id that the caller must supply because it is not generated;
 * favourite, lastPlayed, position and audioId are non-null columns, while the other text fields
 * may be null.
 */
package com.velsarix.musicplayer.allformat.videoplayer.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "musiclist_table")
data class Music(
    @PrimaryKey
    var id : Int,
    var audioId: Long,
    var title: String?,
    var duration: String?,
    var uri: String?,
    var url: String?,
    var artist: String?,
    var album: String?,
    var favourite: Boolean,
    var lastPlayed: String,
    var size: String?,
    var resourceUri: String?,
    var position: Int


)
