/*
 * Loads the device's music from the Android MediaStore and hands the results to a View as
 * MusicModel and DirModel lists. Each load method starts a coroutine on Dispatchers.IO under one
 * shared Job, queries the content resolver, and switches to Dispatchers.Main to call the matching
 * View callback. getMusic reads rows through getAudioFiles, which applies the filter arguments and
 * builds each entry with getRowsByColumns. Titles are loaded through a separate Executor instead
 * of a coroutine. The favourite and last-played methods read and write the app database
 * synchronously on the calling thread. cleanup cancels the Job and drops the view, ending all
 * pending loads.
 */
package com.velsarix.musicplayer.allformat.videoplayer.presenter

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.DirModel
import com.velsarix.musicplayer.allformat.videoplayer.model.Music
import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.DirectedExecutor
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executor

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every query dereferences context with !!, so context must be non-null before any load or
 * database method runs, or the call throws.
 */
class AudioPresenter(var view: View?, var context: Context?) : CoroutineScope {

    /**
     * Runs only the title query started by getMusicTitles; every other load goes through the
     * coroutine scope instead.
     */
    private val executor: Executor = DirectedExecutor()

    // Not filled by getMusic, which hands each call's own list to the view
    var audios: ArrayList<MusicModel> = ArrayList()
    // View interface for returning audio results
    interface View {
        // count carries the total number of music rows only when getMusic runs with updateCount
        // true; otherwise it stays null.
        fun onAudiosLoaded(audios: ArrayList<MusicModel>, count: Int? = null)
        fun onFoldersLoaded(dirlist: ArrayList<DirModel>)
        fun onArtistsLoaded(dirlist: ArrayList<DirModel>, isartist: Boolean)
        fun onAudiosLoadedByPage(audios: ArrayList<MusicModel>)
        fun onAudioLoaded(music: MusicModel?)
        fun onAudioTitleLoaded(titles: ArrayList<String>)


    }

    /**
     * Parent of every coroutine started with launch in this class, so cancelling it in cleanup
     * stops them all.
     */
    private val job = Job()


    /**
     * Plain launch calls therefore run their queries on Dispatchers.IO; each one moves to Main
     * with withContext only to call the View.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO


    /**
     * Returns the row count of the same IS_MUSIC query, sorted newest first, that getMusic runs
     * for page 0, or 0 when the query fails.
     */
    internal fun getMusicCount(
        dirname: String?,
        album: String?,
        artist: String?,
        search_text: String?,
        pageNum: Int = 0
    ): Int {
        var cursor: Cursor? = null
        var musicCount = 0
        try {
            val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0"
            val queryUri: Uri
            val projection: Array<String>?
            val selectionArgs: Array<String>?
            val sortOrder: String?


            queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            projection = null
            sortOrder = "date_added DESC"
            selectionArgs = null

            cursor = context!!.contentResolver.query(
                queryUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )
            // A null cursor throws here; the catch below turns that into a count of 0.
            musicCount = cursor!!.count
            cursor!!.close()
        } catch (e: Exception) {
            Log.e("AudioFragment", "Exception: getMusic(), " + e.message)
        } finally {
            cursor?.close()
        }
        return musicCount
    }

