/*
 * Drives one app session from system properties and prints what ends up on screen. run() prepares
 * media, servers, permissions and the launch intent, then replays the steps; launch() sets the
 * shared current activity and controller that every step, lookup and the report read, so it must
 * come first. wait() advances the main looper in 100 ms slices and after each slice starts the app
 * services queued meanwhile. Lookups search the latest showing dialog before the activity window.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command (see README): Robolectric is the device. It fills MediaStore from -Dmedia, starts the
 * TMDB stand-in, launches -Dactivity (default MainActivity) with an optional -Ddata URI, runs the main
 * looper -Dseconds, plays -Dsteps, then prints what the top window shows and writes a screenshot.
 * Kept out of the normal test run (surefire excludes AppRunner*).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by launch and replaced by it on a follow step; reading either before the first launch
     * throws.
     */
    private lateinit var current: Activity
    private lateinit var controller: org.robolectric.android.controller.ActivityController<out Activity>

    @Test
    fun run() {
        DeviceMedia.install(System.getProperty("media")?.takeIf { it.isNotBlank() }?.let { File(it) })
        TestServers.startFirebase()
        TestServers.startTmdb()
        // Any value but "deny", absence included, grants these three permissions before launch.
        if (System.getProperty("permissions") != "deny") {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        }
        // No Play Store on this device: its billing service cannot be bound, as on a phone without one.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND")
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        // A name with a dot is taken as a full class name; otherwise it is resolved in the app
        // package, e.g. "MainActivity" becomes
        // com.velsarix.musicplayer.allformat.videoplayer.MainActivity.
        val cls = Class.forName(if ('.' in name) name else "com.velsarix.musicplayer.allformat.videoplayer.$name")
        val intent = Intent(app, cls)
        // A value with "://" is parsed as a URI; a plain path is matched on _data, and with no
        // matching row or no cursor it falls back to a file URI.
        System.getProperty("data")?.takeIf { it.isNotBlank() }?.let {
            // A file path is handed on as its MediaStore content URI, as a gallery or file manager sends it.
            val uri = if (it.contains("://")) Uri.parse(it) else app.contentResolver.query(DeviceMedia.videoUri,
                arrayOf("_id"), "_data = ?", arrayOf(File(it).absolutePath), null)?.use { c ->
                if (c.moveToFirst()) Uri.withAppendedPath(DeviceMedia.videoUri, c.getString(0)) else null
            } ?: Uri.fromFile(File(it))
            intent.setAction(Intent.ACTION_VIEW).setDataAndType(uri, "video/*")
        }
        launch(intent)
        wait((System.getProperty("seconds") ?: "3").toDouble())
        // Steps are separated by ";", trimmed, and empty ones dropped, e.g.
        // "text:editTextSearchMusic2:abc; ime:editTextSearchMusic2".
        for (step in (System.getProperty("steps") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("-- step $step")
            val parts = step.split(':', limit = 3)
            // In "dialog", -1 and -2 are the positive and negative button ids, and any word but
            // "positive" presses negative; "follow" launches the activity the current one started,
            // which then becomes current for later steps.
            when (parts[0]) {
                "click" -> find(parts[1]).performClick()
                "tap" -> touch(findText(parts[1]))
                "item" -> (find(parts[1]) as RecyclerView).let { rv ->
                    rv.findViewHolderForAdapterPosition(parts[2].toInt())!!.itemView.performClick()
                }
                "text" -> (find(parts[1]) as EditText).setText(parts.getOrElse(2) { "" })
                "ime" -> (find(parts[1]) as TextView).let { // the action the keyboard shows for this field
                    // IME_ACTION_UNSPECIFIED and IME_ACTION_NONE both fall back to
                    // IME_ACTION_SEARCH, since only values above NONE are kept.
                    it.onEditorAction((it.imeOptions and EditorInfo.IME_MASK_ACTION).takeIf { a -> a > EditorInfo.IME_ACTION_NONE } ?: EditorInfo.IME_ACTION_SEARCH) }
                "back" -> current.onBackPressed()
                "leave" -> controller.pause().stop()
                "dialog" -> (ShadowDialog.getLatestDialog() as android.app.AlertDialog)
                    .getButton(if (parts[1] == "positive") -1 else -2).performClick()
                "follow" -> shadowOf(current).nextStartedActivity?.let { launch(it) } ?: println("(no activity started)")
                "wait" -> {}
                else -> error("unknown step $step")
            }
            // Every step is followed by one second, or by a wait step's own count of seconds.
            wait(if (parts[0] == "wait") parts[1].toDouble() else 1.0)
        }
        report()
    }

    private fun launch(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start, resume and onto the screen before any
        // step runs.
        controller = Robolectric.buildActivity(cls, intent).setup()
        current = controller.get()
        println("== launched ${cls.simpleName} ${intent.data ?: ""}")
    }

    private fun wait(seconds: Double) {
        // At least one slice runs: 0.25 seconds gives 2 slices, while 0.05 gives 0 and is raised
        // to 1.
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            startServices()
        }
    }

    /** The system's part: the app's own services that were asked to start are created and started. */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            println("== service started: $intent")
            // Intents with no component or naming another package are skipped, though still
            // printed above.
            val name = intent.component?.className?.takeIf { it.startsWith(app.packageName) } ?: continue
            val cls = Class.forName(name).asSubclass(android.app.Service::class.java)
            // A service that throws is reported and the remaining queued intents are still
            // started.
            runCatching { Robolectric.buildService(cls, intent).create().startCommand(0, 1) }
                .onFailure { println("== service $name failed: $it") }
        }
    }

    private fun roots(): List<View> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        return listOfNotNull(current.window.decorView, dialog?.takeIf { it.isShowing }?.window?.decorView)
    }

    private fun find(idName: String): View {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        // Reversed order searches the dialog first; the first window holding the id wins.
        return roots().reversed().firstNotNullOfOrNull { it.findViewById<View>(id) } ?: error("no view $idName")
    }

    private fun findText(text: String): View {
        fun walk(v: View): View? = when {
            // Only shown TextViews, buttons included, whose text is exactly equal match; the walk
            // is depth-first.
            v is TextView && v.isShown && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return roots().reversed().firstNotNullOfOrNull { walk(it) } ?: error("no text $text")
    }

    /** A finger's tap at the middle of [v], given to its window as the screen would. */
    private fun touch(v: View) {
        // The tap point is the view's centre in window coordinates, e.g. a 100x40 view at (20,300)
        // is tapped at (70,320).
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val x = at[0] + v.width / 2f
        val y = at[1] + v.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Both events go to the root, so the tree's normal touch dispatch and listeners run,
            // unlike performClick.
            v.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    private fun texts(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        // Field contents are bracketed, e.g. "[abc]", to tell typed text from labels.
        if (v is TextView && v.text.isNotBlank()) out += (if (v is EditText) "[${v.text}]" else v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    private fun report() {
        println("== top activity: ${current.javaClass.simpleName}${if (current.isFinishing) " (finishing)" else ""}")
        for (root in roots()) {
            val out = mutableListOf<String>()
            texts(root, out)
            println("== texts: " + out.joinToString(" | "))
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        shadowOf(current).peekNextStartedActivity()?.let { println("== started next: $it ${it.extras?.keySet() ?: ""}") }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in shadowOf(nm).allNotifications) println("== notification: ${n.extras.getCharSequence("android.title")} / ${n.extras.getCharSequence("android.text")}")
        // The screenshot is of the last root, which is the dialog when one is showing.
        val root = roots().last()
        if (root.width > 0 && root.height > 0) {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val shot = File(System.getProperty("shot") ?: "target/screen.png")
            FileOutputStream(shot).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${shot.absolutePath}")
        }
    }
}
