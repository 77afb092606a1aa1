/*
 * A ContentProvider under the media authority plays MediaStore's part. It keeps an in-memory
 * SQLite database with matching video and audio tables and answers queries, inserts, updates,
 * deletes and file opens. install() registers a new provider and can walk a folder. add() turns
 * one file into a row, reading the duration from a WAV header or an MP4 mvhd box and a video's
 * size from its tkhd box through mp4Box. Every write calls notifyChange so content observers in
 * the app fire. add() also registers each file's duration with ShadowMediaPlayer under both its
 * path and its content URI.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile

/**
 * The device's part for the start runner and the tests: Robolectric has no media scanner, so this
 * MediaStore provider ("media" authority, video and audio tables) is filled from real files in a folder,
 * with duration, size and a video's resolution read from each file, and Robolectric's MediaPlayer is told
 * each file's duration.
 */
class DeviceMedia : ContentProvider() {
    /**
     * Created in onCreate and kept for the life of this provider instance, so each install()
     * starts with empty tables.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path opens an in-memory database; nothing is written to disk.
        db = SQLiteDatabase.create(null)
        // Both tables share one schema, and table() picks between them by URI.
        for (table in listOf("video", "audio")) {
            db.execSQL(
                "CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, " +
                    "title TEXT, duration INTEGER, _size INTEGER, date_added INTEGER, date_modified INTEGER, " +
                    "resolution TEXT, width INTEGER, height INTEGER, mime_type TEXT, bucket_id INTEGER, " +
                    "bucket_display_name TEXT, relative_path TEXT, volume_name TEXT DEFAULT 'external', " +
                    "is_music INTEGER DEFAULT 0, album TEXT, artist TEXT, album_id INTEGER, artist_id INTEGER, " +
                    "year INTEGER, track INTEGER, composer TEXT, is_pending INTEGER DEFAULT 0)"
            )
        }
        return true
    }

    /**
     * Any URI with an audio path segment goes to the audio table. Every other URI, including
     * unknown ones, goes to video.
     */
    private fun table(uri: Uri) = if (uri.pathSegments.contains("audio")) "audio" else "video"

    private fun where(uri: Uri, selection: String?): String? {
        // A numeric last segment is read as a row id. For example, .../audio/media/5 with the
        // selection title = ? becomes (title = ?) AND _id = 5. A non-numeric tail such as media
        // leaves the selection unchanged.
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection
        return if (selection.isNullOrEmpty()) "_id = $id" else "($selection) AND _id = $id"
    }

