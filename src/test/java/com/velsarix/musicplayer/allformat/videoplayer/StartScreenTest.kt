package com.velsarix.musicplayer.allformat.videoplayer

import android.content.Intent
import android.os.Looper
import android.view.View
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * J1: the splash screen as the manifest starts it. Offline, remote config falls back to the XML
 * defaults, which reach SharedPrefUtils; the ads answer no fill, the Start button still shows and
 * leads to PermissionsActivity on a first run; the policy link opens a browser intent.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun run(seconds: Int) = repeat(seconds * 10) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun splashAppliesDefaultsAndStartLeadsToPermissions() {
        TestServers.startFirebase()
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        run(16)

        assertTrue(SharedPrefUtils(app).intersType("is_admob_splash_inters") > 0)
        val start = main.findViewById<View>(R.id.btnStart)
        assertEquals(View.VISIBLE, start.visibility)

        main.findViewById<View>(R.id.txtPolicy).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)

        start.performClick()
        run(2)
        assertEquals(PermissionsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
