package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.gson.Gson
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.Settings
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.service.MusicPlayerService
import com.velsarix.musicplayer.allformat.videoplayer.ui.dialogue.InfoDialog
import com.velsarix.musicplayer.allformat.videoplayer.utils.IntersAdUtil
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.RequestCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class VideoPlayerActivity : AppCompatActivity() {
    var TAG = "VideoPlayerActivity"

    var counter = 0

    /**
     * Written only by checkPIPPermission, which copies isInPictureInPictureMode into it.
     */
    var isPIPModeeEnabled = true
    private lateinit var sp: SharedPrefUtils

    /**
     * Media location handed to MediaItem.fromUri in initializePlayer; set from vidModel.videoUrl
     * by initVideos and the navigation handlers, and saved and restored with the instance state.
     */
    var url: String? = null

    /* Stream Url */
    var is_stream_url = false
    /**
     * The single ExoPlayer instance; it is null from releasePlayer until the next loadPlayer, and
     * every use goes through a null check or let.
     */
    var player: SimpleExoPlayer? = null

    /**
     * The player that the controls, speed settings and onResume act on; it changes only through
     * setCurrentPlayer.
     */
    internal var currentPlayer: Player? = null

    /**
     * These three are filled by releasePlayer from the player being torn down and read by
     * initializePlayer when it prepares the next one, so a position carries over across a rebuild.
     */
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    /**
     * Video being shown; onCreate fills it from the intent and the navigation and replay handlers
     * replace it, always before initVideos reads it.
     */
    var model: VideoModel? = null
    lateinit var vidModel: VideoModel
    /**
     * Declared before the two listener fields below, because property initializers run in
     * declaration order and those fields pass this value to their constructors.
     */
    var activity = this
    /**
     * Holds the negation of the flag passed to onPictureInPictureModeChanged, so it becomes true
     * once the window leaves PiP; onResume then skips seeking and onStop finishes the activity.
     */
    var isInPipMode = false
    /**
     * Set true on every PiP change, entering or leaving; onStop clears it when it finishes the
     * activity, and while it is true onBackPressed and startNewActivity launch HomeActivity
     * without extra flags.
     */
    var isPlayingInPipMode = false
    /**
     * onResume resets this to false; while it is true, onPause skips automatic PiP and onStop
     * releases the player unconditionally.
     */
    var isCasting = false
    /**
     * Raised just before ShareScreenActivity starts so the following onPause does not push the
     * video into PiP; onPause lowers it again at its end.
     */
    var isShareOn = false
    var repeatVideo = false
    var timer: CountDownTimer? = null
    /**
     * Pending callbacks on this main-thread handler are removed whenever the user navigates, a
     * player is built, or the activity stops, goes back or is destroyed.
     */
    var autoPlayHandler: Handler? = null
    var pipModeHandler: Handler? = null
    /**
     * Videos left through the next buttons; while it is non-empty the previous buttons act and
     * initVideos re-enables the previous icon.
     */
    var playedVideos = ArrayList<VideoModel>()

    /**
     * Parent jobs for background work. A cancelled Job cannot start new children, which is why
     * initVideos replaces localVideosJob with a fresh one after each cancel.
     */
    private var localVideosJob = Job()
    private var streamVideosJob = Job()
    var getNextStreamJob = Job()
    var ntime = 5
    var pTime = 5

    /**
     * Set true in onStart and false on manual navigation, pause, stop and back.
     */
    var showNextVideo = true

    /**
     * Registered in a field initializer so the registration happens while the activity is being
     * constructed, before it reaches STARTED, which registerForActivityResult requires.
     */
    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), NoOpActivityResultCallback
        )

    var mInterstitialAdFb: com.facebook.ads.InterstitialAd? = null
    /**
     * Needs sp to be set, so it can only run after onCreate assigns it. Load errors are ignored
     * and leave the ad object unloaded, and closing a shown ad leads to startNewActivity, which
     * leaves for HomeActivity.
     */
    fun loadIntersFb(activity: Activity) {
        mInterstitialAdFb = com.facebook.ads.InterstitialAd(activity, sp.getId("fbintersid"))
        var adlistener: InterstitialAdListener = object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad?) {}
            override fun onInterstitialDismissed(ad: Ad?) {
                startNewActivity()
            }

            override fun onError(ad: Ad?, adError: AdError?) {}
            override fun onAdLoaded(ad: Ad?) {

            }

            override fun onAdClicked(ad: Ad?) {}
            override fun onLoggingImpression(ad: Ad?) {}
        }
        mInterstitialAdFb!!.loadAd(
            mInterstitialAdFb!!.buildLoadAdConfig()
                .withAdListener(adlistener)
                .build()
        )
    }

    var mInterstitialAd: InterstitialAd? = null

    /**
     * AdMob counterpart of loadIntersFb, with the unit id also read through sp. The listener is
     * attached right after loadAd; only onAdClosed does work, ending in startNewActivity, while
     * load results pass straight to the base class.
     */
    fun loadInters(activity: Activity) {

        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd!!.setAdUnitId(sp.getId("admobintersid"))
        val adRequest: AdRequest = AdRequest.Builder().build()
        mInterstitialAd!!.loadAd(adRequest)
        mInterstitialAd!!.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
            }

            override fun onAdClosed() {
                //proceed to the next activity.
                startNewActivity()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
            }
        })
    }

    /**
     * Plain holder that Gson turns into JSON in saveEqualizerSettings; seekbarpos starts as five
     * zeros.
     */
    class EqualizerSettings {
        var bassStrength = 0.toShort()
        var presetPos = 0
        var reverbPreset: Short = 0
        var seekbarpos: IntArray = IntArray(5)
    }

    /**
     * Both listeners are created once for this activity; loadPlayer adds them to every new player
     * and releasePlayer removes them before that player is released.
     */
    private var playerListener: PlayerListener = PlayerListener(activity)
    private val activityPlayerListener = VideoPlayerActivityPlayerListener(activity)
    /**
     * Reads the first row returned for the URI and copies whichever MediaStore columns exist into
     * a new VideoModel, using empty strings or zero for missing ones. Returns null when the query
     * yields no cursor, no rows, or throws before the model is created; an exception after that
     * point is swallowed and returns the partly filled model.
     */
    private fun getVideoDetails(data: Uri): VideoModel? {

        var title: String? = ""
        var resolution: String? = ""
        var path: String? = ""
        var uri: Uri? = null
        var size: String? = ""
        var duration: Long = 0
        var date_taken: Long = 0

        var model: VideoModel? = null
        val contentResolver: ContentResolver = this.contentResolver
        try {
            // A null projection requests every column, so each read below first checks
            // getColumnIndex against -1, as providers outside MediaStore may omit columns.
            val cursor = contentResolver.query(
                data, null, null,
                null, null
            )
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.count > 0) {
                        model = VideoModel()
                        // TITLE is preferred and DISPLAY_NAME is the fallback; with neither column
                        // present the title is an empty string.
                        title = if (cursor.getColumnIndex(MediaStore.Video.Media.TITLE) != -1) {
                            cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))
                        } else if (cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME) != -1) {
                            cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
                        } else {
                            ""
                        }
                        // Duration is read only on Android Q and above, as a string parsed to
                        // Long; earlier versions and null values give 0.
                        duration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cursor.getColumnIndex(
                                MediaStore.Video.Media.DURATION
                            ) != -1
                        ) {
                            if (cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) != null) {
                                cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)).toLong()
                            } else {
                                0
                            }
                        } else {
                            0
                        }

                        date_taken = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cursor.getColumnIndex(
                                MediaStore.Video.Media.DATE_ADDED
                            ) != -1
                        ) {
                            if (cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)) != null) {
                                cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)).toLong()
                            } else {
                                0
                            }
                        } else {
                            0
                        }

                        // A missing or null _ID leaves uri null. uri.toString() below then yields
                        // the text "null", which the check after the try replaces with the
                        // original data URI.
                        val vidId = if (cursor.getColumnIndex(MediaStore.Video.Media._ID) != -1 &&
                            !cursor.isNull(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                        )
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)) else null
                        uri = null
                        if (vidId != null) {
                            uri = ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                vidId.toLong()
                            )
                        }
                        // From Android R on, RESOLUTION comes straight from the cursor with "p"
                        // appended. Below R the height is read by opening a MediaPlayer on the
                        // content URI, and that player is released immediately; any failure leaves
                        // the resolution empty.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION) != -1) {
                                resolution =
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION)) + "p"
                            }
                        } else if (uri != null) {
                            try {
                                val mp = MediaPlayer.create(this, uri);
                                resolution = mp.videoHeight.toString() + "p"
                                mp.release()
                            } catch (e: Exception) {
                            }
                        }

                        if (cursor.getColumnIndex(MediaStore.Video.Media.SIZE) != -1)
                            size = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))

                        // An empty value or the literal text "null" becomes "0" so the Long parse
                        // below gets a number.
                        if (size != null && (size.isEmpty() || size == "" || size == "null")) {
                            size = "0"
                        }
                        // Keeps only the name of the parent folder. For example, a DATA value of
                        // /storage/emulated/0/Movies/clip.mp4 gives fileName clip.mp4, then
                        // /storage/emulated/0/Movies after removing "/clip.mp4", and finally
                        // Movies.
                        if (cursor.getColumnIndex(MediaStore.Video.Media.DATA) != -1) {
                            val dataPath =
                                cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                            val fileName = dataPath?.substringAfterLast('/')
                            path =
                                cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                                    ?.replace("/$fileName", "")

                            path = path?.substringAfterLast('/')
                        }

                        // A null title leaves the model with its default fields, although it is
                        // still returned.
                        if (title != null) {
                            if (size != null) {
                                // Turns the byte count into a human-readable size string; a value
                                // that does not parse as a Long throws here and ends in the outer
                                // catch.
                                size = Formatter.formatFileSize(this, size.toLong())
                            }
                            model.videoTitle = title
                            model.videoUri = uri.toString()
                            model.videoUrl = uri.toString()
                            model.videoDuration = Util().timeConversion(duration)
                            model.dateTaken = Util().getShortDate(date_taken)
                            model.resolution = resolution.toString()
                            model.destination = path
                            model.size = size
                        }
                    }
                }
                cursor.close()
            }
        } catch (e: Exception) {
        }

        // Ensures a playable location: when no _ID URI was built, the URI this method was called
        // with is used.
        if (model != null) {
            if ((model.videoUrl == null) || (model.videoUrl == "null")) {
                model.videoUrl = data.toString()
            }
        }
        return model
    }

    // Changing active player
    private fun setCurrentPlayer(currentPlayer: Player?) {
        // Identity check, so passing the current player again changes nothing.
        if (this.currentPlayer === currentPlayer) {
            return
        }

        // The player view is made visible only when the ExoPlayer instance itself becomes current.
        if (currentPlayer === player) {
            val playerView: PlayerView = findViewById(R.id.exoplayerView)
            playerView.visibility = View.VISIBLE
        }
        this.currentPlayer = currentPlayer
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.video_menu, menu)
        return true
    }

    /**
     * The toolbar's up arrow behaves exactly like back, so it also releases the player, records
     * history and may show an ad.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    internal fun setVideoTitle(title: String?) {
        supportActionBar?.title = title
    }

    /**
     * Sets up ads, the toolbar, the source video and every control listener. Playback does not
     * start here, because nothing in this method calls loadPlayer or initVideos.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_player)
        // sp must be set before any ad loader runs, as both read their unit ids from it.
        sp = SharedPrefUtils(this)
        if (!sp.isPurchasedProduct()) {
            if (Util().isOnline(applicationContext)) {
                // Ad type 1 or 2 loads both networks, 3 loads only AdMob, 4 only the Facebook ad,
                // and any other value loads nothing; purchased users and offline devices skip this
                // entirely.
                when (sp.getAdTypeIntrs(16)) {
                    1, 2 -> {
                        loadInters(this)
                        loadIntersFb(this)
                    }
                    3 ->
                        loadInters(this)
                    4 ->
                        loadIntersFb(this)
                }
            }
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back_btn)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // onCreate runs on the main thread, so myLooper is the main looper and the non-null
        // assertion holds.
        autoPlayHandler = Handler(Looper.myLooper()!!)
        pipModeHandler = Handler(Looper.myLooper()!!)
        if (intent?.type?.startsWith("video/") == true) {
            val data: Uri? = intent?.data
            model = data?.let { getVideoDetails(it) }
            if (model != null) {
                if (model!!.videoTitle != null) {
                    setVideoTitle(model!!.videoTitle)
                }
            } else {
                finish()
            }
        } else {
            // finish() does not end this method, which keeps running after each call here; the
            // later model null checks are what keep the following lines from using a missing
            // model.
            if (intent.getExtras() == null) finish()

            if (!intent.hasExtra("VideoModel")) finish()

            model = intent.getSerializableExtra("VideoModel") as VideoModel?

            if (model == null) finish()

            if (model != null) {
                if (model!!.videoUrl == null) finish()
                if (model!!.videoUrl == "") finish()
            }

            // Optional extras: the stream flag and a start offset in milliseconds, which becomes
            // the seek target for the first prepare.
            is_stream_url = intent.getBooleanExtra("is_stream_url", false)
            playbackPosition = intent.getLongExtra("currentPosition", 0)

            if (model != null)
                setVideoTitle(model!!.videoTitle)
        }

        // Shared by both side views to detect repeated taps
        val pointerCountDown = Ref.IntRef()
        val startTime = Ref.ObjectRef<Long?>()
        // Opens InfoDialog full screen over a transparent background; the size is set after show()
        // so that it applies to the created window.
        findViewById<ImageView>(R.id.btnNextOption).setOnClickListener {

            val customDialog = InfoDialog(this)
            customDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            customDialog.setCanceledOnTouchOutside(true)
            customDialog.show()

            customDialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }


        // Double tap on the left side seeks back
        findViewById<ConstraintLayout>(R.id.leftView).setOnTouchListener(BackwardSeekTouchListener(this, pointerCountDown, startTime))

        // Double tap on the right side seeks forward
        findViewById<ConstraintLayout>(R.id.rightView).setOnTouchListener(ForwardSeekTouchListener(this, pointerCountDown, startTime))
        val equlizer_bt = findViewById<ImageView>(R.id.equlizer_bt)
        equlizer_bt.visibility = View.GONE
        equlizer_bt.setOnClickListener {
            player
        }


        // isShareOn is raised first because starting ShareScreenActivity pauses this one and
        // onPause checks it.
        findViewById<ImageView>(R.id.btnShareVideo).setOnClickListener {
            try {
                if (model != null) {
                    isShareOn = true
                    val intent = Intent(this, ShareScreenActivity::class.java)
                    intent.putExtra("vidUri", model?.videoUrl)
                    startActivity(intent)
                }

            } catch (e: Exception) {
            }
        }

        // Deletion looks the video up by its title, not by URI.
        findViewById<ImageView>(R.id.btnDeleteVideo)
            .setOnClickListener { model?.videoTitle?.let { deleteFileUsingDisplayName(this, it) } }

        // Steps back one entry in lstVids. It needs a non-empty playedVideos and a current entry
        // that is not first by title. The entry's position indexes lstVids directly, so a current
        // entry at position 3 moves the current mark to index 2.
        findViewById<ConstraintLayout>(R.id.exo_prevbtn).setOnClickListener {
            showNextVideo = false
            autoPlayHandler?.removeCallbacksAndMessages(null)
            if (playedVideos.size > 0) {
                // The previous icon is greyed and its button disabled at once; initVideos enables
                // them again while playedVideos is non-empty.
                findViewById<ImageView>(R.id.exo_prevbtnicon).setColorFilter(ContextCompat.getColor(this, R.color.disabled))
                findViewById<ConstraintLayout>(R.id.exo_prevbtn).isEnabled = false
                val model = lstVids.firstOrNull() { p -> p.isCurrent == true }
                if (model != null && lstVids.first().videoTitle != model.videoTitle) {
                    model.isCurrent = false
                    lstVids[model.position - 1].isCurrent = true
                    vidModel = lstVids[model.position - 1]
                    if (this.model != vidModel) {
                        this.model = vidModel
                        url = vidModel.videoUrl
                        this.model?.let { setVideoTitle(it.videoTitle) }
                    }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    // releasePlayer must run before loadPlayer, since loadPlayer overwrites player
                    // and releasePlayer only acts on whatever player holds. initVideos(false) then
                    // prepares the new video but pauses it.
                    releasePlayer()
                    loadPlayer()
                    initVideos(false)
                }
            }
        }

        // Steps forward one entry, unless the current entry's title matches the last one. The
        // outgoing video is first added to playedVideos, skipped when contains already reports it,
        // which is what lets the previous buttons act later.
        findViewById<ConstraintLayout>(R.id.exo_nextbtn).setOnClickListener {

            showNextVideo = false
            autoPlayHandler?.removeCallbacksAndMessages(null)

            if (lstVids.size > 0) {

                if (!playedVideos.contains(prevPlayed)) {
                    playedVideos.add(prevPlayed)
                }

                val model = lstVids.firstOrNull() { p -> p.isCurrent == true }
                if (model != null && lstVids.last().videoTitle != model.videoTitle) {
                    model.isCurrent = false
                    // position + 1 is a valid index because the current entry is not last; for
                    // example position 0 moves the current mark to index 1.
                    lstVids[model.position + 1].isCurrent = true
                    vidModel = lstVids[model.position + 1]
                    if (this.model != vidModel) {
                        this.model = vidModel
                        url = vidModel.videoUrl
                        this.model?.let { setVideoTitle(it.videoTitle) }
                    }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    releasePlayer()
                    loadPlayer()
                    initVideos(false)
                }
            }
        }

        // Repeats the exo_prevbtn handler for a second button and disables that same exo_prevbtn
        // rather than itself.
        findViewById<ConstraintLayout>(R.id.exo_prevbtn2).setOnClickListener {

            showNextVideo = false
            autoPlayHandler?.removeCallbacksAndMessages(null)
            if (playedVideos.size > 0) {
                findViewById<ImageView>(R.id.exo_prevbtnicon).setColorFilter(ContextCompat.getColor(this, R.color.disabled))
                findViewById<ConstraintLayout>(R.id.exo_prevbtn).isEnabled = false
                val model = lstVids.firstOrNull() { p -> p.isCurrent == true }
                if (model != null && lstVids.first().videoTitle != model.videoTitle) {
                    model.isCurrent = false
                    lstVids[model.position - 1].isCurrent = true
                    vidModel = lstVids[model.position - 1]
                    if (this.model != vidModel) {
                        this.model = vidModel
                        url = vidModel.videoUrl
                        this.model?.let { setVideoTitle(it.videoTitle) }
                    }

                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    releasePlayer()
                    loadPlayer()
                    initVideos(false)
                }
            }
        }

        // Repeats the exo_nextbtn handler for a second button.
        findViewById<ConstraintLayout>(R.id.exo_nextbtn2).setOnClickListener {

            showNextVideo = false
            autoPlayHandler?.removeCallbacksAndMessages(null)

            if (lstVids.size > 0) {

                if (!playedVideos.contains(prevPlayed)) {
                    playedVideos.add(prevPlayed)
                }

                val model = lstVids.firstOrNull() { p -> p.isCurrent == true }
                if (model != null && lstVids.last().videoTitle != model.videoTitle) {
                    model.isCurrent = false
                    lstVids[model.position + 1].isCurrent = true
                    vidModel = lstVids[model.position + 1]
                    if (this.model != vidModel) {
                        this.model = vidModel
                        url = vidModel.videoUrl
                        this.model?.let { setVideoTitle(it.videoTitle) }
                    }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    releasePlayer()
                    loadPlayer()
                    initVideos(false)
                }
            }
        }

        // Opening the speed panel immediately sets playback to 0.3x; closing it leaves the speed
        // as it is.
        findViewById<ImageView>(R.id.btnSlowMotion).setOnClickListener {
            if (findViewById<ConstraintLayout>(R.id.playbackSpeedLyt).visibility == View.VISIBLE) {
                findViewById<ConstraintLayout>(R.id.playbackSpeedLyt).visibility = View.INVISIBLE
            } else {
                if (currentPlayer != null) {
                    findViewById<ConstraintLayout>(R.id.playbackSpeedLyt).visibility = View.VISIBLE
                    val param = PlaybackParameters(0.3f)
                    currentPlayer?.playbackParameters = param
                }
            }
        }

        // Resets to fit and portrait before the window shrinks, then enters PiP on Android N and
        // above when the device supports it.
        findViewById<ImageView>(R.id.btnPopup).setOnClickListener {

            findViewById<PlayerView>(R.id.exoplayerView).resizeMode =
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    enterPIPMode()
                }
        }

        // Toggles between fit and zoom; only the return to fit also resets the scaling mode.
        findViewById<ImageView>(R.id.ration_bt).setOnClickListener {
            if (findViewById<PlayerView>(R.id.exoplayerView).resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
                findViewById<PlayerView>(R.id.exoplayerView).resizeMode =
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                findViewById<PlayerView>(R.id.exoplayerView).resizeMode =
                    AspectRatioFrameLayout.RESIZE_MODE_FIT

                player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }
        }

        // Hides the system bars, then switches between fixed-height landscape and fit portrait
        // depending on the current resize mode.
        findViewById<ImageView>(R.id.fullscreen1).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }
            if (findViewById<PlayerView>(R.id.exoplayerView).resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT) {
                findViewById<PlayerView>(R.id.exoplayerView).resizeMode =
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                findViewById<PlayerView>(R.id.exoplayerView).resizeMode =
                    AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        }

        // The sleep timer panel is toggled here; the timer itself is set by
        // SleepTimerClickListener on btnSetTimer.
        findViewById<ImageView>(R.id.btnSleepTimer).setOnClickListener {
            if (findViewById<ConstraintLayout>(R.id.lytSleepTimer).visibility == View.INVISIBLE) {
                findViewById<ConstraintLayout>(R.id.lytSleepTimer).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.lytSleepTimer).visibility = View.INVISIBLE
            }
        }

        findViewById<TextView>(R.id.btnSetTimer).setOnClickListener(SleepTimerClickListener(this))

        findViewById<ImageView>(R.id.btnRepeat).setOnClickListener {
            this.repeatVideo = !this.repeatVideo
        }

        //Slow Motion
        findViewById<SeekBar>(R.id.seekBarSlowMo).max = 10
        findViewById<SeekBar>(R.id.seekBarSlowMo).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress p maps to (10 - p) * 0.1: p = 0 gives 1.0x, p = 7 gives 0.3x, and p =
                // 10 would give 0, which is raised to 0.1 because ExoPlayer's PlaybackParameters
                // requires a speed above zero.
                val data = arrayOf(10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0)
                var speed = data[progress].toFloat() * 0.1f
                if (speed == 0f) {
                    speed = 0.1f
                }

                // Speed changes are applied only on Android M and above.
                if (currentPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val param = PlaybackParameters(speed)
                    currentPlayer?.playbackParameters = param
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Tapping the video closes the equalizer, sleep timer and speed panels and hides the soft
        // keyboard.
        findViewById<PlayerView>(R.id.exoplayerView).setOnClickListener(object : View.OnClickListener {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onClick(view: View) {
                findViewById<ConstraintLayout>(R.id.equalizerLyt).visibility=View.GONE
                findViewById<ConstraintLayout>(R.id.lytSleepTimer).visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.playbackSpeedLyt).visibility = View.INVISIBLE

                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.hideSoftInputFromWindow(view.windowToken, 0)
            }
        })

        findViewById<Button>(R.id.btnReplay).setOnClickListener { replayVideo() }


        // Restores the position when the activity is recreated; onRestoreInstanceState later sets
        // the same value again along with url.
        if (savedInstanceState != null) {
            playbackPosition = savedInstanceState.getLong("playbackPosition")
        }

    // Cancels the notification with id 123 and stops MusicPlayerService when this screen opens;
    // any failure is ignored.
    try {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(123)
        stopService(Intent(this, MusicPlayerService::class.java))
    } catch (e: Exception) {
    }
}

    /**
     * Rebuilds the player and makes prevPlayed current again. The current flag in lstVids moves to
     * the entry whose title matches prevPlayed, and initVideos(true) prepares and plays it.
     */
    fun replayVideo() {
        releasePlayer()
        loadPlayer()
        lstVids.find { it.isCurrent == true }?.isCurrent = false
        lstVids.find { it.videoTitle == prevPlayed.videoTitle }?.isCurrent = true
        prevPlayed.isCurrent = true
        model = prevPlayed
        vidModel = prevPlayed
        url = prevPlayed.videoUrl
        model?.let { setVideoTitle(it.videoTitle) }
        initVideos(true)
    }

    /**
     * Key under which saveEqualizerSettings stores its JSON in the TubeItprefs preferences.
     */
    val PREF_KEY = "equalizer"

    /**
     * Always builds a new player, so callers release the old one first. Attaching the view and
     * both listeners before initializePlayer runs means that buffering state reaches the progress
     * bar from the start.
     */
    internal fun loadPlayer() {
        autoPlayHandler?.removeCallbacksAndMessages(null)
        player = SimpleExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.exoplayerView).player = player
        player?.addListener(playerListener)
        player?.addListener(activityPlayerListener)
        if (player != null) setCurrentPlayer(player!!)
    }

    /**
     * Copies the global equalizer model into EqualizerSettings and stores it as JSON; it does
     * nothing while Settings.equalizerModel is null.
     */
    private fun saveEqualizerSettings() {
        if (Settings.equalizerModel != null) {
            val settings = EqualizerSettings()
            settings.bassStrength = Settings.equalizerModel!!.getBassStrength()
            settings.presetPos = Settings.equalizerModel!!.getPresetPos()
            settings.reverbPreset = Settings.equalizerModel!!.getReverbPreset()
            settings.seekbarpos = Settings.equalizerModel!!.getSeekbarpos()
            val editor = getSharedPreferences("TubeItprefs", MODE_PRIVATE)
            val gson = Gson()
            val json = gson.toJson(settings)
            editor.edit().putString(PREF_KEY, json).apply()
        }
    }

    private fun loadEqualizerSettings() {
    }

    /**
     * Only the position and url are kept across recreation; model and the video list are not.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("playbackPosition", playbackPosition)
        outState.putString("url", url)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        playbackPosition = savedInstanceState.getLong("playbackPosition")
        url = savedInstanceState.getString("url")
    }

    // Calls when we go from full screen to normal screen mood and vise-versa
    @RequiresApi(Build.VERSION_CODES.N)
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration?
    ) {
        // Set on both entry and exit, so after any PiP change onStop can finish the activity once
        // isInPipMode is also true.
        isPlayingInPipMode = true
        // The position is captured only when a new configuration is supplied and a player exists.
        newConfig?.let {
            player?.let {
                playbackPosition = player!!.currentPosition
            }
            isInPipMode = !isInPictureInPictureMode
        }

        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    // Calling the enterPIPMode() if pip mode is supported...
    var enterPipCount = 0
    /**
     * Saves the position and hides the controller before asking for PiP, using
     * PictureInPictureParams on Android O and above. It then checks the picture-in-picture app-op:
     * allowed leads to checkPIPPermission, which re-enters while the window is not yet in PiP, and
     * refused brings the controller back.
     */
    @RequiresApi(Build.VERSION_CODES.N)

    private fun enterPIPMode() {
        // Caps entry attempts at three; onResume resets the count when the user is back.
        if (enterPipCount < 3) {

            enterPipCount++

            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                player?.let { playbackPosition = it.currentPosition }

                findViewById<PlayerView>(R.id.exoplayerView).useController = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    enterPictureInPictureMode(PictureInPictureParams.Builder().build())
                } else {
                    enterPictureInPictureMode()
                }

            }
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                when {
                    // unsafeCheckOpNoThrow is used from Android Q on, where checkOpNoThrow is
                    // deprecated; both return the same mode constants.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        if ((getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).unsafeCheckOpNoThrow(
                                AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).uid,
                                packageName
                            ) == AppOpsManager.MODE_ALLOWED
                        ) {
                            checkPIPPermission()
                        } else {
                            findViewById<PlayerView>(R.id.exoplayerView).useController = true
                        }
                    }
                    else -> {
                        if ((getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).checkOpNoThrow(
                                AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).uid,
                                packageName
                            ) == AppOpsManager.MODE_ALLOWED
                        ) {
                            checkPIPPermission()
                        } else {
                            findViewById<PlayerView>(R.id.exoplayerView).useController = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Thin wrapper that passes the play flag through to initializePlayer.
     */
    private fun startPlaying(play:Boolean = true) {
        initializePlayer(play)
    }
    /**
     * Needs both url and currentPlayer, which is why loadPlayer must run before initVideos. It
     * sets the media item, restores playWhenReady and the saved window and position, and prepares;
     * play = false pauses right after prepare. Errors are only logged.
     */
    private fun initializePlayer(play: Boolean = true) {

        // we are setting currentPlayer = player here...
        player?.let { setCurrentPlayer(it) }

        try {
            if (url != null && currentPlayer != null) {
                val mediaItem = url?.let { MediaItem.fromUri(it) }
                mediaItem?.let { currentPlayer?.setMediaItem(it) }
                currentPlayer?.playWhenReady = playWhenReady
                currentPlayer?.seekTo(currentWindow, playbackPosition)
                currentPlayer?.prepare()
                if (!play) currentPlayer?.pause()
            }
        } catch (e: Exception) {
            e.message?.let { Log.v("initializePlayer()", it) }
        }
    }

    /**
     * Does nothing when no player exists. The view is detached so it no longer points at a
     * released player, the state fields are copied before release(), and player is nulled so that
     * the next loadPlayer builds a fresh instance.
     */
    internal fun releasePlayer() {
        player?.let {
            it.clearMediaItems()
            it.stop(true)
            it.removeListener(playerListener)
            it.removeListener(activityPlayerListener)
            findViewById<PlayerView>(R.id.exoplayerView).player = null
            playWhenReady = it.playWhenReady
            playbackPosition = it.currentPosition
            currentWindow = it.currentWindowIndex
            it.release()
            player = null
        }
    }

    /**
     * Requests storage read and write permissions on every start, explaining the reason first, and
     * hands the result to PermissionResultCallback.
     */
    override fun onStart() {
        super.onStart()
        showNextVideo = true
        PermissionX.init(this)
            .permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .explainReasonBeforeRequest()
            .request(PermissionResultCallback(this))
    }

    /**
     * Device videos as returned by getVideoList; each entry's position equals its index, which the
     * navigation handlers rely on. It is replaced from an IO coroutine and read on the main
     * thread.
     */
    var lstVids = ArrayList<VideoModel>()

    /**
     * Lists every external video, newest first by date_added, into fresh VideoModels. The current
     * flag is set on title equality with the given model, so several same-titled videos can all be
     * flagged, and the navigation handlers then take the first of them.
     */
    private fun getVideoList(model: VideoModel): ArrayList<VideoModel> {
        val lstAll = ArrayList<VideoModel>()
        val resolver = contentResolver
        val collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val cursor = resolver.query(collectionUri, null, null, null, "date_added DESC")
        if (cursor != null && cursor.moveToFirst()) {
            //get columns
            val titleColumn = cursor.getColumnIndex(MediaStore.Video.Media.TITLE)
            val pathColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
            val resolutionColumn = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION)
            var path = ""
            do {
                var size = ""
                var resolution = ""
                val thisTitle = cursor.getString(titleColumn)
                val thisPath = cursor.getString(pathColumn)
                // RESOLUTION is read only on Android R and above; earlier versions leave it empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    resolution = cursor.getString(resolutionColumn) + "p"
                val sizeColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val sizeBytes: String? = cursor.getString(sizeColumn)

                // Same parent-folder extraction as in getVideoDetails: a path ending in
                // /Movies/clip.mp4 gives Movies.
                val fileName = thisPath.substringAfterLast('/')
                path = thisPath.replace("/$fileName", "").substringAfterLast('/')
                if (sizeBytes != null) size =
                    Formatter.formatFileSize(applicationContext, sizeBytes.toLong())

                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val id: Int = cursor.getInt(idColumn)

                val uri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    id.toLong()
                )

                val tmpModel = VideoModel()
                tmpModel.videoTitle = thisTitle
                tmpModel.videoUri = uri.toString()
                tmpModel.videoUrl = uri.toString()
                tmpModel.resolution = resolution
                tmpModel.destination = path
                tmpModel.size = size
                // Every row is added, so the zero-based cursor position equals the entry's index
                // in the returned list.
                tmpModel.position = cursor.position
                tmpModel.isCurrent = thisTitle == model.videoTitle
                lstAll.add(tmpModel)
            } while (cursor.moveToNext())

            cursor.close()
        }
        return lstAll
    }

    /**
     * Set only by initVideos; saveToHistory checks isInitialized before using it.
     */
    lateinit var prevPlayed: VideoModel

    /**
     * Re-enables the previous button while playedVideos is non-empty, copies model into
     * prevPlayed, vidModel and url, and starts playback. Any earlier list load is cancelled, and a
     * new one on the IO dispatcher replaces lstVids only when start is true.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun initVideos(play:Boolean = true, start: Boolean = false) {
        if (playedVideos.size > 0) {
            findViewById<ImageView>(R.id.exo_prevbtnicon).colorFilter = null
            findViewById<ImageView>(R.id.exo_prevbtnicon).imageTintList = null
            findViewById<ConstraintLayout>(R.id.exo_prevbtn).isEnabled = true
        }
        if (model != null) {
            prevPlayed = model!!
            vidModel = model!!
            url = vidModel.videoUrl
            startPlaying(play)

            localVideosJob.cancel()
            localVideosJob = Job()

            CoroutineScope(Dispatchers.IO + localVideosJob).launch {
                if (start) lstVids = getVideoList(model!!)

            }
        }
    }

    /**
     * The new intent is not read, so the current video keeps playing.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    /**
     * Resets the PiP attempt counter. It resumes at the saved position unless the window has just
     * left PiP, and brings back the controller that enterPIPMode hid.
     */
    override fun onResume() {
        isCasting = false
        enterPipCount = 0
        if (playbackPosition > 0L && !isInPipMode) {
            currentPlayer?.seekTo(playbackPosition)
            currentPlayer?.play()
        }
        findViewById<PlayerView>(R.id.exoplayerView).useController = true
        super.onResume()
    }

    /**
     * When the user leaves while a video is playing, it switches to fit and portrait and enters
     * PiP, unless a share or cast is in progress. The position is captured first in any case.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onPause() {
        showNextVideo = false
        if (!isShareOn) {
            if (!isCasting) {
                if (player != null) {
                    playbackPosition = currentPlayer?.currentPosition!!
                    if (player!!.isPlaying) {
                        findViewById<PlayerView>(R.id.exoplayerView).resizeMode =
                            AspectRatioFrameLayout.RESIZE_MODE_FIT
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                                enterPIPMode()
                            }
                    }
                }
            }
        }
        isShareOn = false
        super.onPause()
    }

    /**
     * Captures the position and then tears down according to state: a cast or a paused player is
     * released. Once the window has left PiP, the activity finishes and its task is removed
     * instead of staying in the background.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onStop() {
        if (player != null) {
            playbackPosition = player!!.currentPosition
        }
        if (isCasting) {
            timer?.cancel()
            localVideosJob.cancel()
            streamVideosJob.cancel()
            getNextStreamJob.cancel()
            releasePlayer()
        }
        showNextVideo = false
        autoPlayHandler?.removeCallbacksAndMessages(null)
        if (player != null)
            // A paused player is released here, while one that is still playing, as in PiP, keeps
            // running.
            if (!player!!.isPlaying) {
                localVideosJob.cancel()
                streamVideosJob.cancel()
                getNextStreamJob.cancel()
                timer?.cancel()
                releasePlayer()
            }

        if (isPlayingInPipMode && isInPipMode) {

            isPlayingInPipMode = false
            timer?.cancel()
            localVideosJob.cancel()
            streamVideosJob.cancel()
            getNextStreamJob.cancel()
            releasePlayer()
            finishAfterTransition()
            finishAndRemoveTask()
            finishAffinity()
            finish()
        }

        if (!isCasting) {
            if (isInPipMode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                        finishAfterTransition()
                        finishAndRemoveTask()
                        finishAffinity()
                        finish()
                    }
            }
        }
        super.onStop()
    }

    /**
     * Records whether the window is already in PiP and, if not, tries again through enterPIPMode,
     * which the attempt counter limits.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun checkPIPPermission() {
        isPIPModeeEnabled = isInPictureInPictureMode
        if (!isInPictureInPictureMode) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
                enterPIPMode()
        }
    }

    /**
     * Stops all timers, jobs and the player and records history before navigating. Online,
     * IntersAdUtil receives the prepared HomeActivity intent along with both ads and the purchase
     * state; offline, HomeActivity opens directly and this activity finishes.
     */
    override fun onBackPressed() {
        
        showNextVideo = false

        autoPlayHandler?.removeCallbacksAndMessages(null)
        timer?.cancel()
        localVideosJob.cancel()
        streamVideosJob.cancel()
        getNextStreamJob.cancel()
        releasePlayer()
        saveToHistory()
        var intent = Intent(this, HomeActivity::class.java)
        // NEW_TASK and SINGLE_TOP are added only when no PiP change has happened.
        if (!isPlayingInPipMode) intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

        if (Util().isOnline(applicationContext))
            IntersAdUtil().showIntersAd(this, intent, false, mInterstitialAd,mInterstitialAdFb, sp.isPurchasedProduct(), sp.getAdTypeIntrs(100), findViewById(R.id.lytProgressVideoAd))
        else {
            startActivity(intent)
            finish()
        }
    }


    /**
     * Reached when an interstitial closes; it opens HomeActivity and finishes this activity
     * together with its task and affinity.
     */
    private fun startNewActivity() {
        val intent = Intent(this, HomeActivity::class.java)
        if (!isPlayingInPipMode) intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finishAfterTransition()
        finishAndRemoveTask()
        finishAffinity()
        finish()
    }



    /**
     * Releases the player and cancels the timer; on PiP-capable devices it also finishes the task,
     * and it records history last.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onDestroy() {
        super.onDestroy()
        autoPlayHandler?.removeCallbacksAndMessages(null)
        timer?.cancel()
        releasePlayer()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                finishAfterTransition()
                finishAndRemoveTask()
                finishAffinity()
                finish()
            }

        saveToHistory()
    }

    /**
     * Resolves the video by title and deletes it with the same title as the selection. The history
     * cleanup runs on GlobalScope, so it continues after this screen closes. A deletion the system
     * refuses throws and is only printed.
     */
    private fun deleteFileUsingDisplayName(context: Context, displayFileName: String) {
        val uri: Uri? = getUriFromDisplayName(context, displayFileName)
        if (uri != null) {
            val contentResolver = context.contentResolver
            val selection: String = MediaStore.Video.Media.TITLE + "=?"
            val selectionArgs = arrayOf(displayFileName)
            try {
                contentResolver.delete(uri, selection, selectionArgs)
                GlobalScope.launch {
                    deleteFromVideoHistory(this@VideoPlayerActivity, context, displayFileName)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The title is the pattern of a LIKE match, so % or _ in it act as wildcards; the first
     * matching _ID is appended to the collection URI. No match returns null.
     */
    private fun getUriFromDisplayName(context: Context, displayFileName: String): Uri? {
        val contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Video.Media._ID)
        val cursor: Cursor? = context.contentResolver.query(
            contentUri, projection,
            MediaStore.Video.Media.TITLE + " LIKE ?", arrayOf(displayFileName), null
        )
        cursor!!.moveToFirst()
        val count: Int = cursor.count
        if (count > 0) {
            val id: Long = cursor.getLong(cursor.getColumnIndex(projection[0]))
            cursor.close()
            return Uri.parse(contentUri.toString() + "/" + id)
        }
        return null
    }

    /**
     * Runs only once initVideos has set prevPlayed. Only exceptions thrown before the coroutine
     * starts reach this catch.
     */
    private fun saveToHistory() {
        try {
            if(this::prevPlayed.isInitialized) {
                val db = AppDatabase(applicationContext)
                // The call inside passes two arguments, so it resolves to a different
                // saveToHistory function, not back to this one. It runs before the last played
                // URL, title and position are written to TubeItprefs.
                lifecycleScope.launch {
                    val prefs: SharedPreferences = getSharedPreferences("TubeItprefs", MODE_PRIVATE)
                    // Moves prevPlayed to a fresh row of video_history.
                    saveToHistory(this@VideoPlayerActivity, db)

                    val editor: SharedPreferences.Editor = prefs.edit()
                    if (prevPlayed.videoUrl != null) {
                        editor.putString("lastPlayedUrl", prevPlayed.videoUrl)
                    } else {
                        editor.putString("lastPlayedUrl", prevPlayed.videoUrl)
                    }

                    if (prevPlayed.videoTitle != null) {
                        editor.putString("lastPlayed_title", prevPlayed.videoTitle)
                    } else {
                        editor.putString("lastPlayed_title", prevPlayed.videoTitle)
                    }

                    editor.putLong("lastPlayedSeek", playbackPosition)
                    editor.apply()
                }
            }
        }catch (e:Exception){
            Log.v("saveToHistory", e.message.toString())
        }
    }

    /**
     * Holds the activity through a WeakReference so that a player outliving the screen does not
     * keep it reachable; once it has been collected, the callback does nothing.
     */
    private class PlayerListener(videoPlayerActivity: VideoPlayerActivity) : Player.EventListener {
        private var playerActivity: WeakReference<VideoPlayerActivity>? = null

        init {
            this.playerActivity = WeakReference<VideoPlayerActivity>(videoPlayerActivity)
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPlaybackStateChanged(state: Int) {
            // The progress bar shows only while buffering and hides in every other state,
            // including idle and ended.
            playerActivity?.get()?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        }

    }
}
