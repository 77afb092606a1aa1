/*
 * Acts as a coroutine exception handler that turns an uncaught exception into an alert dialog on
 * the fragment's context, with DismissClickListener on the OK button. The caller chooses the
 * context key, and when the fragment has no context the exception is handled by doing nothing.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class ErrorDialogExceptionHandler(
    key: CoroutineContext.Key<*>,
    fragment: TrendingFragment
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    private val fragment: TrendingFragment

    init {
        this.fragment = fragment
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Without this check the !! below would throw when the fragment is detached.
        if (this.fragment.context != null) {
            AlertDialog.Builder(this.fragment.context!!)
                .setTitle("Error")
                .setMessage(exception.message)
                .setPositiveButton(
                    android.R.string.ok,
                    DismissClickListener
                ).setIcon(
                    android.R.drawable.ic_dialog_alert
                )
                .show()
        }
    }
}
