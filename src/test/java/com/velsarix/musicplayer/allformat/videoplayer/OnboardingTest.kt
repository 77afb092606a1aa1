/*
 * Covers the first-run activities one test each: IntroActivity's pager, PermissionsActivity with
 * storage granted and with it denied, PremiumActivity when billing cannot bind, LoadingActivity's
 * timed hand-off and GameActivity's spin. Each test builds its activity with setup() and advances
 * the main looper with the local idle(ms). Results are read from the next started Intent, the
 * latest dialog or toast, and flags stored through SharedPrefUtils such as the intro and purchase
 * state.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The first-run screens: intro, storage permission, premium offer, loading and the spin game. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Moves the main looper's clock forward by ms milliseconds and runs the tasks that fall due
     * within that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun introNextWalksThePagesThenOpensPermissions() {
        val activity = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.intro_view_pager)
        // Three pages: two Next taps move to indices 1 and 2, and a third tap on the last page
        // starts PermissionsActivity and finishes the intro.
        assertEquals(3, pager.adapter!!.itemCount)
        activity.findViewById<android.view.View>(R.id.btnNext).performClick()
        assertEquals(1, pager.currentItem)
        activity.findViewById<android.view.View>(R.id.btnNext).performClick()
        assertEquals(2, pager.currentItem)
        activity.findViewById<android.view.View>(R.id.btnNext).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PermissionsActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionGrantedSavesIntroAndOpensPremium() {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val activity = Robolectric.buildActivity(PermissionsActivity::class.java).setup().get()
        // Two seconds of looper time run before the OK button is tapped.
        idle(2000)
        activity.findViewById<android.view.View>(R.id.btnOkPermissions).performClick()
        idle(100)
        // With both permissions already granted, the tap sets the intro flag and starts
        // PremiumActivity with from = "splash".
        assertTrue(SharedPrefUtils(app).getIntro())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, next.component!!.className)
        assertEquals("splash", next.getStringExtra("from"))
    }

    @Test
    fun permissionDeniedShowsDialogThatLeadsBackToMain() {
        val activity = Robolectric.buildActivity(PermissionsActivity::class.java).setup().get()
        idle(2000)
        activity.findViewById<android.view.View>(R.id.btnOkPermissions).performClick()
        idle(100)
        // Nothing is granted in this test, so the tap must have recorded a permission request;
        // each requested permission is then answered with PERMISSION_DENIED.
        val asked = shadowOf(activity).lastRequestedPermission
        assertNotNull(asked)
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        idle(100)
        // Denial leaves the intro flag false and shows a dialog whose applyTv view opens
        // MainActivity.
        assertFalse(SharedPrefUtils(app).getIntro())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.applyTv).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun premiumWithoutStoreStaysUnpaidAndContinueOpensHome() {
        // As on a device without the Play Store: its billing service cannot be bound.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND")
        val intent = android.content.Intent(app, PremiumActivity::class.java).putExtra("from", "splash")
        val activity = Robolectric.buildActivity(PremiumActivity::class.java, intent).setup().get()
        // Tapping upgrade while billing is unbound only shows the not-initialized toast and leaves
        // isPurchasedProduct false.
        activity.findViewById<android.view.View>(R.id.upgradePremiumBtn).performClick()
        assertEquals(
            "Billing not initialized. Please try after a few seconds ...",
            ShadowToast.getTextOfLatestToast()
        )
        assertFalse(SharedPrefUtils(app).isPurchasedProduct())
        // Five seconds pass before btnContinue is tapped, after which HomeActivity must be the
        // next start.
        idle(5000)
        activity.findViewById<android.view.View>(R.id.btnContinue).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun loadingOpensHomeAfterItsDelay() {
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        idle(1000)
        // Nothing has started after 1000 ms, and HomeActivity has started after another 1000 ms,
        // so the delay ends after the first second and by the second.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        idle(1000)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun spinTurnsTheWheelAndShowsTheWonPoints() {
        // Seeds 100 points so the win can be checked as a difference: if getPoints returns 130
        // after the spin, the dialog must read "Won 30 points".
        SharedPrefUtils(app).savePointsWon(100) // points from an earlier visit
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btnSpinnerInner).performClick()
        assertNotNull(activity.findViewById<android.view.View>(R.id.btnSpinner).animation)
        // The wheel's animation is checked right after the tap; five seconds then pass before the
        // dialog and stored points are read.
        idle(5000)
        val points = SharedPrefUtils(app).getPoints()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        assertEquals("Won ${points - 100} points", dialog.findViewById<TextView>(R.id.middleView).text.toString())
        dialog.findViewById<TextView>(R.id.applyTv).performClick()
        // The points label shows the total after a leading space, for example " 130" for 130
        // points.
        assertEquals(" $points", activity.findViewById<TextView>(R.id.txtPoints).text.toString())
    }
}
