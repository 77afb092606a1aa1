/*
 * Room data-access interface for the movies table, whose implementation Room generates. Every call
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
import com.velsarix.musicplayer.allformat.videoplayer.model.Movie

@Dao
interface MovieDao {
    /**
     * Loads every row at once; without ORDER BY, the row order is not fixed.
     */
    @Query("SELECT * FROM movies")
    public fun getAll(): List<Movie>

    /** returns
     * movie with same title.
     */
    @Query("SELECT * FROM movies WHERE title = :title LIMIT 1")
    public fun findByTitle(title: String): Movie?

    /**
     * insert list of movies.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public fun insertAll(vararg movies: Movie)
    /**
     * update list of Movies.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    public fun update(vararg movies: Movie)
    /**
     * delete
     */
    @Delete
    public fun delete(movie: Movie)

    /**
     * Empties the whole table in one statement, without needing any entity.
     */
    @Query("DELETE FROM movies")
    public fun deleteAll()

}