    /**
     * The older signature packs its arguments into a Bundle, so both query paths share the checks
     * below.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)

    /** As MediaStore on Android 11 and later: paging only through QUERY_ARG_LIMIT/OFFSET, a LIMIT or OFFSET in the sort order is refused. */
    override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val args = queryArgs ?: Bundle.EMPTY
        val sortOrder = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER)
        // Refuses a sort such as date_added DESC LIMIT 30. The word boundaries let a column name
        // that merely contains LIMIT pass.
        Regex("\\b(LIMIT|OFFSET)\\b", RegexOption.IGNORE_CASE).find(sortOrder ?: "")?.let { throw IllegalArgumentException("Invalid token ${it.value}") }
        // Builds SQLite's "offset, count" LIMIT form: a limit of 30 with an offset of 60 gives
        // "60, 30". An offset with no limit key is ignored, and a limit with no offset key starts
        // at 0.
        val limit = if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT))
            "${args.getInt(ContentResolver.QUERY_ARG_OFFSET)}, ${args.getInt(ContentResolver.QUERY_ARG_LIMIT)}" else null
        val c = db.query(table(uri), projection, where(uri, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)),
            args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null, sortOrder, limit)
        // Lets cursors returned here be told about notifyChange calls on the queried URI.
        c.setNotificationUri(context!!.contentResolver, uri)
        return c
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The new row id is appended to the table URI. That item URI is both returned and passed
        // to observers.
        val item = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))
        context!!.contentResolver.notifyChange(item, null)
        return item
    }

    /**
     * Observers are notified with the URI passed in, not with one URI per deleted row.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete(table(uri), where(uri, selection), selectionArgs).also { context!!.contentResolver.notifyChange(uri, null) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update(table(uri), values, where(uri, selection), selectionArgs).also { context!!.contentResolver.notifyChange(uri, null) }

    override fun getType(uri: Uri): String? = null

    /** Opens the file behind a row, as MediaStore does for players and thumbnail loaders. */
    override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor? =
        db.query(table(uri), arrayOf("_data"), where(uri, null), null, null, null, null).use { c ->
            if (c.moveToFirst()) android.os.ParcelFileDescriptor.open(File(c.getString(0)), android.os.ParcelFileDescriptor.MODE_READ_ONLY) else null
        }

    companion object {
        /**
         * Extensions decide the table; add() skips files matching neither set.
         */
        private val VIDEO = setOf("mp4", "m4v", "3gp", "mkv", "webm", "avi", "mov")
        private val AUDIO = setOf("mp3", "wav", "m4a", "ogg", "aac", "flac")
        /**
         * Both URIs use the media authority and differ by the audio segment, which table() looks
         * for.
         */
        val videoUri: Uri = Uri.parse("content://media/external/video/media")
        val audioUri: Uri = Uri.parse("content://media/external/audio/media")

        /** Registers the provider and adds every audio and video file under [folder]. */
        fun install(folder: File?): DeviceMedia {
            // Registering under the media authority makes the app's MediaStore queries reach this
            // provider.
            val provider = Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
            // Sorting by path gives row ids a fixed order from run to run. A null folder adds
            // nothing.
            folder?.walkTopDown()?.filter { it.isFile }?.sortedBy { it.path }?.forEach { add(it) }
            return provider
        }

        /** Adds one file as the media scanner would, and returns its content URI. */
        fun add(file: File, addedSeconds: Long = file.lastModified() / 1000): Uri? {
            val ext = file.extension.lowercase()
            val isVideo = ext in VIDEO
            if (!isVideo && ext !in AUDIO) return null
            val duration = durationMs(file)
            val v = ContentValues().apply {
                put("_data", file.absolutePath); put("_display_name", file.name); put("title", file.nameWithoutExtension)
                put("duration", duration); put("_size", file.length()); put("date_added", addedSeconds)
                put("date_modified", file.lastModified() / 1000); put("mime_type", (if (isVideo) "video/" else "audio/") + ext)
                // bucket_id is the hash of the parent path, so songs in one folder share it.
                // relative_path is only the parent's name followed by a slash.
                put("bucket_display_name", file.parentFile?.name); put("bucket_id", file.parent.hashCode())
                put("relative_path", file.parentFile?.name + "/")
                // Videos get a resolution only when a tkhd box gives both sides. Audio rows
                // instead get is_music 1, the folder name as album, and album_id kept to the low
                // 16 bits of the parent hash.
                if (isVideo) mp4Size(file)?.let { (w, h) -> put("resolution", "${w}x$h"); put("width", w); put("height", h) } else {
                    put("is_music", 1); put("album", file.parentFile?.name); put("artist", "<unknown>")
                    put("album_id", file.parent.hashCode().toLong() and 0xffff); put("artist_id", 1)
                }
            }
            val app = RuntimeEnvironment.getApplication()
            val uri = app.contentResolver.insert(if (isVideo) videoUri else audioUri, v)
            // The duration is registered under the file path and, when the insert returned a URI,
            // under that URI too, so a player set up with either source finds it.
            val info = ShadowMediaPlayer.MediaInfo(duration.toInt(), 0)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), info)
            if (uri != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), info)
            return uri
        }

        /** Duration in ms from the file itself: WAV header, or the MP4 'mvhd' box; 0 when unknown. */
        fun durationMs(file: File): Long = try {
            RandomAccessFile(file, "r").use { f ->
                val head = ByteArray(12).also { f.readFully(it) }
                if (String(head, 0, 4) == "RIFF" && String(head, 8, 4) == "WAVE") wavDuration(f) else mp4Duration(f)
            }
        } catch (e: Exception) { 0L }

        /**
         * Walks the RIFF chunks after the 12-byte header: fmt supplies the byte rate, and the data
         * chunk's size divided by that rate gives the duration.
         */
        private fun wavDuration(f: RandomAccessFile): Long {
            var byteRate = 0L
            f.seek(12)
            while (f.filePointer + 8 <= f.length()) {
                val id = ByteArray(4).also { f.readFully(it) }.let { String(it) }
                // RIFF sizes are little-endian while readInt reads big-endian, so the bytes are
                // reversed and the value kept unsigned.
                val size = Integer.reverseBytes(f.readInt()).toLong() and 0xffffffffL
                // Skips format, channels and sample rate (8 bytes) and reads the 4-byte rate,
                // leaving the pointer 12 bytes into the chunk, so size - 12 more is skipped. For
                // example, 16-bit stereo at 44100 Hz has a rate of 176400, and a data size of
                // 352800 gives 2000 ms.
                if (id == "fmt ") { f.skipBytes(8); byteRate = Integer.reverseBytes(f.readInt()).toLong() and 0xffffffffL; f.seek(f.filePointer + size - 12) }
                else if (id == "data") return if (byteRate > 0) size * 1000 / byteRate else 0
                else f.seek(f.filePointer + size)
            }
            // Reached when no data chunk appears before the end of the file.
            return 0
        }

        /**
         * After the version byte and 3 flag bytes, version 1 has 64-bit creation and modification
         * times (16 bytes) and version 0 has 32-bit ones (8 bytes). The timescale and duration
         * follow. A timescale of 600 with a duration of 3000 gives 5000 ms.
         */
        private fun mp4Duration(f: RandomAccessFile): Long = mp4Box(f, "mvhd") {
            val version = f.read()
            f.skipBytes(3 + if (version == 1) 16 else 8)
            val scale = f.readInt().toLong()
            val dur = if (version == 1) f.readLong() else f.readInt().toLong() and 0xffffffffL
            if (scale > 0) dur * 1000 / scale else 0
        } ?: 0

        /** Width and height (16.16 fixed point) of the first MP4 track header 'tkhd' with a picture. */
        private fun mp4Size(file: File): Pair<Int, Int>? = try {
            RandomAccessFile(file, "r").use { f ->
                mp4Box(f, "tkhd") {
                    // After version and flags, version 1 has 32 bytes and version 0 has 20 bytes
                    // of times, track id and duration. Then come 52 bytes of reserved fields,
                    // layer, volume and matrix before the width and height.
                    f.skipBytes(3 + (if (f.read() == 1) 32 else 20) + 52)
                    // ushr 16 keeps the integer part of each 16.16 value. A track with a zero
                    // side, such as a sound track, yields null, so the search goes on to the next
                    // trak.
                    Pair(f.readInt() ushr 16, f.readInt() ushr 16).takeIf { it.first > 0 && it.second > 0 }
                }
            }
        } catch (e: Exception) { null }

        /** The first value [read] gives at a [leaf] box, looking inside 'moov' and its 'trak' boxes. */
        private fun <T> mp4Box(f: RandomAccessFile, leaf: String, start: Long = 0, end: Long = f.length(), read: () -> T?): T? {
            // Each box starts with an unsigned big-endian 32-bit size and a 4-character type. moov
            // and trak are searched inside their own bounds. A leaf box calls read with the
            // pointer just after its 8-byte header, and other boxes are skipped by their size.
            var pos = start
            while (pos + 8 <= end) {
                f.seek(pos)
                val size = f.readInt().toLong() and 0xffffffffL
                val type = ByteArray(4).also { f.readFully(it) }.let { String(it) }
                // A size below 8, including 0 (box runs to the end of the file) and 1 (64-bit size
                // follows), ends the search at this level instead of looping on the same position.
                if (size < 8) return null
                val found = when (type) {
                    "moov", "trak" -> mp4Box(f, leaf, pos + 8, pos + size, read)
                    leaf -> read()
                    else -> null
                }
                // A null from read or from a nested search moves on to the next box at this level.
                if (found != null) return found
                pos += size
            }
            return null
        }
    }
}