    /**
     * Loads one page of music, filtered by at most one of dirname, album, artist or search_text,
     * and reports it through onAudiosLoaded for page 0 or onAudiosLoadedByPage for later pages.
     */
    fun getMusic(
        dirname: String?,
        album: String?,
        artist: String?,
        search_text: String?,
        pageNum: Int = 0,
        updateCount: Boolean = true
    ) {

        launch {
            var musicCount = 0
            if (updateCount) {
                // The count query runs first, inside the same IO coroutine, so the total is known
                // before the page is read.
                musicCount = getMusicCount(dirname, album, artist, search_text, pageNum)
            }
            // Pages are 30 rows each, so for example pageNum 2 gives offset 60 and pageNum 1 gives
            // offset 30.
            val offset = when {
                pageNum > 0 -> pageNum * 30
                else -> 0
            }

            // A fresh local list for each call, so calls running at once never mix rows; the view
            // gets this same list instance.
            val audios = ArrayList<MusicModel>()

            var cursor: Cursor? = null

            try {
                val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0"
                val queryUri: Uri
                val projection: Array<String>?
                val selectionArgs: Array<String>?
                val sortOrder: String?

                queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                projection = null
                sortOrder = "date_added DESC"
                selectionArgs = null

                // Page 0 is the whole list; page 1 and later are the 30 rows from offset.
                cursor = if (pageNum == 0) context!!.contentResolver.query(
                    queryUri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
                ) else Util().queryPage(context!!.contentResolver, queryUri, projection, selection, selectionArgs, sortOrder, 30, offset)

                // Filters are applied after the rows are read, so a filtered page of 30 rows can
                // yield fewer than 30 entries, or none.
                getAudioFiles(cursor, dirname, album, artist, search_text, audios)
                // Positions count from the start of the whole list, as getAudioFile reads them.
                audios.forEach { it.position += offset }


                cursor?.close()
            } catch (e: Exception) {
                Log.e("AudioFragment", "Exception: getMusic(), " + e.message)
            } finally {
                cursor?.close()
            }



            // Runs even when the query threw, in which case the view receives an empty list.
            withContext(Dispatchers.Main) {
                //Update UI
                if (pageNum > 0) {
                    view?.onAudiosLoadedByPage(audios)
                } else {
                    if (updateCount) {
                        view?.onAudiosLoaded(audios, musicCount)
                    } else {
                        view?.onAudiosLoaded(audios)
                    }
                }

            }
        }
    }

    /**
     * Builds a MusicModel from the cursor's current row without moving the cursor; returns null
     * only when the cursor is null.
     */
    internal fun getRowsByColumns(cursor: Cursor?): MusicModel? {
        return if (cursor != null) {

            // Zero-based row index within this cursor; getMusic later adds the page offset to it.
            val position = cursor.position

            val id_pos = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val id = if (cursor.isNull(id_pos)) null else cursor.getLong(id_pos)

            val title_pos = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
            val title = if (cursor.isNull(title_pos)) null else cursor.getString(title_pos)

            var resource_uri: Uri? = null
            if (id != null) {
                resource_uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    id
                )
            }


            // Holds the file path from the DATA column; if that column is absent, the content URI
            // string is used instead, or an empty string when there is no id.
            var uri = try {
                val uri_pos = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)

                if (cursor.isNull(uri_pos)) null else cursor.getString(uri_pos)
            } catch (e: Exception) {
                if (id != null) {
                    resource_uri.toString()
                } else {
                    ""
                }

            }

            // DATE_ADDED is read as a string and converted to Long for Util().getShortDate; a
            // missing column or a non-numeric value gives an empty string.
            val date_added = try {
                val date_pos = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
                val date = if (cursor.isNull(date_pos)) null else cursor.getString(date_pos)

                Util().getShortDate(date?.toLong())
            } catch (e: Exception) {
                ""
            }


