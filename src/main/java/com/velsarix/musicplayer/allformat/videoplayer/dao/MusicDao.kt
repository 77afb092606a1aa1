/*
 * Room data-access interface for the musics table, whose implementation Room generates. Every call
 * runs synchronously on the caller's thread. Inserts and updates use REPLACE, so a row that
 * clashes on a constraint is overwritten instead of failing.
 */
package com.velsarix.musicplayer.allformat.videoplayer.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.velsarix.musicplayer.allformat.videoplayer.model.Music

@Dao
interface MusicDao {
    /**
     * Loads every row at once; without ORDER BY, the row order is not fixed.
     */
    @Query("SELECT * FROM musics")
    public fun getAll(): List<Music>

    /** returns
     * music with same title.
     */
    @Query("SELECT * FROM musics WHERE title = :title LIMIT 1")
    public fun findByTitle(title: String): Music?
    /**
     * insert list of musics.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public fun insertAll(vararg musics: Music)
    /**
     * update list of musics.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    public fun update(vararg musics: Music)
    /**
     * delete
     */
    @Delete
    public fun delete(music: Music)

    /**
     * Empties the whole table in one statement, without needing any entity.
     */
    @Query("DELETE FROM musics")
    public fun deleteAll()
}
