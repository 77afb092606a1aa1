/*
 * Room data-access interface for the videos table, whose implementation Room generates. Rows can
 * be found by id or by title, and every call runs synchronously. Inserts and updates use REPLACE,
 * so a row that clashes on a constraint is overwritten instead of failing.
 */
package com.velsarix.musicplayer.allformat.videoplayer.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.velsarix.musicplayer.allformat.videoplayer.model.Video

@Dao
interface VideoDao {
    @Query("SELECT * FROM videos")
    public fun getAll(): List<Video>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM videos WHERE id = :id LIMIT 1")
    public fun findById(id: Int): Video?

    @Query("SELECT * FROM videos WHERE title = :title LIMIT 1")
    public fun findByTitle(title: String): Video?
    /**
     * insert list of Videos.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public fun insertAll(vararg videos: Video)
    /**
     * update list of Videos.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    public fun update(vararg videos: Video)
    /**
     * delete
     */
    @Delete
    public fun delete(video: Video)

    /**
     * Empties the whole table in one statement.
     */
    @Query("DELETE FROM videos")
    public fun deleteAll()

}
