package com.velsarix.musicplayer.allformat.videoplayer.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.velsarix.musicplayer.allformat.videoplayer.model.Recent

/**
 * Room DAO for recent entries. Every method blocks, so call it off the main thread.
 */
@Dao
interface RecentDao{
    /** returns
     * all recent entries from database.
     */
    @Query("SELECT * FROM recent")
    public fun getAll(): List<Recent>

    /** returns
     * recent entry with same title.
     */
    @Query("SELECT * FROM recent WHERE title = :title LIMIT 1")
    public fun findByTitle(title: String): Recent?

    /**
     * insert list of recents.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public fun insertAll(vararg recent: Recent)
    /**
     * update list of recents.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    public fun updateRecent(vararg recent: Recent)
    /**
     * delete
     */
    @Delete
    public fun delete(recent: Recent)

    @Query("DELETE FROM recent")
    public fun deleteAll()
}
