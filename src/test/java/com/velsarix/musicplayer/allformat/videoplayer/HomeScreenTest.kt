/*
 * Drives HomeActivity through one long test in two launches. The first launch carries a "dir"
 * extra and checks the video destination, the DashboardFragment's directoryname and a started
 * BackgroundVideoService. The second is a plain launch that switches bottom-navigation tabs,
 * presses back and confirms the exit dialog. navController pulls the NavController out of the
 * NavHostFragment so each step can compare destination ids. Storage permissions are granted and
 * DeviceMedia is installed before either activity is built with setup().
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.content.Intent
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velsarix.musicplayer.allformat.videoplayer.service.BackgroundVideoService
import com.velsarix.musicplayer.allformat.videoplayer.ui.dashboard.DashboardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * J5: HomeActivity starts on the video tab with the "dir" extra handed to it as a graph argument,
 * starts BackgroundVideoService, a tab tap moves to that tab, and back on the video tab asks before
 * leaving; Exit closes the app.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric holds
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Looks the NavHostFragment up by its container id; the cast throws if that id holds null or
     * another fragment type.
     */
    private fun navController(activity: HomeActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    @Test
    fun videoTabFirstTabsSwitchAndBackAsksBeforeExit() {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        DeviceMedia.install(null)

        val withDir = Intent(app, HomeActivity::class.java).putExtra("dir", "/sdcard/Movies")
        val folderHome = Robolectric.buildActivity(HomeActivity::class.java, withDir).setup().get()
        idle()
        assertEquals(R.id.navigation_home, navController(folderHome).currentDestination!!.id)
        val host = folderHome.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        val dashboard = host.childFragmentManager.primaryNavigationFragment as DashboardFragment
        assertEquals("/sdcard/Movies", dashboard.directoryname)
        // Reads nextStartedService until it returns null, collecting every recorded service start,
        // so the check passes wherever BackgroundVideoService falls in that order.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(BackgroundVideoService::class.java.name in started)

        // A second launch without the extra, used for the tab switching and the exit flow.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        idle()
        val navView = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Setting selectedItemId acts as a tab tap; the destination is read only after idle().
        navView.selectedItemId = R.id.navigation_notifications
        idle()
        assertEquals(R.id.navigation_notifications, navController(activity).currentDestination!!.id)
        navView.selectedItemId = R.id.navigation_home
        idle()
        assertEquals(R.id.navigation_home, navController(activity).currentDestination!!.id)

        // On the video tab back does not finish straight away: the dialog headed "Exit
        // Application" must be showing, and only a click on its applyTv view leaves the activity
        // finishing.
        activity.onBackPressed()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Exit Application", dialog.findViewById<TextView>(R.id.headerTv2).text.toString())
        dialog.findViewById<TextView>(R.id.applyTv2).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