            // Album art is addressed by album id under the albumart content URI; an id that is
            // missing, zero or negative gives no art URI.
            val art_uri = try {
                val album_id_pos = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                val album_id = if (cursor.isNull(album_id_pos)) null else cursor.getLong(album_id_pos)

                if (album_id != null && album_id > 0) {
                    val sArtworkUri = Uri.parse("content://media/external/audio/albumart")
                    ContentUris.withAppendedId(sArtworkUri, album_id)

                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }


            // For a path such as /storage/emulated/0/Music/a.mp3, resource_name is a.mp3,
            // resource_path is /storage/emulated/0/Music and folder_name is Music.
            var resource_name = uri?.substringAfterLast('/') ?: ""
            val resource_path = uri?.replace("/$resource_name", "") ?: ""
            val folder_name = resource_path.substringAfterLast('/')


            var music = MusicModel()
            if (id != null) {
                music.audioId = id
            }

            music.position = position
            music.title = title
            // art_uri is nullable, and Kotlin's toString on null yields the string "null", so
            // entries without art store that text.
            music.uri = art_uri.toString()
            music.resource_Uri = uri
            music.url = resource_uri.toString()
            music.position = position
            music.duration = ""
            music.dateTaken = date_added
            // Both artist and album are set to the containing folder name rather than to the
            // ARTIST or ALBUM columns.
            music.artist = folder_name
            music.album = folder_name
            music.size = ""
            music
        } else {
            null
        }
    }

    /**
     * Loads the track that follows musicModel in the full newest-first music list and passes it to
     * onAudioLoaded; this relies on position being counted across the whole list.
     */
    fun getAudioFile(musicModel: MusicModel?){
        launch {
            val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0"
            val queryUri: Uri
            val projection: Array<String>?
            val selectionArgs: Array<String>?
            val sortOrder: String?


            queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            projection = null
            sortOrder = "date_added DESC"
            selectionArgs = null

            val cursor = context!!.contentResolver.query(
                queryUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )

            // Next track after the given one, or the first track when none is given
            val position = if (musicModel != null) musicModel.position + 1 else 0
            // Wraps to the start past the last row; with 10 rows and a current position of 9,
            // position becomes 10, which is not below the count of 10, so row 0 is chosen.
            if (cursor != null && cursor.count>position){
                cursor.moveToPosition(position)
            }
            else if(cursor != null){
                cursor.moveToPosition(0)
            }
            // With no cursor the view gets an empty MusicModel, not null; with no rows it gets null.
            val music = if (cursor == null) MusicModel() else if (cursor.count > 0) getRowsByColumns(cursor) else null


            // The cursor is closed here directly, not in a finally block, so an exception thrown
            // earlier in this coroutine leaves it open.
            cursor?.close()
            withContext(Dispatchers.Main) {
                view?.onAudioLoaded(music)
            }
        }

    }

    /**
     * Walks every row of the cursor and appends the rows that pass the filter to audios, keeping
     * the cursor order.
     */
    internal fun getAudioFiles(
        cursor: Cursor?, dirname: String?, album: String?,
        artist: String?, search_text: String?, audios: ArrayList<MusicModel>
    ) {

        if (cursor != null && cursor.moveToFirst()) {
            do {
                val music = getRowsByColumns(cursor)

                if (music != null) {
                    // Only the first non-empty filter is applied, in the order dirname, album,
                    // artist, search_text; the literal string "null" counts as empty for the first
                    // three.
                    if (dirname != "null" && dirname != "" && dirname != null) {
                        val resource = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
                        // The directory is the path with its last segment removed, so
                        // /storage/emulated/0/Music/a.mp3 gives /storage/emulated/0/Music; a track
                        // matches only if that equals dirname exactly, with no trailing slash.
                        var resource_path = resource.replace(
                            "/" + resource.substringAfterLast("/"),
                            ""
                        )
                        if (resource_path.endsWith("/")) {
                            resource_path = resource_path.substring(0,resource_path.length-1)
                        }

                        if (resource_path == dirname) {
                            audios.add(music)
                        }
                    } else if (album != "null" && album != "" && album != null) {
                        val albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))
                        if (albumName == album) {
                            audios.add(music)
                        }
                    } else if (artist != "null" && artist != "" && artist != null) {
                        val artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                        if (artistName == artist) {
                            audios.add(music)
                        }
                    } else if (search_text != "" && search_text !=null) {
                        // Matching is a case-insensitive substring test on the title; rows with a
                        // null title never match.
                        if (music.title != null && music.title?.contains(search_text,true)!!) {
                            audios.add(music)
                        }

                    } else {
                        audios.add(music)
                    }



                }

                // Logs the running list size once for every row, including rows that are filtered
                // out.
                Log.d("numsongs",audios.size.toString())
            } while (cursor.moveToNext())


        }

    }

    /**
     * Groups all music files by the directory they are stored in and reports each directory with
     * its track count through onFoldersLoaded.
     */
    fun getAudioFolders() {

        launch {
            val dirlist: ArrayList<DirModel> = ArrayList()
            val seen_dirs = ArrayList<String>()
            var cursor: Cursor? = null
            try {

                val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0"
                val queryUri: Uri
                val projection: Array<String>?
                val selectionArgs: Array<String>?
                val sortOrder: String?

                queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                // Only the file path is requested, since grouping needs nothing else.
                projection = arrayOf(MediaStore.Audio.Media.DATA)
                sortOrder = null
                selectionArgs = null


                cursor = context!!.contentResolver.query(
                    queryUri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
                )

                if (cursor != null && cursor.moveToFirst()) {
                    var dir_path: String
                    do {

                        val fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
                        // Removes the file name to leave the directory with a trailing slash; the
                        // trailing slash is then trimmed.
                        dir_path = fullPath.replace(fullPath.substringAfterLast("/"), "")
                        if (dir_path.endsWith("/")) {
                            dir_path = dir_path.substring(0, dir_path.length - 1)
                        }

                        // Title is the path without its first four segments
                        var dir_title = ""
                        var index = 0
                        // Splitting /storage/emulated/0/Music/Rock on "/" gives an empty first
                        // part, then storage, emulated, 0, Music and Rock; parts from index 4
                        // onward make the title Music/Rock.
                        for (part in dir_path.split("/")) {
                            if (index > 3) {
                                dir_title = dir_title + part + "/"
                            }
                            index++
                        }
                        if (dir_title.endsWith("/")) {
                            dir_title = dir_title.substring(0, dir_title.length - 1)
                        }

                        val dirmodel = DirModel()
                        dirmodel.dirPath = dir_path
                        dirmodel.dirTitle = dir_title
                        // seen_dirs records the folders already seen. The first track in a
                        // folder creates its entry with a count of 1, and each later track adds 1.
                        if (!seen_dirs.contains(dir_path)) {
                            dirmodel.numVideos = 1
                            seen_dirs.add(dir_path)
                            dirlist.add(dirmodel)
                        } else {
                            // Each repeated folder triggers a linear scan of dirlist, so the cost
                            // grows with the number of folders times the number of tracks.
                            for (model in dirlist) {
                                if (model.dirPath == dir_path) {
                                    model.numVideos++
                                }
                            }
                        }

                    } while (cursor.moveToNext())
                }
                // If any step above throws, control jumps to the catch, and the view is not called
                // for this request.
                withContext(Dispatchers.Main) {
                    //Update UI
                    view?.onFoldersLoaded(dirlist)

                }


            } catch (e: Exception) {
                Log.e("AudioFragment", "Exception: getAudioFolders(), " + e.message)
            } finally {
                cursor?.close()
            }
        }


    }

    /**
     * Groups music rows by ARTIST when isartist is true, or by ALBUM otherwise, and reports each
     * name with its track count through onArtistsLoaded.
     */
    fun getAudioArtists(isartist: Boolean) {

        launch {
            val dirlist: ArrayList<DirModel> = ArrayList()
            val seen_names = ArrayList<String>()
            var cursor: Cursor? = null
            try {

                val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0"
                val queryUri: Uri
                val projection: Array<String>?
                val selectionArgs: Array<String>?
                val sortOrder: String?

                projection = arrayOf(
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM
                )
                sortOrder = null
                selectionArgs = null
                queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI


                cursor = context!!.contentResolver.query(
                    queryUri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
                )

                if (cursor != null && cursor.moveToFirst()) {

                    do {
                        var name: String
                        if (isartist) {
                            // A null value in the chosen column is assigned to a non-null String,
                            // which throws, and the catch below then skips the view callback.
                            name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                        } else {
                            name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))
                        }

                        val dirmodel = DirModel()
                        dirmodel.dirPath = name
                        dirmodel.dirTitle = name
                        // seen_names records the names already grouped; the first track with a
                        // name creates its entry with a count of 1, and each later match adds 1 to
                        // that entry.
                        if (!seen_names.contains(name)) {
                            dirmodel.numVideos = 1
                            seen_names.add(name)
                            dirlist.add(dirmodel)

                        } else {
                            for (model in dirlist) {

                                if (model.dirTitle == name) {
                                    model.numVideos++
                                }
                            }
                        }

                    } while (cursor.moveToNext())
                }

                withContext(Dispatchers.Main) {
                    //Update UI
                    view?.onArtistsLoaded(dirlist, isartist)

                }

            } catch (e: Exception) {
                Log.e("AudioFragment", "Exception: getAudioArtists(), " + e.message)
            } finally {
                cursor?.close()
            }
        }


    }

    /**
     * Runs the title query as an executor task and passes the result to callback from inside that
     * task, not through Dispatchers.Main; if the query or the callback throws, the exception is
     * discarded.
     */
    private fun getMusicTitlesResponse(callback: (ArrayList<String>?) -> Unit) {
        executor.execute {
            try {


                val result = getMusicTitlesContent()
                //Update UI
                callback(result)
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Delivers every non-null music title, newest first, to onAudioTitleLoaded on whatever thread
     * the executor task uses.
     */
    fun getMusicTitles(){
        getMusicTitlesResponse { musicTitles ->
            if (musicTitles != null) {
                view?.onAudioTitleLoaded(musicTitles)
            }

        }
    }

    /**
     * Returns the titles of all music rows sorted by date_added descending, skipping null titles;
     * a failed query logs the error and returns the titles collected so far.
     */
    private fun getMusicTitlesContent(): ArrayList<String> {
        val titles: ArrayList<String> = ArrayList()

        var cursor: Cursor? = null

        try {

            val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0"
            val queryUri: Uri
            val projection: Array<String>?
            val selectionArgs: Array<String>?
            val sortOrder: String?

            queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            projection = arrayOf(MediaStore.Audio.Media.TITLE)
            sortOrder = "date_added DESC"
            selectionArgs = null

            cursor = context!!.contentResolver.query(
                queryUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {

                    // The column index is looked up again for every row, though it stays the same
                    // for the whole cursor.
                    val title_pos = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
                    val title = if (cursor.isNull(title_pos)) null else cursor.getString(title_pos)

                    if (title != null) {
                        titles.add(title)
                    }


                } while (cursor.moveToNext())

            }
            cursor?.close()
        } catch (e: Exception) {
            Log.e("AudioFragment", "Exception: getMusic(), " + e.message)
        }

        return titles
    }

    /**
     * Stored music rows are matched as elsewhere in the app: by title (here the MediaStore title of
     * the file at path), or by a stored resourceUri equal to path. These block on the database, so
     * call them off the main thread.
     */
    private fun isSameSong(music: Music, path: String?, title: String?): Boolean {
        return (path != null && music.resourceUri == path) || (title != null && music.title == title)
    }

    /**
     * Looks up the MediaStore title of the file whose DATA path equals path exactly, taking the
     * first matching row; returns null when path is null or nothing matches.
     */
    private fun getTitleOfPath(path: String?): String? {
        if (path == null) return null
        val cursor = context!!.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Media.TITLE),
            MediaStore.Audio.Media.DATA + " = ?",
            arrayOf(path),
            null
        )
        val title = if (cursor != null && cursor.moveToFirst()) cursor.getString(0) else null
        cursor?.close()
        return title
    }

    /**
     * The stored favourite flag of the song at path; the last matching row wins, and null means no
     * row matched, so the caller keeps its current flag.
     */
    fun isFavourite(path: String?): Boolean? {
        val title = getTitleOfPath(path)
        var favourite: Boolean? = null
        // Opens the database and loads every stored Music row, scanning them all in memory to find
        // matches.
        for (music in AppDatabase(context!!).musicdao().getAll()) {
            if (isSameSong(music, path, title)) {
                favourite = music.favourite
            }
        }
        return favourite
    }

    /**
     * Sets lastPlayed of every matching row to today's date (dd-MMM-yyyy), which lists the song
     * under recently played.
     */
    fun updateLastPlayedTime(path: String?) {
        val title = getTitleOfPath(path)
        // The same dao is used both to read the rows and to write each update.
        val musicDao = AppDatabase(context!!).musicdao()
        val today = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Calendar.getInstance().time)
        // Every matching row is updated on its own, so a song stored more than once gets each copy
        // stamped with the same date.
        for (music in musicDao.getAll()) {
            if (isSameSong(music, path, title)) {
                music.lastPlayed = today
                musicDao.update(music)
            }
        }
    }

    /**
     * After this the Job stays cancelled, so later launch calls on this presenter never run their
     * bodies; results still in flight are dropped because view is null.
     */
    fun cleanup() {
        job.cancel()
        view = null

    }
}
