/*
 * Handles an activity result by checking whether its code is RESULT_OK, and takes no action in
 * either case.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.app.Activity.RESULT_OK
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

object NoOpActivityResultCallback : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        when (result.resultCode) {
            RESULT_OK -> {

            }
            else -> {
            }
        }
    }
}
