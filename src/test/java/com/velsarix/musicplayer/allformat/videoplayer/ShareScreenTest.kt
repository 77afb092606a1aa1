/*
 * Checks the share screen against a package manager set up by hand: exactly one receiving app is
 * registered, and activity checking is turned on. Under checkActivities(true), Robolectric fails a
 * started intent that nothing resolves. The registered app's button therefore starts a recorded
 * ACTION_SEND, while a button for an app that was not registered goes down the screen's no-app
 * path and shows a toast. The screen receives the video as a string extra and hands it on as a Uri
 * stream.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * J14: an app button sends the video with ACTION_SEND to that app's package, a button whose app is
 * not installed shows the "No App" toast, and back closes the screen.
 */
@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun appButtonSendsVideoAbsentAppToastsAndBackCloses() {
        val video = "content://media/external/video/media/5"
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.ContactPicker")
        // Registering the activity alone is not enough; the filter below has to match action,
        // category and type before the send intent resolves.
        shadowOf(app.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(app.packageManager).addIntentFilterForActivity(whatsapp, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("video/*")
        })
        // From here on, an intent that nothing resolves fails when started.
        shadowOf(app).checkActivities(true)

        val intent = Intent(app, ShareScreenActivity::class.java).putExtra("vidUri", video)
        val activity = Robolectric.buildActivity(ShareScreenActivity::class.java, intent).setup().get()

        activity.findViewById<View>(R.id.whatsapp).performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("video/*", sent.type)
        // The string extra comes back as a parsed Uri under EXTRA_STREAM.
        assertEquals(Uri.parse(video), sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        activity.findViewById<View>(R.id.skype).performClick()
        // The toast only shows once the main looper has run, so its text is read after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No App to perform this action.", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.btnBack5).performClick()
        // isFinishing turns true as soon as finish() is called, before any lifecycle callback
        // runs.
        assertTrue(activity.isFinishing)
    }
}
