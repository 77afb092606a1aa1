/*
 * Exercises the movies tab of HomeActivity against the TMDB server that TestServers starts, and
 * stops it after every test. openMoviesTab grants storage, launches HomeActivity and switches to
 * the movies tab to reach the TrendingFragment. shown turns the fragment's RecyclerView and
 * allvideos into a title list that waitFor conditions compare. The first test runs popular,
 * upcoming and search lists, then follows a row into YoutubePlayerActivity and its Watch intent.
 * The other two cover a load with the server gone, and a search left before its titles arrive
 * followed by the back key.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velsarix.musicplayer.allformat.videoplayer.ui.trending.TrendingFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J12: the movies tab lists TMDB's lists (served by the stand-in from stubs/tmdb/movies.json), tabs and
 * search reload it, a movie opens its details with trailer and recommendations, and Watch hands the
 * trailer to YouTube. With the server gone the tab shows its "no movies" state.
 */
@RunWith(RobolectricTestRunner::class)
class MoviesTabTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The movies tab's fragment is the nav host's primary navigation fragment once the tab is
     * selected; the cast throws if another destination is primary.
     */
    private fun openMoviesTab(): TrendingFragment {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        DeviceMedia.install(null)
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        idle()
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_movies
        idle()
        val host = home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment as TrendingFragment
    }

    /**
     * Returns null while the list is hidden or has no child rows, so waitFor conditions keep
     * waiting rather than matching allvideos before it is shown; a null title becomes an empty
     * string.
     */
    private fun shown(fragment: TrendingFragment): List<String>? {
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.rvMovies)
        if (rv.visibility != View.VISIBLE || rv.childCount == 0) return null
        return fragment.allvideos.map { it.videoTitle ?: "" }
    }

    /**
     * Runs after every test, including serverDownShowsNoMovies, which has already stopped the
     * server itself.
     */
    @After
    fun stopServer() = TestServers.stopTmdb()

    @Test
    fun tabsSearchDetailsAndWatch() {
        TestServers.startTmdb()
        val fragment = openMoviesTab()
        // The list shown on opening must hold eight titles with "Orbit of Ash" first.
        waitFor("popular list", 150) { shown(fragment)?.size == 8 }
        assertEquals("Orbit of Ash", shown(fragment)!![0])

        fragment.requireView().findViewById<View>(R.id.btnUpcoming).performClick()
        waitFor("upcoming list", 150) { shown(fragment) == listOf("Quiet Planet", "Snowbound Express") }

        // hideSearch is called with the query "paper" directly; exactly two titles must come back,
        // in this order.
        fragment.hideSearch("paper")
        waitFor("search results", 150) { shown(fragment) == listOf("Paper Moon Heist", "The Paper Garden") }

        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.rvMovies)
        // Drains the starts recorded on the application, so the read after the row click sees only
        // what that click started.
        while (shadowOf(app).nextStartedActivity != null) Unit
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(YoutubePlayerActivity::class.java.name, details.component!!.className)

        // The Intent from the row click is fed to a new YoutubePlayerActivity to check its title,
        // genres joined by " | ", vote count, trailer key and six recommendations.
        val player = Robolectric.buildActivity(YoutubePlayerActivity::class.java, details).setup().get()
        waitFor("details", 150) { player.findViewById<TextView>(R.id.txtTitle).text.toString() == "Paper Moon Heist" }
        assertEquals("Thriller | Action | Comedy",
            player.findViewById<TextView>(R.id.txtGenre).text.toString())
        assertEquals("1045 votes", player.findViewById<TextView>(R.id.txtRating).text.toString())
        waitFor("trailer key", 150) { player.videoYid == "pMnHsT9kL4v" }
        val recommended = player.findViewById<RecyclerView>(R.id.rvMovies)
        waitFor("recommendations", 150) { recommended.visibility == View.VISIBLE && (recommended.adapter?.itemCount ?: 0) > 0 }
        assertEquals(6, recommended.adapter!!.itemCount)

        // An app that takes YouTube watch links, so the play intent can resolve.
        val youtube = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.google.android.youtube"; name = "WatchActivity" }
        }
        // The ResolveInfo is registered for a VIEW intent on the watch URL with an empty v
        // parameter.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=")), youtube
        )
        // Drained again so the next read after the Watch click returns the VIEW intent and not an
        // earlier start.
        while (shadowOf(app).nextStartedActivity != null) Unit
        player.findViewById<View>(R.id.btnWatch).performClick()
        idle()
        val watch = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, watch.action)
        // The trailer key checked above is appended to the watch URL.
        assertEquals("https://www.youtube.com/watch?v=pMnHsT9kL4v", watch.dataString)
    }

    @Test
    fun serverDownShowsNoMovies() {
        // Stopped right after starting, so the tab opens with the server gone.
        TestServers.startTmdb()
        TestServers.stopTmdb()
        val fragment = openMoviesTab()
        val none = fragment.requireView().findViewById<TextView>(R.id.txtNovideos)
        waitFor("no-movies text", 150) { none.visibility == View.VISIBLE }
        // After the failed load the progress bar is INVISIBLE rather than GONE, and allvideos
        // stays empty.
        assertEquals(View.INVISIBLE, fragment.requireView().findViewById<View>(R.id.progressBar2).visibility)
        assertTrue(fragment.allvideos.isEmpty())
    }

    @Test
    fun searchLeftBeforeTitlesAndBackKeyOpensMoviesOnce() {
        // lateinit because it is assigned inside the crashesDuring block and read after it.
        lateinit var host: NavHostFragment
        // The throwables collected during the block are compared with an empty list.
        val errors = crashesDuring {
            TestServers.startTmdb()
            host = openMoviesTab().parentFragment as NavHostFragment
            host.navController.navigate(R.id.navigation_search_trending)
            host.childFragmentManager.executePendingTransactions()
            // The user moves on before the titles arrive; the search stays in the back stack without a view.
            host.navController.navigate(R.id.navigation_notifications)
            host.childFragmentManager.executePendingTransactions()
            // idle() runs twenty times while the search entry sits in the back stack without a
            // view.
            repeat(20) { idle() }
        }
        assertEquals(emptyList<Throwable>(), errors)

        val nav = host.navController
        // Popping brings the search destination back, whose field is then found through the host's
        // view.
        nav.popBackStack()
        idle()
        val field = host.requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie)
        // ACTION_DOWN of the back key must be consumed by the search field; ACTION_UP follows so a
        // full key press is delivered.
        assertTrue(field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        // Movies ends up on top with the search entry right beneath it, so the back key pushed one
        // movies destination instead of popping the search.
        assertEquals(R.id.navigation_movies, nav.currentDestination!!.id)
        assertEquals(R.id.navigation_search_trending, nav.previousBackStackEntry!!.destination.id)
    }
}
