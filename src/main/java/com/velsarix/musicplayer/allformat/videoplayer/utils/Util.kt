package com.velsarix.musicplayer.allformat.videoplayer.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.DateFormat
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import java.util.Calendar
import java.util.Locale

/**
 * Small helpers shared by the screens: network check, duration and date text, search
 * suggestions, the store page and deleting media by name.
 */
class Util {

    /**
     * [limit] rows of a MediaStore query from [offset]. Android 11 and later refuse LIMIT and OFFSET
     * in the sort order and take them as query arguments; older versions ignore those arguments, so
     * there the sort order carries them, e.g. "date_added DESC LIMIT 10 OFFSET 30".
     */
    fun queryPage(
        resolver: ContentResolver, uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String, limit: Int, offset: Int = 0
    ): Cursor? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) resolver.query(uri, projection,
        Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
            putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
        }, null)
    else resolver.query(uri, projection, selection, selectionArgs, "$sortOrder LIMIT $limit OFFSET $offset")

    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val netInfo = cm?.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    /**
     * Milliseconds as "mm:ss", or "hh:mm:ss" when there are hours.
     */
    fun timeConversion(value: Long): String {
        val dur = value.toInt()
        val hrs = dur / 3600000
        val mns = dur / 60000 % 60
        val scs = dur % 60000 / 1000
        return if (hrs > 0) {
            String.format("%02d:%02d:%02d", hrs, mns, scs)
        } else {
            String.format("%02d:%02d", mns, scs)
        }
    }

    /**
     * A MediaStore DATE_ADDED value (seconds) as day and short month, e.g. "05 Mar"; null gives "".
     */
    fun getShortDate(ts: Long?): String {
        ts ?: return ""
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.timeInMillis = ts * 1000
        return DateFormat.format("dd MMM", calendar).toString()
    }

    /**
     * Offers the given titles as suggestions while the user types.
     */
    fun autoComplete(context: Context, textView: AutoCompleteTextView, list: ArrayList<String>) {
        val adapter = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, list)
        textView.threshold = 1
        textView.setAdapter(adapter)
    }

    /**
     * Opens this app's page in the store app, or in the browser when no store app is there.
     */
    fun viewApp(activity: Activity) {
        val packageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }

    /**
     * Deletes the video whose display name is displayName from the media store (and so the file).
     * Callers pass the video's title as its display name, so the title column is matched.
     * Returns the number of rows removed.
     */
    fun deleteFileUsingDisplayName(context: Context, displayName: String): Int {
        return context.contentResolver.delete(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.TITLE + " = ?",
            arrayOf(displayName)
        )
    }

    /**
     * The same for songs, in the audio table.
     */
    fun deleteFileUsingDisplayNameMusic(context: Context, displayName: String): Int {
        return context.contentResolver.delete(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.TITLE + " = ?",
            arrayOf(displayName)
        )
    }
}
