/*
 * A Room row in movie_table, where an id left at 0 lets Room assign the key on insert.
 */
package com.velsarix.musicplayer.allformat.videoplayer.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "movie_table")
data class Movie(
    @PrimaryKey(autoGenerate = true)
    var id : Int = 0,
    var videoid: String,
    var title : String


)
