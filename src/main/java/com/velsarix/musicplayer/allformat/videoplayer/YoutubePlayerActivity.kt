/*
 * Shows a movie detail screen for the VideoModel passed in the intent and hands trailer playback
 * to the YouTube app. On create, two coroutines run on separate jobs. One fetches the movie
 * details and the trailer key from the TMDB API and fills the text, rating and poster views. The
 * other fetches recommendations into a horizontal list. The watch button acts only after a trailer
 * key is stored in videoYid; it stops the music service, then opens the trailer either through an
 * interstitial ad or directly. Both jobs are cancelled in onDestroy, and going back may show an
 * ad.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import com.velsarix.musicplayer.allformat.videoplayer.utils.TmdbApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.app.NotificationManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.InterstitialAd
import com.google.android.youtube.player.YouTubeIntents
import com.velsarix.musicplayer.allformat.videoplayer.adapter.MoviesAdapter
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.service.MusicPlayerService
import com.velsarix.musicplayer.allformat.videoplayer.utils.GlideApp
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.TimeUnit

const val key: String = "YOUR_API_KEY"

class YoutubePlayerActivity : AppCompatActivity() {
    /**
     * Each fetch coroutine has its own Job so onDestroy can cancel both; the scopes give no
     * dispatcher, so launch runs on Dispatchers.Default.
     */
    private val detailsJob = Job()
    private val recommendationsJob = Job()
    /**
     * Set to true when the watch button starts a trailer.
     */
    var started = false
    /**
     * Follows model: it is first set from the intent, then replaced by the fetched details.
     */
    var prevPlayed: VideoModel? = null
    var model: VideoModel? = null
    var mInterstitialAd: InterstitialAd? = null
    var mInterstitialAdFb: com.facebook.ads.InterstitialAd? = null
    private lateinit var sp: SharedPrefUtils
    /**
     * Recommended movies; this stays empty if the request fails or the model has no videoId.
     */
    var rvideos: ArrayList<VideoModel> = arrayListOf()
    /**
     * YouTube key of the trailer; it is empty until getVideoId finds one, and while it is empty
     * the watch button does nothing.
     */
    var videoYid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_player)

        // If the extra is missing, model is null and both coroutines return early, so the loading
        // overlay stays visible and the list is never made visible here.
        model = intent.getSerializableExtra("VideoModel") as VideoModel?
        prevPlayed = model
        sp = SharedPrefUtils(this)

        // The overlay stays up until the details block below hides it.
        findViewById<ConstraintLayout>(R.id.lytDetailsLoad).setVisibility(View.VISIBLE)
        CoroutineScope(detailsJob).launch() {
            if (model == null) return@launch
            if (model?.videoId != null) {
                // the details model has no id, so keep the original one for the trailer lookup
                val videoId = model?.videoId
                // model is replaced by a new object from the details call; if that request fails,
                // the views below are filled from an empty VideoModel.
                model = getLatestMovieDetails(model!!)
                // This runs after the details call in the same coroutine; only its effect on
                // videoYid is used, not its return value.
                getVideoId(videoId)
            }
            // View updates are switched to the main thread.
            withContext(Dispatchers.Main) {
                prevPlayed = model
                findViewById<TextView>(R.id.txtTitle).setText(model!!.videoTitle)
                // The details model reuses fields: size holds the genre list, destination the
                // overview, resolution the vote count and videoUrl the average vote, as set in
                // getLatestMovieDetails.
                findViewById<TextView>(R.id.txtGenre).setText(model!!.size)
                findViewById<TextView>(R.id.txtOverview).setText(model!!.destination)
                findViewById<TextView>(R.id.txtRating).setText(model!!.resolution + " votes")

                try {
                    if (model!!.videoUrl != null && model!!.videoUrl != "") {
                        // The 0 to 10 average vote is mapped to five stars; for example, "7.4"
                        // gives 0.74 and a rating of 3.7. A non-numeric string throws, the
                        // exception is swallowed, and the bar is left unchanged.
                        var rate = model!!.videoUrl!!.toFloat() / 10
                        findViewById<RatingBar>(R.id.ratingBar2).setRating(rate * 5)
                    }
                } catch (e: Exception) {
                }

                GlideApp.with(this@YoutubePlayerActivity).asBitmap().load(model!!.videoUri)
                    .disallowHardwareConfig().placeholder(R.drawable.no_thumb)
                    .error(R.drawable.no_thumb).into(findViewById<ImageView>(R.id.vidImage))
                findViewById<ConstraintLayout>(R.id.lytDetailsLoad).setVisibility(View.GONE)
            }
        }

        // This runs in parallel with the details coroutine, so the two can finish in either order.
        CoroutineScope(recommendationsJob).launch() {
            if (model == null) return@launch
            if (model?.videoId != null) {
                // Without a videoId the adapter receives the empty list.
                rvideos = getRecomended(model!!)
            }
            withContext(Dispatchers.Main) {
                findViewById<RecyclerView>(R.id.rvMovies).setVisibility(View.VISIBLE)
                val adapter = MoviesAdapter(rvideos, true, rvideos)
                findViewById<RecyclerView>(R.id.rvMovies)?.setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.rvMovies)?.setAdapter(adapter)
                // A horizontal grid with a span count of 1 lays the items out in one row that
                // scrolls sideways.
                findViewById<RecyclerView>(R.id.rvMovies)!!.setLayoutManager(
                    GridLayoutManager(
                        findViewById<RecyclerView>(
                            R.id.rvMovies
                        ).context!!, 1, GridLayoutManager.HORIZONTAL, false
                    )
                )
            }
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { v ->
            onBackPressed()
        }

        try {
            // Bounces the watch button 100 times at 1500 ms each; any failure to start the
            // animation is ignored.
            YoYo.with(Techniques.Bounce).duration(1500).repeat(100).playOn(findViewById<ConstraintLayout>(R.id.btnWatch))

        } catch (e: Exception) {
        }
        findViewById<ConstraintLayout>(R.id.btnWatch).setOnClickListener { v ->
            if (videoYid != "") {
                started = true
                try {
                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Notification 123 is cancelled and MusicPlayerService is stopped before the
                    // trailer opens; any exception here is ignored and the flow still reaches
                    // showIntersAd.
                    notificationManager!!.cancel(123)
                    val intent =
                        Intent(this@YoutubePlayerActivity, MusicPlayerService::class.java)
                    stopService(intent)
                } catch (e: java.lang.Exception) {
                }
                showIntersAd()
            }
        }
    }

    /**
     * Does nothing unless the device can resolve a YouTube play intent. Purchased users and
     * offline devices get the trailer directly. Otherwise, ad type 17 from prefs chooses the path:
     * 1 and 2 set a priority before showing, 3 and 4 show without setting one, and each receives
     * the trailer intent.
     */
    private fun showIntersAd() {

        if (YouTubeIntents.canResolvePlayVideoIntent(this)) {
            // The two flags are the fullscreen and finishOnEnd options of
            // createPlayVideoIntentWithOptions, so playback is not forced fullscreen and the
            // player closes when the video ends.
            val intent = YouTubeIntents.createPlayVideoIntentWithOptions(this, videoYid, false, true)
            if (!sp.isPurchasedProduct()) {
                if (Util().isOnline(applicationContext)) {
                    val ad = com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd()
                    when (sp.getAdTypeIntrs(17)) {
                        1 -> {
                            ad.setPriority("admob")
                            ad.adMobShow(this, intent)
                        }
                        2 -> {
                            ad.setPriority("fb")
                            ad.showFbCloseOnly(this, intent)
                        }
                        3 -> {
                            ad.adMobShow(this, intent)
                        }
                        4 -> {
                            ad.showFbCloseOnly(this, intent)
                        }
                        else -> {
                            // Any ad type other than 1 to 4 opens the trailer with no ad.
                            startActivity(intent)
                        }
                    }
                } else startActivity(intent)
            } else startActivity(intent)
        }
    }

    /**
     * Opens the trailer directly with the same intent options as showIntersAd, skipping the ad and
     * service handling; a missing YouTube handler is caught and ignored.
     */
    private fun startNewActivity() {
        if (videoYid != "") {
            try {
                started = true
                startActivity(
                    YouTubeIntents.createPlayVideoIntentWithOptions(
                        this,
                        videoYid,
                        false,
                        true
                    )
                )
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    // Looks up the first trailer of the movie and stores its YouTube key in videoYid.
    suspend fun getVideoId(videoId: Long?): VideoModel = withContext(Dispatchers.IO) {
        // The returned VideoModel is always this fresh empty one; the result that matters is the
        // videoYid written below.
        var video = VideoModel()
        try {
            // Each request is bounded to 5 s for connect, write and read, and to 10 s for the
            // whole call.
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS) // connect timeout
                .writeTimeout(5, TimeUnit.SECONDS) // write timeout
                .readTimeout(5, TimeUnit.SECONDS) // read timeout
                .callTimeout(10, TimeUnit.SECONDS) // call timeout
                .build()
            val request = Request.Builder()
                .url("${TmdbApi.baseUrl}/movie/${videoId}/videos?api_key=YOUR_TMDB_API_KEY&language=en-US")
                .get()
                .build()
            val response = client.newCall(request).execute()
            val json = response.body!!.string()
            val jsonObject = JSONObject(json)
            // A missing or non-array results value throws and is logged, leaving videoYid
            // unchanged.
            val jsonArrayResults = jsonObject.get("results") as JSONArray

            // Only the first entry of results is used, whatever its kind; an empty array leaves
            // videoYid unchanged.
            if (jsonArrayResults.length() > 0) {
                var obj = jsonArrayResults.getJSONObject(0);
                videoYid = obj.get("key").toString()
            }
            response.body!!.close()
        } catch (e: Exception) {
            Log.e("TrendingFragment", "Exception: getLatestMovieDetails(), " + e.message);
        }

        video
    }

    /**
     * Builds a new VideoModel from the movie endpoint and reads the input only for its id. Any
     * failure, such as a missing key or a title or overview that is not a string, is logged, and
     * the model is returned with whatever fields were set before the error.
     */
    suspend fun getLatestMovieDetails(video: VideoModel): VideoModel = withContext(Dispatchers.IO) {
        var details = VideoModel()
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS) // connect timeout
                .writeTimeout(5, TimeUnit.SECONDS) // write timeout
                .readTimeout(5, TimeUnit.SECONDS) // read timeout
                .callTimeout(10, TimeUnit.SECONDS) // call timeout
                .build()
            val request = Request.Builder()
                .url("${TmdbApi.baseUrl}/movie/${video.videoId}?api_key=YOUR_TMDB_API_KEY&language=en-US")
                .get()
                .build()
            val response = client.newCall(request).execute()
            val json = response.body!!.string()
            val jsonObject = JSONObject(json)
            val genre = jsonObject.getJSONArray("genres")
            var genreList: String = ""
            if (genre.length() > 0) {
                // Each genre name is prepended, so the list comes out reversed; for example,
                // Action, Drama, Crime gives "Crime | Drama | Action".
                for (i in 0 until genre.length()) {
                    var genreJson = genre.getJSONObject(i)
                    if (genreJson != null) {
                        var title = genreJson!!.get("name")
                        if (genreList != "") {
                            genreList = "$title | " + genreList
                        } else genreList = title.toString()
                    }
                }
            }
            val rate = jsonObject.get("vote_average")
            val voteCount = jsonObject.get("vote_count")
            val title = jsonObject.get("title")
            val desc = jsonObject.get("overview")
            val image = jsonObject.get("poster_path")

            // The poster path is appended to the original-size image base URL, and Glide later
            // loads it from videoUri.
            details.videoUri = "https://image.tmdb.org/t/p/original/${image}"
            details.videoTitle = title as String
            details.destination = desc as String
            details.size = genreList
            details.resolution = voteCount.toString()
            // The average vote is stored as text and converted back to a number for the rating bar
            // in onCreate.
            details.videoUrl = rate.toString()
            details.videoDuration = "stream"
            response.body!!.close()

        } catch (e: Exception) {
            Log.e("TrendingFragment", "Exception: getLatestMovieDetails(), " + e.message);
        }

        details
    }

    /**
     * Maps each recommendation to a VideoModel with id, title, release date and poster URL. A
     * failure on any entry, such as a missing key or a non-numeric id, ends the loop, and only the
     * entries added before it are kept.
     */
    suspend fun getRecomended(video: VideoModel): ArrayList<VideoModel> =
        withContext(Dispatchers.IO) {
            var movies: ArrayList<VideoModel> = arrayListOf();
            try {
                // A default OkHttpClient is used here, without the explicit timeouts set for the
                // other two requests.
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url("${TmdbApi.baseUrl}/movie/${video.videoId}/recommendations?api_key=YOUR_TMDB_API_KEY&language=en-US")
                    .get()
                    .build()
                val response = client.newCall(request).execute()
                val json = response.body!!.string()
                val jsonObject = JSONObject(json)
                val jsonArrayResults = jsonObject.getJSONArray("results")

                if (jsonArrayResults.length() > 0) {
                    for (i in 0 until jsonArrayResults.length()) {
                        var movieJson = jsonArrayResults.getJSONObject(i)
                        var image = "https://image.tmdb.org/t/p/original/" + movieJson!!.get("poster_path").toString()
                        var title = movieJson!!.get("title").toString()
                        var date = movieJson!!.get("release_date").toString()
                        var videoId = movieJson!!.get("id").toString()
                        var model = VideoModel()
                        // toLong throws on a non-numeric id, which ends the loop as described
                        // above.
                        model.videoId = videoId.toLong()
                        model.videoTitle = title
                        model.dateTaken = date
                        model.videoUri = image
                        movies.add(model)
                    }
                }
                response.body!!.close()
            } catch (e: Exception) {
                Log.e("TrendingFragment", "Exception: getLatestMovieDetails(), " + e.message);
            }

            movies
        }

    /**
     * Cancels both fetch jobs before the base class tears the activity down.
     */
    override fun onDestroy() {
        recommendationsJob.cancel()
        detailsJob.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // super runs first and finishes the screen; an interstitial may then show for online users
        // who have not purchased.
        super.onBackPressed()
        if (!sp.isPurchasedProduct()) {
            if (Util().isOnline(this)) {
                val ad = com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd()
                // Ad type 28 picks the same four paths as showIntersAd, using the close variants
                // with null instead of an intent; any other value shows nothing.
                when (sp.getAdTypeIntrs(28)) {
                    1 -> {
                        ad.setPriority("admob")
                        ad.adMobShowClose(this, null)
                    }
                    2 -> {
                        ad.setPriority("fb")
                        ad.showFbClose(this, null)
                    }
                    3 -> {
                        ad.adMobShowClose(this, null)
                    }
                    4 -> {
                        ad.showFbClose(this, null)
                    }
                }
            }
        }
    }
}
