/*
 * Checks the Room database through the same AppDatabase(context) call the app uses. The first test
 * writes one row through each of three DAOs and reads it back, then checks that an insert reusing
 * a row's id replaces it and that deleting by title removes the history row. The second test
 * leaves a database file at user version 2 and clears AppDatabase's cached instance by reflection.
 * It then checks that the next open works and gives an empty music table. All DAO calls run inside
 * runBlocking on Dispatchers.IO.
 */
package com.velsarix.musicplayer.allformat.videoplayer.db

import android.database.sqlite.SQLiteDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Music
import com.velsarix.musicplayer.allformat.videoplayer.model.Recent
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Opens the database the way the app does (AppDatabase(context)) and round-trips a favourite song,
 * a recent video and a history entry. Room refuses the main thread, so the calls run on IO.
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    @Test
    fun favouriteRecentAndHistoryRoundTrip() {
        // The database is built from the test's application, so both tests go through the same
        // file name.
        val db = AppDatabase(RuntimeEnvironment.getApplication())
        runBlocking(Dispatchers.IO) {
            val url = "content://media/external/audio/media/7"
            db.musicdao().insertAll(
                Music(0, 7L, "Song", "03:00", "art", url, "Music", "Music", true, "01-Jan-2026", "3 MB", "", 4)
            )
            // findByTitle returns null when nothing matches; !! turns a missing row into a failure
            // here.
            val song = db.musicdao().findByTitle("Song")!!
            assertTrue(song.favourite)
            assertEquals(7L, song.audioId)
            assertEquals(url, song.url)
            assertEquals(4, song.position)
            // Inserting the same id again replaces the row, as @Insert(REPLACE) says.
            db.musicdao().insertAll(song.copy(favourite = false))
            assertEquals(false, db.musicdao().findByTitle("Song")!!.favourite)

            db.recentdao().insertAll(
                Recent(0, "Clip", "00:10", "uri", "content://media/external/video/media/3", "05 Mar", "1280x720", "Movies", "1 MB", true)
            )
            // single fails if there is no Clip row or more than one.
            val recent = db.recentdao().getAll().single { it.title == "Clip" }
            assertEquals("Clip", recent.title)
            assertEquals(true, recent.recent)

            db.videoHistorydao().insertAll(
                VideoHistory(0, 3L, "Clip", "00:10", "uri", "content://media/external/video/media/3", "05 Mar", "1280x720", "Movies", "1 MB")
            )
            val history = db.videoHistorydao().findByTitle("Clip")!!
            // VideoId keeps the 3L that was inserted as the second constructor value.
            assertEquals(3L, history.VideoId)
            assertEquals("Movies", history.destination)

            // As DeleteFromVideoHistory does.
            db.videoHistorydao().deleteByTitle("Clip")
            assertNull(db.videoHistorydao().findByTitle("Clip"))
            assertTrue(db.videoHistorydao().getAll().none { it.title == "Clip" })
        }
    }

    @Test
    fun opensFileLeftAtOlderVersion() {
        val app = RuntimeEnvironment.getApplication()
        // getDatabasePath does not create the folder, so it is made before SQLite opens the file.
        val file = app.getDatabasePath("tube7.db").apply { parentFile!!.mkdirs() }
        // version sets SQLite's user_version, leaving the file marked 2 with none of the app's
        // tables.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { it.version = 2 }
        // The static instance field is cleared, so AppDatabase(app) opens the file again instead
        // of returning a database built earlier.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Opening the file and reading music has to work and find no rows.
        runBlocking(Dispatchers.IO) { assertEquals(0, AppDatabase(app).musicdao().getAll().size) }
    }
}
