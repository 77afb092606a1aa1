package com.velsarix.musicplayer.allformat.videoplayer.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.velsarix.musicplayer.allformat.videoplayer.dao.MovieDao
import com.velsarix.musicplayer.allformat.videoplayer.dao.MusicDao
import com.velsarix.musicplayer.allformat.videoplayer.dao.RecentDao
import com.velsarix.musicplayer.allformat.videoplayer.dao.VideoDao
import com.velsarix.musicplayer.allformat.videoplayer.dao.VideoHistoryDao
import com.velsarix.musicplayer.allformat.videoplayer.model.Movie
import com.velsarix.musicplayer.allformat.videoplayer.model.Music
import com.velsarix.musicplayer.allformat.videoplayer.model.Recent
import com.velsarix.musicplayer.allformat.videoplayer.model.Video
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoHistory

/**
 * These five tables are created. The builder registers no migration: a file at version 1 or 2 is
 * rebuilt empty at this version; raising version again requires a matching migration.
 */
@Database(
   entities = [Recent::class,Movie::class,Music::class,VideoHistory::class,Video::class],
    version = 3,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun recentdao(): RecentDao
    abstract fun musicdao(): MusicDao


    abstract fun moviedao(): MovieDao

    abstract fun videoHistorydao(): VideoHistoryDao
    abstract fun videodao(): VideoDao

    companion object {
        /**
         * Volatile makes the instance written under the lock visible to threads that read it
         * outside the lock.
         */
        @Volatile
        private var instance: AppDatabase? = null
        private val LOCK = Any()

        // Double-checked locking so only one database instance is ever built
        operator fun invoke(context: Context) = instance
            ?: synchronized(LOCK) {
                // Checked again because another thread may have built it while this one waited.
                instance ?: buildDatabase(context).also {
                    instance = it
                }
            }

        /**
         * Renaming the file opens a new, empty database.
         */
        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "tube7.db"
            )
                // The version 1 and 2 tables are not known, so they are dropped and made anew.
                .fallbackToDestructiveMigrationFrom(1, 2)
                .build()
    }
}
