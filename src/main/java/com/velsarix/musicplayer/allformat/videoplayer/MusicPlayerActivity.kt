/*
 * Plays a single song with MediaPlayer and shows its title, artist, embedded artwork, a seek bar
 * with elapsed and total time, and a circle bar visualizer, with a song list for next, previous,
 * shuffle and search. The song arrives as a serialized MusicModel under "MusicModel", with a start
 * offset in ms under "current", through onCreate or onNewIntent. onStart stops MusicPlayerService,
 * asks AudioPresenter for the song list (it comes back through onAudiosLoaded) and starts
 * playback. onStop hands a still-playing song and its position to MusicPlayerService in the same
 * extras. A Runnable on myHandler refreshes the seek bar every 100 ms, and equalizer values go to
 * shared preferences as JSON on pause and are loaded into the shared Settings object on resume.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chibde.visualizer.CircleBarVisualizer
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.velsarix.musicplayer.allformat.videoplayer.model.DirModel
import com.velsarix.musicplayer.allformat.videoplayer.model.EqualizerModel
import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import com.velsarix.musicplayer.allformat.videoplayer.presenter.AudioPresenter
import com.velsarix.musicplayer.allformat.videoplayer.service.MusicPlayerService
import com.velsarix.musicplayer.allformat.videoplayer.utils.GlideApp
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_music_player.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements AudioPresenter.View so the presenter can deliver the song list; only onAudiosLoaded
 * does anything here.
 */
