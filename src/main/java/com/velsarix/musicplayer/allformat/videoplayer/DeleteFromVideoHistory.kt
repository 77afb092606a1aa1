/*
 * Deletes video history rows by title through the database DAO. Once that call returns, it starts
 * HomeActivity from a coroutine on the main dispatcher.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.content.Context
import android.content.Intent
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal suspend fun deleteFromVideoHistory(
    activity: VideoPlayerActivity,
    context: Context,
    displayName: String
) {

    AppDatabase.invoke(context).videoHistorydao().deleteByTitle(displayName)

    MainScope().launch {
        val intent = Intent(activity.applicationContext, HomeActivity::class.java)
        activity.startActivity(intent)
    }

}
