/*
 * Saves the activity's prevPlayed item into the video history table on the IO dispatcher, matching
 * rows by title. An existing row with the same title is deleted, so the item is inserted again as
 * a new row. At most one of the first rows is dropped per call once more than ten exist.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveToHistory(activity: VideoPlayerActivity, db: AppDatabase) {
    withContext(Dispatchers.IO) {
        val prevItem = activity.prevPlayed

        val histories = db.videoHistorydao().getAll()
        var hisItem: VideoHistory? = null
        var add = false
        // If several rows share the title, hisItem ends up as the last of them.
        histories.forEach {
            if (it.title == prevItem.videoTitle) {
                hisItem = it
                add = true
            }
        }
        // The count is taken before the matching row is deleted or the new row is added, and only
        // one row is removed per call; for example, 11 rows lead to one deletion here.
        if (histories.size > 10) {
            db.videoHistorydao().delete(histories.get(0))
        }
        if (hisItem != null) {
            db.videoHistorydao()
                .delete(
                    hisItem!!
                )
            add = false
        }

        // Re-reading the table finds any same-title rows that survived the single delete, and in
        // that case no insert happens.
        val hisUpdate = db.videoHistorydao().getAll()
        hisUpdate.forEach {
            if (it.title == prevItem.videoTitle) {
                add = true
            }
        }
        if (!add) {
            // Null fields of prevItem are filled in place with empty values, which also changes
            // the activity's object, so the non-null asserts below hold.
            if (prevItem.videoDuration == null) prevItem.videoDuration = ""
            if (prevItem.dateTaken == null) prevItem.dateTaken = ""
            if (prevItem.videoId == null) prevItem.videoId = 0
            if (prevItem.size == null) prevItem.size = ""
            if (prevItem.resolution == null) prevItem.resolution = ""
            if (prevItem.destination == null) prevItem.destination = ""
            if (prevItem.videoUri == null) prevItem.videoUri = ""
            // Without both a title and a url, nothing is stored.
            if (prevItem.videoTitle != null && prevItem.videoUrl != null) {
                db.videoHistorydao()
                    .insertAll(
                        VideoHistory(
                            0,
                            prevItem.videoId,
                            prevItem.videoTitle!!,
                            prevItem.videoDuration!!,
                            prevItem.videoUri!!,
                            prevItem.videoUrl!!,
                            prevItem.dateTaken!!,
                            prevItem.resolution!!,
                            prevItem.destination!!,
                            prevItem.size!!
                        )
                    )
            }
        }
    }
}
