/*
 * Reports a failed coroutine on the trending screen by showing the exception's message as a short
 * toast and hiding a progress bar, on the main thread; nothing happens once the fragment has lost
 * its context.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.velsarix.musicplayer.allformat.videoplayer.R
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class GetAllMoviesExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val fragment: TrendingFragment
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Posted because the handler may run on a worker thread, and toasts and views need the
        // main one.
        Handler(Looper.getMainLooper()).post {
            fragment.context?.let { ctx ->
                exception.message?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
                // requireView throws when the fragment has no view; the empty catch then skips
                // hiding the bar.
                try {
                    if (fragment.requireView().findViewById<ProgressBar>(R.id.progressBar2) != null) {
                        fragment.requireView().findViewById<ProgressBar>(R.id.progressBar2).visibility =
                            View.INVISIBLE
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