class MusicPlayerActivity : AppCompatActivity(),
    AudioPresenter.View {
    /**
     * Song being shown or played; set from the intent extra or replaced by next, previous, shuffle
     * and completion. onCreate and onNewIntent check isInitialized before using it, but onStart
     * reads it directly.
     */
    lateinit var model: MusicModel
    /**
     * Start offset in ms from the "current" extra; startPlaying uses it when there is no live
     * player to take a position from.
     */
    var cTime = 0
    lateinit var audioPresenter: AudioPresenter
    private var btnPlay: ImageView? = null
    private var btnPause: ImageView? = null
    /**
     * When true, the completion listener jumps to a random song; toggled only by btnShuffle.
     */
    private var isshuffle: Boolean = false

    /**
     * Set by the pause button and by onStop when playback moves to the service;
     * onStopTrackingTouch reads it to decide whether to resume after a seek.
     */
    var isPause: Boolean = false
    private lateinit var sp: SharedPrefUtils

    /**
     * Queue used by next, previous and shuffle. It is replaced wholesale by onAudiosLoaded, so
     * after a search it holds the search results.
     */
    private var audios: ArrayList<MusicModel>? = ArrayList()
    private var songTitle: TextView? = null
    private var songSubTitle: TextView? = null
    private var seekbar: SeekBar? = null
    private var seekListener: SeekBar.OnSeekBarChangeListener? = null

    /**
     * Handles a new launch while the activity already exists. Without a "MusicModel" extra the
     * current model is kept and replayed from the old cTime.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.getSerializableExtra("MusicModel") != null) {
            model = intent.getSerializableExtra("MusicModel") as MusicModel
            val bundle = intent.extras
            // getInt returns 0 when "current" is absent, so playback then starts at the beginning.
            cTime = bundle?.getInt("current") as Int
        }
        if (this::model.isInitialized) {
            // Loads the list only while it is empty; the result arrives later through
            // onAudiosLoaded.
            if ((audios?.size ?: 0) <= 0) {
                getAllSongs()
            }
            if (!model.url.isNullOrEmpty()) {
                startPlaying(cTime)
            }

            // The icon below is set from the flag just cleared, so it shows the not-favourite
            // drawable until the background block has run.
            model.favorite = false
            if (model.favorite) {
                btnFavourite?.setImageResource(R.drawable.fav_ic_s)
            } else {
                btnFavourite?.setImageResource(R.drawable.fav_ic_sh)
            }
            // GlobalScope.launch with no dispatcher runs on a background pool, so this block must
            // not touch views directly; it records the play time through the presenter and then
            // calls refreshFavouriteOnNewIntent.
            GlobalScope.launch {

                val path: String? = model?.resource_Uri
                audioPresenter.updateLastPlayedTime(path)
                refreshFavouriteOnNewIntent()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_player)
        // Without a song, finish() is called but the rest of onCreate still runs; the
        // isInitialized guards further down skip the model work.
        if (intent.getSerializableExtra("MusicModel") != null) {
            model = intent.getSerializableExtra("MusicModel") as MusicModel
            val bundle = intent.extras
            cTime = bundle?.getInt("current") as Int

        } else {
            finish()
        }

        btnPlay = findViewById<View>(R.id.btnPlay) as ImageView
        btnPause = findViewById<View>(R.id.btnPause) as ImageView
        songTitle = findViewById<View>(R.id.txtTitle) as TextView
        songSubTitle = findViewById<View>(R.id.txtSubTitle) as TextView
        seekbar = findViewById(R.id.seekBar)
        circleBarVisualizer = findViewById(R.id.visualizer)

        // Main-thread handler that drives updateSongTime; every start, seek and clear removes its
        // pending callbacks first.
        myHandler = Handler(Looper.myLooper()!!)
        btnMenu.setOnClickListener {
            musicMenu.visibility = View.VISIBLE
        }

        lytMusicMain.setOnClickListener {

            musicMenu.visibility = View.GONE

        }

        // Opens search mode: the player layouts are hidden and the search bar shown, and
        // hideSearch reverses exactly these five visibility changes.
        btnSearchMusic2.setOnClickListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editTextSearchMusic2, InputMethodManager.SHOW_IMPLICIT)

            layoutHeading.visibility = View.GONE
            layoutSubHeading.visibility = View.GONE
            contentmain.visibility = View.GONE
            MusicPlayerLayout2.visibility = View.GONE
            lytSearch2.visibility = View.VISIBLE


        }
        btnBackMusicSearch2.setOnClickListener { v ->
            hideSearch()


        }

        editTextSearchMusic2.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    editTextSearchMusic2.hint = ""
                } else {
                    editTextSearchMusic2.hint = " Search music here .."
                }
            }
        // Back only closes the search and returns false, so the key event still reaches the
        // activity's own back handling.
        editTextSearchMusic2.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                hideSearch()

            }
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter is handled only on ACTION_UP, so one key press runs one search;
                // ACTION_DOWN falls through and returns false.
                if (event.action === KeyEvent.ACTION_UP) {
                    val text: String = editTextSearchMusic2.getText().toString()

                    hideSearch()

                    // Empty text just closes the search. Otherwise the query replaces the queue
                    // through onAudiosLoaded, and updateCount false is passed through to the
                    // presenter.
                    if (text != "")
                        getAllSongs(search_text = text, updateCount = false)
                    return@OnKeyListener true
                }
            }
            false
        })
        editTextSearchMusic2.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val text: String = editTextSearchMusic2.getText().toString()

                hideSearch()

                if (text != "")
                    getAllSongs(search_text = text, updateCount = false)
                return@OnEditorActionListener true
            }
            false
        })
        // Picking a suggestion fills the field with it and runs the same search as the Enter and
        // Done paths.
        editTextSearchMusic2.setOnItemClickListener { parent, view, position, id ->

            val text = parent.getItemAtPosition(position).toString()
            editTextSearchMusic2.setText(text)

            val searchText: String = editTextSearchMusic2.getText().toString()

            hideSearch()

            if (searchText != "")
                getAllSongs(search_text = searchText, updateCount = false)
        }


        // The equalizer button starts hidden; its click handler only closes the menu.
        btnEquilizer.visibility = View.GONE
        btnEquilizer.setOnClickListener {

            musicMenu.visibility = View.GONE

            if (mPlayer != null && mPlayer!!.audioSessionId > 0) {
                try {
                    mPlayer!!.audioSessionId
                } catch (ex: Exception) {
                }
            }
        }


        btnRingtone.setOnClickListener(NoOpClickListener)

        // Next looks up the current song by audioId and then indexes the list with that song's
        // position + 1, so position must equal the song's list index. Example: five songs, current
        // position 2, plays get(3); if the current song is last or not in the list, a toast is
        // shown.
        btnForward1.setOnClickListener {
            if ((audios?.size ?: 0) > 0) {
                val current = audios?.firstOrNull { it.audioId == model.audioId }
                if (audios?.last() != current) {
                    val next = current?.position?.plus(1)?.let { audios?.get(it) }
                    if (next != null) {
                        model = next
                        clearPlaying()
                        startPlaying(0)
                    } else {
                        Toast.makeText(this,"No music in queue.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this,"No music in queue.", Toast.LENGTH_SHORT).show()

                }

            }
            else {
                Toast.makeText(this,"No music in queue.", Toast.LENGTH_SHORT).show()

            }
        }
        // Previous mirrors next, using position - 1, and stops at the first song with the same
        // toast.
        btnReverse1.setOnClickListener {
            if ((audios?.size ?: 0) > 0) {
                val current = audios?.firstOrNull { it.audioId == model.audioId }
                if (audios?.first() != current) {
                    val next = current?.position?.minus(1)?.let { audios?.get(it) }
                    if (next != null) {
                        model = next
                        clearPlaying()
                        startPlaying(0)
                    } else {
                        Toast.makeText(this,"No music in queue.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this,"No music in queue.", Toast.LENGTH_SHORT).show()

                }

            }
            else {
                Toast.makeText(this,"No music in queue.", Toast.LENGTH_SHORT).show()

            }
        }


        // SeekBar progress is in milliseconds because onPrepared sets max to the duration, so
        // progress is passed to seekTo unchanged.
        seekListener = object : SeekBar.OnSeekBarChangeListener {
            var progressChangedValue = 0

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                progressChangedValue = progress

                if (fromUser) {
                    try {
                        startTime = progress.toDouble()
                        seekBar.progress = startTime.toInt()
                        mPlayer?.seekTo(progressChangedValue)
                        // Minutes plus leftover seconds, without zero padding. Example: 125000 ms
                        // gives 2 minutes and 125 - 120 = 5 seconds, shown as "2 : 5".
                        txtTimeStart.text = String
                            .format(
                                "%d : %d",
                                TimeUnit.MILLISECONDS.toMinutes(startTime.toLong()),
                                TimeUnit.MILLISECONDS.toSeconds(startTime.toLong()) - TimeUnit.MINUTES
                                    .toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes(
                                            startTime.toLong()
                                        )
                                    )
                            )

                    } catch (e: Exception) {

                    }
                }
            }

            // Stops the ticker and pauses while the thumb is dragged, so updateSongTime does not
            // move the thumb back under the finger.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                myHandler.removeCallbacks(updateSongTime)
                myHandler.removeCallbacksAndMessages(null)
                mPlayer?.pause()

            }

            // Restarts the ticker after 100 ms and resumes sound only if the user had not pressed
            // pause.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                try {
                    myHandler.postDelayed(updateSongTime, 100)
                    if (!isPause && mPlayer != null) {
                        mPlayer?.start()
                    }
                } catch (ex: Exception) {


                }
            }
        }
        seekbar!!.setOnSeekBarChangeListener(seekListener)

        // Both states use the same drawable; only the white_overlay color filter marks shuffle as
        // on.
        btnShuffle.setOnClickListener {
            if (isshuffle) {
                isshuffle = false
                btnShuffle.setImageResource(R.drawable.music_shuf)
                btnShuffle.setColorFilter(null)
            } else {
                isshuffle = true
                btnShuffle.setImageResource(R.drawable.music_shuf)
                btnShuffle.setColorFilter(
                    ContextCompat.getColor(
                        this,
                        R.color.white_overlay
                    )
                )
            }
        }


        // Pause and play swap the two buttons' visibility so exactly one of them shows.
        btnPause?.setOnClickListener {
            isPause = true
            btnPlay?.visibility = View.VISIBLE
            btnPause?.visibility = View.INVISIBLE
            mPlayer?.pause()

        }
        btnPlay?.setOnClickListener {
            isPause = false
            btnPlay?.visibility = View.INVISIBLE
            btnPause?.visibility = View.VISIBLE
            mPlayer?.start()
        }
        // Favourite toggles and is stored by FavouriteToggleClickListener. The list is rebuilt with
        // fresh copies so the matching audioId carries the new flag.
        btnFavourite.setOnClickListener {
            FavouriteToggleClickListener(this).onClick(it)

            audios = audios?.map {
                val m = MusicModel()

                m.isTitle = it.isTitle
                m.resource_Uri = it.resource_Uri
                m.favorite = it.favorite
                m.title = it.title
                m.lastupdated = it.lastupdated
                m.addedon = it.addedon
                m.position = it.position
                m.playcount = it.playcount

                if (model.audioId == it.audioId) {
                    m.favorite = model.favorite
                }

                m.url = it.url
                m.path = it.path
                m.lib_Icon = it.lib_Icon
                m.thumb = it.thumb
                m.size = it.size
                m.audioId = it.audioId
                m.lastPlayed = it.lastPlayed
                m.album = it.album
                m.artist = it.artist
                m.duration = it.duration

                m
            }?.let { ArrayList(it) }



            // The filled icon needs both a non-empty url and the favourite flag that
            // FavouriteToggleClickListener just set on model.
            if (model.url != null && model.url!!.isNotEmpty() && model?.favorite!!) {
                btnFavourite?.setImageResource(R.drawable.fav_ic_s)
            } else {
                btnFavourite?.setImageResource(R.drawable.fav_ic_sh)
            }
        }
        // Read by showIntersAd for the purchase state and the ad type.
        sp = SharedPrefUtils(this)
        btnBack!!.setOnClickListener { v -> onBackPressed() }


        // Starts every song as not favourite until the background lookup below answers.
        if (this::model.isInitialized) {
            model.favorite = false
        }
        // onStart builds the presenter again; this one serves the lookup below, which may run first.
        audioPresenter = AudioPresenter(this, this@MusicPlayerActivity)
        if (this::model.isInitialized)
            // Runs the favourite lookup off the main thread; a null answer leaves the flag false.
            // The icon change is posted back with runOnUiThread because views may only be changed
            // on the main thread.
            GlobalScope.launch {
                val path: String? = model?.resource_Uri
                val isFavourite = audioPresenter?.isFavourite(path)
                if (isFavourite != null) {
                    model.favorite = isFavourite
                }

                runOnUiThread {
                    if (model?.url != null && model?.url!!.isNotEmpty() && model?.favorite!!) {
                        btnFavourite?.setImageResource(R.drawable.fav_ic_s)
                    } else {
                        btnFavourite?.setImageResource(R.drawable.fav_ic_sh)
                    }

                }
            }


    }


    /**
     * Created only by startPlaying through MediaPlayer.create. clearPlaying, startPlaying and
     * onDestroy release it and set it to null, while onStop only stops it.
     */
    private var mPlayer: MediaPlayer? = null // Create player

    // Define player functions
    private var preparedListener: MediaPlayer.OnPreparedListener =
        object : MediaPlayer.OnPreparedListener {
            // Starts playback, or pauses straight away if pause was pressed first. It then
            // attaches the visualizer, sets the seek bar range and the total time from the
            // duration, and starts the 100 ms ticker.
            override fun onPrepared(player: MediaPlayer) {

                // Prepare the player
                if (mPlayer != null) {
                    mPlayer?.start()
                    if (isPause) {
                        btnPlay?.visibility = View.VISIBLE
                        btnPause?.visibility = View.INVISIBLE
                        mPlayer?.pause()
                    }
                    // Cleared after being read, so a pending pause applies to this start only.
                    isPause = false
                }


                // Done for every new player, because each MediaPlayer has its own audio session
                // for the visualizer to follow.
                requestAudioPermissions()
                finalTime = mPlayer!!.duration.toDouble()
                startTime = mPlayer!!.currentPosition.toDouble()

                seekbar!!.max = finalTime.toInt()
                txtTimeEnd.text = String
                    .format(
                        Locale.getDefault(),
                        "%d : %d",
                        TimeUnit.MILLISECONDS.toMinutes(finalTime.toLong()),
                        TimeUnit.MILLISECONDS.toSeconds(finalTime.toLong()) - TimeUnit.MINUTES
                            .toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(finalTime.toLong())
                            )
                    )
                txtTimeStart.text = String
                    .format(
                        Locale.getDefault(),
                        "%d : %d",
                        TimeUnit.MILLISECONDS.toMinutes(startTime.toLong()),
                        TimeUnit.MILLISECONDS.toSeconds(startTime.toLong()) - TimeUnit.MINUTES
                            .toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(startTime.toLong())
                            )
                    )
                seekbar!!.progress = startTime.toInt()
                myHandler.postDelayed(updateSongTime, 100)
            }
        }
    /**
     * After a song ends, shuffle moves to a random song; without shuffle playback stops and the
     * play button is shown again.
     */
    private var completeListener: MediaPlayer.OnCompletionListener =
        object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(player: MediaPlayer) {

                seekbar!!.progress = 0
                if (isshuffle) {
                    // model.position is compared with list indexes, so it must be the song's index
                    // in audios.
                    val currentIndex = model.position
                    val count = audios?.size
                    var randomIndex: Int
                    if (audios?.size!! > 0) {
                        // pick a random index inside the list, avoiding the current song
                        randomIndex = (0 until count!!).random()
                        // A random hit on the current song moves one forward, or one back at the
                        // end. Example: size 5, current 4, random 4 gives 5, which is not below 5,
                        // so 3 is played. With size 1 and current 0 the result is -1, and the
                        // check below plays nothing.
                        if (randomIndex == currentIndex) {
                            randomIndex = currentIndex + 1
                            if (randomIndex >= audios?.size!!) {
                                randomIndex = currentIndex - 1
                            }
                        }
                    } else {
                        randomIndex = 0
                    }

                    // The bounds check also covers an empty list, where randomIndex is 0 and size
                    // is 0.
                    if (audios?.size!! > randomIndex && randomIndex >= 0) {
                        clearPlaying()
                        val next = audios?.get(randomIndex)
                        if (next != null) {
                            model = next
                            startPlaying(0)
                        }
                    }
                } else {
                    btnPlay!!.visibility = View.VISIBLE
                    btnPause!!.visibility = View.INVISIBLE
                }
            }
        }

    // Initialize variables

    private var startTime = 0.0
    /**
     * Duration in ms of the current song, set in onPrepared; the ticker compares the position with
     * it.
     */
    private var finalTime = 0.0
    private lateinit var myHandler: Handler
    /**
     * Every 100 ms copies the player position into startTime, the time text and the seek bar, and
     * posts itself again while the position differs from finalTime. removeCallbacks in
     * startPlaying, clearPlaying and onStartTrackingTouch stops the loop.
     */
    private var updateSongTime: Runnable = object : Runnable {
        override fun run() {
            if (mPlayer != null) {
                startTime = mPlayer!!.currentPosition.toDouble()
                txtTimeStart.text = String
                    .format(
                        Locale.getDefault(),
                        "%d : %d",
                        TimeUnit.MILLISECONDS.toMinutes(startTime.toLong()),
                        TimeUnit.MILLISECONDS.toSeconds(startTime.toLong()) - TimeUnit.MINUTES
                            .toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(
                                    startTime.toLong()
                                )
                            )
                    )
                seekbar!!.progress = startTime.toInt()
                if (startTime != finalTime || startTime < finalTime) myHandler.postDelayed(
                    this,
                    100
                )
            }

        }
    }

    /**
     * Cancels notification id 123, the same id onStart cancels.
     */
    private fun removeNotification(nId: Int) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(123)
    }

    /**
     * Restores the layouts that the search button hid; it does not close the soft keyboard.
     */
    private fun hideSearch() {
        layoutHeading.visibility = View.VISIBLE
        layoutSubHeading.visibility = View.VISIBLE
        contentmain.visibility = View.VISIBLE
        MusicPlayerLayout2.visibility = View.VISIBLE
        lytSearch2.visibility = View.GONE
    }

    /**
     * Resets the screen and releases the player before another song starts. Because mPlayer is
     * left null, the following startPlaying takes its create-new-player branch.
     */
    private fun clearPlaying() {
        myHandler.removeCallbacks(updateSongTime)
        myHandler.removeCallbacksAndMessages(null)
        songTitle!!.text = ""
        songSubTitle!!.text = ""
        btnPlay?.visibility = View.VISIBLE
        btnPause?.visibility = View.INVISIBLE
        GlideApp.with(this).load(R.drawable.music_default).disallowHardwareConfig()
            .placeholder(R.drawable.music_default).error(
                R.drawable.music_default
            ).transform(CenterCrop(), RoundedCorners(100)).into(imgSong2)
        // Check if player has been initialized
        if (mPlayer != null) {
            seekbar!!.progress = 0
            mPlayer?.reset()
            mPlayer?.release()
            mPlayer = null

        }


    }

    /**
     * Shows the song and builds a new player from model.url, seeking to currentPosition. Any
     * existing player is reset and released first, so the listeners are always attached to a fresh
     * instance.
     */
    private fun startPlaying(currentPosition: Int) {
        myHandler.removeCallbacks(updateSongTime)
        myHandler.removeCallbacksAndMessages(null)
        songTitle!!.text = model.title
        songSubTitle!!.text = model.artist

        btnPlay?.visibility = View.INVISIBLE
        btnPause?.visibility = View.VISIBLE

        // Artwork is read from model.resource_Uri. A song without an embedded picture makes the !!
        // throw, and the catch loads the default thumbnail.
        try {
            val mmr = MediaMetadataRetriever()
            val options = BitmapFactory.Options()
            mmr.setDataSource(this, Uri.parse(model.resource_Uri))
            val rawArt: ByteArray = mmr.embeddedPicture!!
            val art = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.size, options)
            GlideApp.with(this).asBitmap()
                .load(art).disallowHardwareConfig().placeholder(R.drawable.music_thumb_ic).error(
                    R.drawable.music_thumb_ic
                ).circleCrop().into(imgSong2)

        } catch (ex: java.lang.Exception) {

            GlideApp.with(this).asBitmap().load(R.drawable.music_thumb_ic)
                .disallowHardwareConfig().placeholder(R.drawable.music_thumb_ic).error(
                    R.drawable.music_thumb_ic
                ).circleCrop().into(imgSong2)
        }

        // MediaPlayer.create returns null when the url cannot be opened; the following !! then
        // throws, the exception is logged, and mPlayer stays null.
        try {

            if (mPlayer == null) {


                isPause = false
                mPlayer = MediaPlayer.create(this, Uri.parse(model.url))
                mPlayer!!.setOnPreparedListener(preparedListener)
                mPlayer!!.setOnCompletionListener(completeListener)
                mPlayer!!.seekTo(currentPosition)
                seekbar!!.progress = currentPosition

            } else {
                if (currentPosition > 0) {
                    isPause = false
                    mPlayer!!.reset()
                    mPlayer!!.release()
                    mPlayer = MediaPlayer.create(this, Uri.parse(model.url))
                    mPlayer!!.setOnPreparedListener(preparedListener)
                    mPlayer!!.setOnCompletionListener(completeListener)
                    mPlayer!!.seekTo(currentPosition)
                    seekbar!!.progress = currentPosition
                } else {


                    isPause = false
                    seekbar!!.progress = currentPosition
                    mPlayer!!.reset()
                    mPlayer!!.release()
                    mPlayer = MediaPlayer.create(this, Uri.parse(model.url))
                    mPlayer!!.setOnPreparedListener(preparedListener)
                    mPlayer!!.setOnCompletionListener(completeListener)
                    mPlayer!!.seekTo(currentPosition)

                }
            }


        } catch (ex: java.lang.Exception) {
            Log.v("ex", ex.message.toString())
        }
    }

    /**
     * Key of the equalizer JSON in the "TubeItprefs" preferences; save and load must use the same
     * file and key.
     */
    val PREF_KEY = "equalizer"

    /**
     * Cleared by startNewActivity just before this screen finishes.
     */
    var active = true


    /**
     * Forwards to AudioPresenter.getMusic. The defaults ask for the unfiltered first page, and the
     * answer arrives asynchronously through onAudiosLoaded rather than as a return value.
     */
    private fun getAllSongs(
        dirname: String? = null,
        album: String? = null,
        artist: String? = null,
        search_text: String? = null,
        pageNum:Int = 0,
        updateCount:Boolean = true
    ) {

        audioPresenter.getMusic(dirname, album, artist, search_text,pageNum,updateCount)

    }

    /**
     * Takes playback back from the background side: it cancels notification 123 and stops
     * MusicPlayerService, which onStop may have started. It then builds a new presenter, because
     * onStop cleaned up the previous one.
     */
    override fun onStart() {
        super.onStart()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(123)
        this@MusicPlayerActivity.stopService(Intent(this@MusicPlayerActivity,MusicPlayerService::class.java))
        audioPresenter = AudioPresenter(this, this@MusicPlayerActivity)
        // Reattaches the seek listener that onStop removed.
        seekbar?.setOnSeekBarChangeListener(seekListener)
        if ((audios?.size ?: 0) <= 0) {
            getAllSongs()
        }
        if (!model.url.isNullOrEmpty()) {
            // Reuses the position of a surviving player, or cTime on first start; startPlaying
            // builds a new player either way.
            if (mPlayer != null) {
                startPlaying(mPlayer?.currentPosition ?: 0)
            } else {
                startPlaying(cTime)
            }
        }

    }

    /**
     * The seek listener is detached so no seeks reach the player while it is being stopped; onStart
     * attaches it again.
     */
    override fun onStop() {
        super.onStop()
        seekbar?.setOnSeekBarChangeListener(null)
        seekbar?.removeCallbacks(null)

        // The equalizer is saved, the presenter cleaned up and the visualizer released before
        // playback is stopped.
        saveEqualizerSettings()
        audioPresenter.cleanup()
        if (circleBarVisualizer.visualizer != null) {
            circleBarVisualizer.release()

        }
        // Only a song that is actually playing is handed to MusicPlayerService, with the same
        // "MusicModel" and "current" extras this activity reads. isPause is set so this screen
        // treats itself as paused.
        if (mPlayer != null) {
            if (mPlayer?.isPlaying == true) {
                val intent = Intent(
                    this@MusicPlayerActivity,
                    MusicPlayerService::class.java
                )
                intent.putExtra("MusicModel", model)
                mPlayer?.currentPosition?.let { intent.putExtra("current", it) }
                startService(intent)
                isPause = true
            }
        }
        mPlayer?.stop()
    }

    /**
     * Saves on every pause, so values changed elsewhere in the app are kept even if onStop does
     * not run.
     */
    override fun onPause() {
        saveEqualizerSettings()
        super.onPause()
    }
    /**
     * Loads before super.onResume, so the shared Settings object is filled before the screen
     * resumes.
     */
    override fun onResume() {
        loadEqualizerSettings()
        super.onResume()
    }
    /**
     * Final release of the player and visualizer; onStop only stopped the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mPlayer != null) {
            mPlayer?.stop()
            mPlayer?.release()
            mPlayer = null

        }
        if (circleBarVisualizer.visualizer != null) {
            circleBarVisualizer.release()
        }

    }


    /**
     * Leads back to HomeActivity in a cleared task with "isAudio" set. For users without a
     * purchase, the ad type from preferences picks the path: 1 and 2 set a priority before
     * showing, 3 and 4 show without one. Any other type, and every purchased user, goes home at
     * once.
     */
    private fun showIntersAd() {
        val homeIntent = Intent(this@MusicPlayerActivity, HomeActivity::class.java)
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        homeIntent.putExtra("isAudio",true)
        if (!sp.isPurchasedProduct()) {

            val interstitialAd= com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd()
            val adType = sp.getAdTypeIntrs(33)
            when(adType){
                1-> {
                    interstitialAd.setPriority("admob")
                    interstitialAd.adMobShow(this@MusicPlayerActivity, homeIntent)
                }
                2-> {
                    interstitialAd.setPriority("fb")
                    interstitialAd.showFbCloseOnly(this@MusicPlayerActivity, homeIntent)
                }

                3-> {

                    interstitialAd.adMobShow(this@MusicPlayerActivity, homeIntent)}
                4-> {
                    interstitialAd.showFbCloseOnly(this@MusicPlayerActivity, homeIntent)}
                else->{
                    startActivity(homeIntent)
                    finish()
                }
            }
        }
        else {
            startActivity(homeIntent)
            finish()
        }


    }

    /**
     * Does not call super, so back always goes through showIntersAd and ends this screen there.
     */
    override fun onBackPressed() {
        showIntersAd()
    }



    /**
     * The visualizer needs RECORD_AUDIO. Without the permission it is requested with code 1, false
     * is returned and the visualizer stays detached until onRequestPermissionsResult. With the
     * permission, any old visualizer is released and the new one is attached to the current
     * player's session.
     */
    private fun requestAudioPermissions(): Boolean {
        //request permission if it has not been granted.
        val permission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        )
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                1
            )
            return false
        }
        if (circleBarVisualizer.visualizer != null) {
            circleBarVisualizer.release()

        }
        circleBarVisualizer.setColor(ContextCompat.getColor(this, R.color.colorRed))
        circleBarVisualizer.setPlayer(mPlayer!!.audioSessionId)
        return true
    }



    /**
     * Answers the code 1 request from requestAudioPermissions, checking only the first permission.
     * A grant attaches the visualizer if a player exists, and a denial shows a toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (grantResults.size != 0 && permissions[0] == Manifest.permission.RECORD_AUDIO) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(
                        this,
                        "Please allow record audio to show music visualizer.",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    circleBarVisualizer.setColor(
                        ContextCompat.getColor(this, R.color.colorRed))
                    if (mPlayer != null) {
                        circleBarVisualizer.setPlayer(mPlayer?.audioSessionId ?: 0)
                    }
                }
            }
        }
    }

    /**
     * Replaces the queue with the presenter's result; count is not used.
     */
    override fun onAudiosLoaded(audios: ArrayList<MusicModel>, count: Int?) {
        this.audios = audios
    }

    /**
     * The remaining View callbacks do nothing here because this screen only needs the song list.
     */
    override fun onAudioLoaded(music: MusicModel?) {}

    override fun onAudioTitleLoaded(titles: ArrayList<String>) {

    }

    override fun onFoldersLoaded(dirlist: ArrayList<DirModel>) {}

    override fun onArtistsLoaded(dirlist: ArrayList<DirModel>, isartist: Boolean) {

    }

    override fun onAudiosLoadedByPage(audios: ArrayList<MusicModel>) {
    }

    /**
     * Ad flow with fallback. Type 1 prefers mInterstitialAd, then mInterstitialAdFb; type 2
     * reverses that order; types 3 and 4 use one of them only. If nothing is loaded, the progress
     * layout is shown for 3000 ms and the check is repeated once before startNewActivity; other
     * types and purchased users go home at once.
     */
    private fun showIntersAd(adType: Int, lytProgressVideoAd: ConstraintLayout) {

        if (!sp.isPurchasedProduct()) {
            if (adType == 1) {
                if (mInterstitialAd != null && mInterstitialAd?.isLoaded == true) {
                    mInterstitialAd!!.show()


                } else {
                    if (mInterstitialAdFb != null && mInterstitialAdFb?.isAdLoaded == true) {
                        try {
                            mInterstitialAdFb!!.show()
                        } catch (throwable: Throwable) {
                        }
                    } else {

                        lytProgressVideoAd.visibility = View.VISIBLE
                        Handler(Looper.myLooper()!!).postDelayed({
                            lytProgressVideoAd.visibility = View.GONE
                            if (mInterstitialAd != null && mInterstitialAd?.isLoaded == true) {
                                mInterstitialAd!!.show()

                            } else if (mInterstitialAdFb != null && mInterstitialAdFb?.isAdLoaded == true) {
                                mInterstitialAdFb!!.show()

                            } else {

                                startNewActivity()
                            }

                        }, 3000)
                    }

                }
            } else if (adType == 2) {
                if (mInterstitialAdFb != null && mInterstitialAdFb?.isAdLoaded == true) {
                    try {
                        mInterstitialAdFb!!.show()
                    } catch (throwable: Throwable) {
                    }
                } else {

                    if (mInterstitialAd != null && mInterstitialAd?.isLoaded == true) {
                        mInterstitialAd!!.show()

                    } else {
                        lytProgressVideoAd.visibility = View.VISIBLE
                        Handler(Looper.myLooper()!!).postDelayed({
                            lytProgressVideoAd.visibility = View.GONE
                            if (mInterstitialAdFb != null && mInterstitialAdFb?.isAdLoaded == true) {
                                mInterstitialAdFb!!.show()

                            } else if (mInterstitialAd != null && mInterstitialAd?.isLoaded == true) {
                                mInterstitialAd!!.show()

                            } else {
                                startNewActivity()
                            }

                        }, 3000)
                    }
                }
            } else if (adType == 3) {
                if (mInterstitialAd != null) {
                    if (mInterstitialAd!!.isLoaded) {
                        mInterstitialAd!!.show()


                    } else {

                        lytProgressVideoAd.visibility = View.VISIBLE
                        Handler(Looper.myLooper()!!).postDelayed({
                            lytProgressVideoAd.visibility = View.GONE
                            if (mInterstitialAd != null && mInterstitialAd?.isLoaded == true) {
                                mInterstitialAd!!.show()

                            } else {
                                startNewActivity()
                            }
                        }, 3000)
                    }
                } else {
                    startNewActivity()
                }

            } else if (adType == 4) {
                if (mInterstitialAdFb != null) {
                    if (mInterstitialAdFb!!.isAdLoaded) {
                        mInterstitialAdFb!!.show()
                    } else {

                        lytProgressVideoAd.visibility = View.VISIBLE
                        Handler(Looper.myLooper()!!).postDelayed({
                            lytProgressVideoAd.visibility = View.GONE
                            if (mInterstitialAdFb != null && mInterstitialAdFb?.isAdLoaded == true) {
                                mInterstitialAdFb!!.show()
                            } else {
                                startNewActivity()
                            }
                        }, 3000)
                    }
                } else {
                    startNewActivity()
                }

            } else {

                startNewActivity()
            }
        } else {

            startNewActivity()
        }
    }

    var isbackPressed = false

    /**
     * Goes to HomeActivity in a cleared task and finishes this screen; this is the fallback
     * whenever no ad is shown.
     */
    private fun startNewActivity() {

        active = false
        val homeIntent = Intent(this@MusicPlayerActivity, HomeActivity::class.java)
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(homeIntent)
        finish()
    }

    /**
     * Assigned in onCreate; onStop, onDestroy and requestAudioPermissions release it only when its
     * visualizer is non-null.
     */
    private lateinit var circleBarVisualizer: CircleBarVisualizer
    var mInterstitialAd: InterstitialAd? = null
    var mInterstitialAdFb: com.facebook.ads.InterstitialAd? = null


    /**
     * Copies bass, preset, reverb and seek bar positions from the shared Settings.equalizerModel
     * into an EqualizerSettings and stores its Gson JSON under PREF_KEY. apply() writes in the
     * background, and nothing is saved while the shared model is null.
     */
    private fun saveEqualizerSettings() {

        val equalizerModel = com.velsarix.musicplayer.allformat.videoplayer.model.Settings.equalizerModel

        if (equalizerModel != null) {

            val equalizerSettings = EqualizerSettings()
            equalizerSettings.bassStrength = equalizerModel.getBassStrength()
            equalizerSettings.presetPos = equalizerModel.getPresetPos()
            equalizerSettings.reverbPreset = equalizerModel.getReverbPreset()
            equalizerSettings.seekbarpos = equalizerModel.getSeekbarpos()
            val preferences = getSharedPreferences("TubeItprefs", Context.MODE_PRIVATE)
            val gson = Gson()
            val json = gson.toJson(equalizerSettings)
            preferences.edit().putString(PREF_KEY,json).apply()
        }
    }

    /**
     * Reads the stored JSON, defaulting to "{}". Gson uses the no-argument constructor, so the
     * first run yields zeros and a five-element zero array for seekbarpos. The values go into a
     * new EqualizerModel and the shared Settings fields, and the equalizer is marked enabled and
     * reloaded every time.
     */
    private fun loadEqualizerSettings() {
        val preferences = getSharedPreferences("TubeItprefs", Context.MODE_PRIVATE)
        val json = preferences.getString(PREF_KEY, "{}")
        val gson = Gson()
        val equalizerSettings = gson.fromJson<EqualizerSettings>(json, EqualizerSettings::class.java)


            val equalizerModel =  EqualizerModel()


            equalizerModel.setBassStrength(equalizerSettings.bassStrength)
            equalizerModel.setPresetPos(equalizerSettings.presetPos)
            equalizerModel.setReverbPreset(equalizerSettings.reverbPreset)
            equalizerModel.setSeekbarpos(equalizerSettings.seekbarpos)

        com.velsarix.musicplayer.allformat.videoplayer.model.Settings.isEqualizerEnabled = true
        com.velsarix.musicplayer.allformat.videoplayer.model.Settings.isEqualizerReloaded = true
        com.velsarix.musicplayer.allformat.videoplayer.model.Settings.bassStrength = equalizerSettings.bassStrength
        com.velsarix.musicplayer.allformat.videoplayer.model.Settings.presetPos = equalizerSettings.presetPos
        com.velsarix.musicplayer.allformat.videoplayer.model.Settings.reverbPreset = equalizerSettings.reverbPreset
        com.velsarix.musicplayer.allformat.videoplayer.model.Settings.seekbarpos = equalizerSettings.seekbarpos
        com.velsarix.musicplayer.allformat.videoplayer.model.Settings.equalizerModel = equalizerModel

    }

    /**
     * Stored shape of the equalizer. Gson maps fields by name, so renaming a field makes
     * previously saved values load as defaults.
     */
    class EqualizerSettings {
        var bassStrength: Short = 0
        var presetPos: Int = 0
        var reverbPreset: Short = 0
        var seekbarpos = IntArray(5)

    }
}
