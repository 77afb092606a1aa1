package com.velsarix.musicplayer.allformat.videoplayer

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Lets background threads run a little, then moves the main looper 100 ms on. */
fun idle() {
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** Idles until [check] holds, at most [tries] times. */
fun waitFor(what: String, tries: Int = 100, check: () -> Boolean) {
    repeat(tries) { if (check()) return; idle() }
    throw AssertionError("timed out waiting for $what")
}

/** Runs [block] and returns what any thread threw uncaught meanwhile. */
fun crashesDuring(block: () -> Unit): List<Throwable> {
    val crashes = mutableListOf<Throwable>()
    val before = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
    return crashes
}

/** A real 8 kHz mono 16-bit PCM WAV file of the given length. */
fun wav(file: File, seconds: Int = 1): File {
    val data = 8000 * 2 * seconds
    val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
        .putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(data)
    file.writeBytes(b.array())
    return file
}
