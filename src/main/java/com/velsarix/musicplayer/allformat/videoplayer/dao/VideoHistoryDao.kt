/*
 * Room data-access interface for the video_history table. Rows can be read either as a synchronous
 * snapshot or as LiveData that Room refreshes whenever the table changes. Inserts and updates use
 * REPLACE on constraint clashes.
 */
package com.velsarix.musicplayer.allformat.videoplayer.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.velsarix.musicplayer.allformat.videoplayer.model.VideoHistory

@Dao
interface VideoHistoryDao {
    /**
     * Room runs this query off the main thread and emits a new list after each change to the
     * table.
     */
    @Query("SELECT * FROM video_history")
    public fun getAllLive(): LiveData<List<VideoHistory>>
    /**
     * A one-time blocking read of the same rows, with no change tracking.
     */
    @Query("SELECT * FROM video_history")
    public fun getAll(): List<VideoHistory>
    /** returns
     * video with same title.
     */
    @Query("SELECT * FROM video_history WHERE title = :title LIMIT 1")
    public fun findByTitle(title: String): VideoHistory?
    /**
     * insert list of Videos.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public fun insertAll(vararg videos: VideoHistory)
    /**
     * update list of Videos.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    public fun update(vararg videos: VideoHistory)
    /**
     * delete
     */
    @Delete
    public fun delete(video: VideoHistory)

    @Query("DELETE FROM video_history")
    public fun deleteAll()

    /**
     * Removes every row with this title, whereas findByTitle returns at most one.
     */
    @Query("DELETE FROM video_history WHERE title=:title")
    public fun deleteByTitle(title: String)

}
