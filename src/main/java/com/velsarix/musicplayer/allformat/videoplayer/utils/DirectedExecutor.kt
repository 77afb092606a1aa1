/*
 * Runs each task at once on the calling thread, before execute returns.
 */
package com.velsarix.musicplayer.allformat.videoplayer.utils

import java.util.concurrent.Executor

class DirectedExecutor : Executor {
    override fun execute(r: Runnable) {
        r.run()
    }
}
