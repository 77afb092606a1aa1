/*
 * Drives the settings tab of a real HomeActivity under Robolectric and checks what each row
 * starts, shows or stores. openSettings builds a new activity on every call, so a value read after
 * a second call must have been stored outside the first activity's views. Intents started by the
 * screen are read back one at a time from the shadow activity's queue. Dialogs are read through
 * ShadowDialog.getLatestDialog, which changes whenever the screen shows a new dialog. The contact
 * test first changes the package manager so that only a chooser intent resolves, then reads the
 * message out of the chooser's wrapped intent.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * J13: the settings tab of HomeActivity. The notification switch persists across a restart, upgrade
 * opens PremiumActivity from home, "use" shows its text over the tab, and the
 * rate dialog asks for a star before thanking.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun openSettings(): HomeActivity {
        // Sets up device media with null before the activity is built, so the tab starts from the
        // same media state in both tests.
        DeviceMedia.install(null)
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        // Selecting the item only queues the tab switch; idle sleeps 50 ms for background threads
        // and then moves the main looper 100 ms on, so the settings views exist before they are
        // looked up.
        idle()
        return home
    }

    @Test
    fun settingsRowsDoWhatTheirCodeSays() {
        var home = openSettings()
        val switch = home.findViewById<Switch>(R.id.sWpushNotification)
        // On a fresh run the switch starts checked.
        assertTrue(switch.isChecked)
        switch.performClick()
        // A second, new activity has to read the stored value, so an unchecked switch here shows
        // the click was saved and not only drawn.
        home = openSettings()
        assertFalse(home.findViewById<Switch>(R.id.sWpushNotification).isChecked)

        home.findViewById<View>(R.id.btnUpgrade).performClick()
        // nextStartedActivity removes and returns the oldest intent the activity started, or null
        // when none is left.
        val premium = shadowOf(home).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, premium.component!!.className)
        assertEquals("home", premium.getStringExtra("from"))

        home.findViewById<View>(R.id.btnUse).performClick()
        idle()
        assertEquals(app.getString(R.string.info_use), home.findViewById<TextView>(R.id.txtInfo).text.toString())

        home.findViewById<View>(R.id.btnRate).performClick()
        // Keep the rating dialog itself; later dialogs replace the latest one, but this reference
        // still reaches the rating bar and apply button.
        val rate = ShadowDialog.getLatestDialog() as AlertDialog
        rate.findViewById<TextView>(R.id.applyTv).performClick()
        // The rating is still 0 here, so apply shows a prompt in a new dialog instead of thanking.
        assertEquals("Please select at least one star.", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.middleView).text)
        // Any rating above zero counts; 3 stars is enough to reach the thanks message.
        rate.findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        rate.findViewById<TextView>(R.id.applyTv).performClick()
        assertEquals("Thank you for rating the app.", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.middleView).text)
    }

    @Test
    fun contactMessageWithoutGmailGoesThroughAChooser() {
        val home = openSettings()
        // Only the system's chooser resolves; the Gmail app is not installed.
        shadowOf(app).checkActivities(true)
        // The ResolveInfo is registered for a bare ACTION_CHOOSER intent, so the chooser the
        // screen starts has something to resolve to.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "ChooserActivity" }
        })
        home.findViewById<View>(R.id.btnContactUs).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.txtMessage).setText("hello")
        dialog.findViewById<TextView>(R.id.applyTv).performClick()
        // Because the chooser is the intent that got started, the message has to be read from the
        // intent inside its EXTRA_INTENT.
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("hello", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
