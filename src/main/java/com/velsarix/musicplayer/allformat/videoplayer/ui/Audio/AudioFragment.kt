/*
 * Lists audio tracks, lets the user browse them by All, Playlist, Folder, Album and Artist tabs,
 * searches them, and plays a chosen track in a local MediaPlayer behind a mini player bar. Tab and
 * search handlers call getAllSongs or AudioPresenter methods, and the presenter answers through
 * the AudioPresenter.View callbacks at the end of the class, which replace or extend audios and
 * refresh the adapter. The click handlers, the playback code and those callbacks all share audios,
 * mPlayer, musicModel and isplayall. Playback passes between this fragment and MusicPlayerService:
 * onStop starts the service with the current track and position and releases mPlayer, while
 * startPlaying and the play button cancel notification 123 and stop the service. audioPresenter
 * only exists from onStart on, so every presenter call is made from a handler that runs after
 * onStart.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.Audio

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velsarix.musicplayer.allformat.videoplayer.MusicPlayerActivity
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.adapter.MusicAdapter
import com.velsarix.musicplayer.allformat.videoplayer.adapter.MusicDirAdapter
import com.velsarix.musicplayer.allformat.videoplayer.db.AppDatabase
import com.velsarix.musicplayer.allformat.videoplayer.model.DirModel
import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import com.velsarix.musicplayer.allformat.videoplayer.presenter.AudioPresenter
import com.velsarix.musicplayer.allformat.videoplayer.service.MusicPlayerService
import com.velsarix.musicplayer.allformat.videoplayer.utils.GlideApp
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util
import com.permissionx.guolindev.PermissionX

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AudioFragment : Fragment(), AudioPresenter.View {

    /**
     * Created again in each onStart, after onStop has called cleanup on the previous instance, so
     * presenter calls are only valid between onStart and onStop.
     */
    lateinit var audioPresenter: AudioPresenter
    /**
     * Advanced only by onAudiosLoadedByPage when a page is accepted; getAllSongs has its own
     * pageNum parameter, which defaults to 0 and hides this field inside that method.
     */
    var pageNum = 0;
    /**
     * Expected size of the current result, set in onAudiosLoaded from the presenter's count or,
     * when the count is null, from the list size; onAudiosLoadedByPage stops appending pages once
     * audios reaches it.
     */
    var totalRows = 0;

    /**
     * Bound in onViewCreated to the looper of the calling thread; its pending callbacks and
     * messages are removed in both onStop and onDestroy.
     */
    var autoPlayHandler: android.os.Handler? = null
    /**
     * Rows shown in rvAudios: onAudiosLoaded and getMusicByCategory replace the whole list,
     * onAudiosLoadedByPage appends to it, Play All starts from index 0, and the pause button
     * searches it by title.
     */
    var audios = ArrayList<MusicModel>()
    /**
     * Set to null in onStop, so onAudiosLoaded rebuilds it and its click handler on the next load.
     */
    var adapter: MusicAdapter? = null
    /**
     * One player per started track: startPlaying resets and releases the previous one before
     * creating the next, and onStop stops, releases and nulls it, so handlers check for null
     * before using it.
     */
    internal var mPlayer: MediaPlayer? = null
    /**
     * True only after Play All; onAudioLoaded starts the delivered track only while it is set, and
     * every item click, tab switch and mini player tap clears it.
     */
    internal var isplayall = false
    /**
     * Track shown in the mini player; it is sent as the "MusicModel" extra both to
     * MusicPlayerActivity and to MusicPlayerService.
     */
    internal var musicModel: MusicModel? = null
    /**
     * Set to true by getAllSongs; while it is true, onAudiosLoaded plays a result straight away
     * when the result holds exactly one track.
     */
    var playSong = false
    private lateinit var sp: SharedPrefUtils

    /**
     * Runs once the layout from onCreateView exists: it attaches a MusicAdapter over audios,
     * registers the tab, playback and search listeners, and, when the arguments carry a
     * MusicModel, starts that track at once.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onViewCreated runs on the main thread, so myLooper() is non-null here.
        autoPlayHandler = android.os.Handler(Looper.myLooper()!!)

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.rvAudios).layoutManager = layoutManager
        // The adapter wraps the list held at this moment; later results reach it through
        // notifyNewItem in onAudiosLoaded and onAudiosLoadedByPage.
        adapter = MusicAdapter(audios)
        requireView().findViewById<RecyclerView>(R.id.rvAudios).adapter = adapter

        // A row tap shows the list layout, turns off play-all so onAudioLoaded won't start other
        // tracks, and plays the tapped track.
        adapter!!.onItemClick = {
            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
            isplayall = false
            musicModel = it
            startPlaying(it)
        }

        requireView().findViewById<ImageView>(R.id.imageView9).setOnClickListener {
            // The activity may be null once the fragment is detached, and in that case the click
            // does nothing.
            activity?.let {
                Util().viewApp(it)
            }
        }

        // Play All sets isplayall before starting, so onAudioLoaded will play each track the
        // presenter delivers later; with an empty audios list only the layout changes and nothing
        // plays.
        requireView().findViewById<ImageView>(R.id.btnPlayAll).setOnClickListener {

            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE

            isplayall = true
            if (audios.size > 0) {
                musicModel = audios[0]
                startPlaying(audios[0])
            }
        }

        // Resume: the service is stopped first, then the existing player continues from where it
        // paused; if onStop has already released mPlayer, only the buttons and the mini player
        // change.
        requireView().findViewById<ImageView>(R.id.btnPlay).setOnClickListener {
            try {
                // cancel the player notification and stop the playback service
                val mNotificationManager: NotificationManager =
                        requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mNotificationManager.cancel(123)
                val stopIntent = Intent(context, MusicPlayerService::class.java)
                requireActivity().stopService(stopIntent)
            } catch (e: Exception) {
            }

            requireView().findViewById<ImageView>(R.id.btnPlay).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.btnPause).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility =
                    View.VISIBLE
            if (mPlayer != null) {
                mPlayer?.start()
            }
        }

        // Pause: musicModel is recovered by matching the displayed title against audios; when
        // several tracks share the title the last match wins, and when none match the previous
        // musicModel stays.
        requireView().findViewById<ImageView>(R.id.btnPause).setOnClickListener {
            val playingTitle =
                requireView().findViewById<TextView>(R.id.songTitle).text
            // remember the model of the song shown in the player bar
            audios.forEach {
                if (it.title == playingTitle) {
                    musicModel = it
                }
            }
            requireView().findViewById<ImageView>(R.id.btnPlay).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.btnPause).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility =
                    View.VISIBLE

            if (mPlayer != null) {
                mPlayer?.pause()
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility = View.GONE

            // Tapping the mini player hands playback to MusicPlayerActivity. "current" is added
            // only when a player exists, read before the local player is stopped below.
            isplayall = false
            // Without a musicModel no activity is opened, but the local player is still stopped
            // below.
            if (musicModel != null) {
                val intent = Intent(context, MusicPlayerActivity::class.java)
                intent.putExtra("MusicModel", musicModel)

                if (mPlayer != null) {
                    intent.putExtra("current", mPlayer?.currentPosition)
                }

                context?.startActivity(intent)
            }
            if (mPlayer != null) {
                mPlayer?.stop()
            }
        }

        // Playlist tab: shows the playlist panel with its category counts, which
        // setMusicByCategoryCount loads only after the storage permission request, and stops local
        // playback.
        requireView().findViewById<TextView>(R.id.btnPlaylist)
                .setOnClickListener {

                    requireView().findViewById<LinearLayout>(R.id.lytNoAudio).visibility =
                            View.GONE
                    setMusicByCategoryCount()

                    tabSelect(R.id.btnPlaylist)

                    requireView().findViewById<ConstraintLayout>(R.id.lytAlbumArtist).visibility =
                            View.INVISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility =
                            View.INVISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility =
                            View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility =
                            View.INVISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility =
                            View.VISIBLE
                    requireView().findViewById<TextView>(R.id.txtNameTab).text = "Playlist"

                    requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility =
                            View.GONE

                    isplayall = false
                    if (mPlayer != null) {
                        mPlayer?.stop()
                    }
                }

        // The listener class receives this fragment and works against its state.
        requireView().findViewById<ImageView>(R.id.btnFavourite)?.setOnClickListener(
                FavouriteClickListener(this)
        )

        // All tab: reloads every track with updateCount left at true, so the song count label is
        // refreshed too.
        requireView().findViewById<TextView>(R.id.btnAll).setOnClickListener {
            tabSelect(R.id.btnAll)
            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytAlbumArtist).visibility =
                    View.INVISIBLE
            getAllSongs()
            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility = View.GONE

            isplayall = false
            if (mPlayer != null) {
                mPlayer?.stop()
            }

        }


        // All Songs entry inside the playlist panel: it keeps the Playlist tab highlighted while
        // it loads the full list into rvAudios.
        requireView().findViewById<ConstraintLayout>(R.id.lytAllSongs).setOnClickListener {
            tabSelect(R.id.btnPlaylist)
            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
            getAllSongs()
            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility = View.GONE

            isplayall = false
            if (mPlayer != null) {
                mPlayer?.stop()
            }

        }

        // Loads category "2" from the database; getMusicByCategory first clears the count label
        // and swaps in an empty audios list.
        requireView().findViewById<ConstraintLayout>(R.id.lytFavSongs).setOnClickListener {
            tabSelect(R.id.btnPlaylist)
            getMusicByCategory("2")
            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility = View.GONE

            isplayall = false
            if (mPlayer != null) {
                mPlayer?.stop()
            }

        }

        // Same flow as the entry above, but with category "1".
        requireView().findViewById<ConstraintLayout>(R.id.lytRecentlyPlayed)
                .setOnClickListener {
                    tabSelect(R.id.btnPlaylist)
                    getMusicByCategory("1")
                    requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility =
                            View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility =
                            View.INVISIBLE
                    requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility =
                            View.INVISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility =
                            View.GONE

                    isplayall = false
                    if (mPlayer != null) {
                        mPlayer?.stop()
                    }
                }

        // Folder tab: the progress bar stays visible until onFoldersLoaded fills rvListFolders as
        // a two-column grid.
        requireView().findViewById<TextView>(R.id.btnFolder).setOnClickListener {

            requireView().findViewById<ProgressBar>(R.id.progressBarAudio).visibility = View.VISIBLE

            tabSelect(R.id.btnFolder)

            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytAlbumArtist).visibility =
                    View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtNameTab).text = "Folder"

            audioPresenter.getAudioFolders()

            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility = View.GONE

            isplayall = false
            if (mPlayer != null) {
                mPlayer?.stop()
            }

        }

        // Album tab: the false flag comes back as isartist in onArtistsLoaded, so a tapped row
        // then filters tracks by album.
        requireView().findViewById<TextView>(R.id.btnAlbum).setOnClickListener {
            tabSelect(R.id.btnAlbum)

            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytAlbumArtist).visibility =
                    View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtNameTab).text = "Album"
            audioPresenter.getAudioArtists(false)

            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility = View.GONE

            isplayall = false
            if (mPlayer != null) {
                mPlayer?.stop()
            }

        }

        // Artist tab: the true flag makes a tapped row in onArtistsLoaded filter tracks by artist.
        requireView().findViewById<TextView>(R.id.btnArtist).setOnClickListener {
            tabSelect(R.id.btnArtist)
            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytAlbumArtist).visibility =
                    View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtNameTab).text = "Artists"

            audioPresenter.getAudioArtists(true)

            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility = View.GONE

            isplayall = false
            if (mPlayer != null) {
                mPlayer?.stop()
            }
        }

        requireView().findViewById<ImageView>(R.id.btnSearchMusic)
                .setOnClickListener(SearchOpenClickListener(this))

        // Hides the keyboard and clears the field's focus before handing the back press to the
        // activity.
        requireView().findViewById<ImageView>(R.id.btnBackAudio).setOnClickListener {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic).clearFocus()
            activity?.onBackPressed()
        }

        // Closes the search panel but stays in this fragment.
        requireView().findViewById<ConstraintLayout>(R.id.btnBackMusicSearch).setOnClickListener {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic).clearFocus()
            hideSearch()
        }

        // BACK closes the search but returns false, so the key still goes on to the rest of the
        // back handling.
        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic)
                .setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideSearch()
                    } else if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.action == KeyEvent.ACTION_UP)) {

                        val searchText: String =
                            requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic).text.toString()
                        hideSearch()
                        // An empty query only closes the search; searches pass updateCount false,
                        // so the song count label is not refreshed.
                        if (searchText != "") {
                            getAllSongs(search_text = searchText, updateCount = false)
                        }
                        return@setOnKeyListener true
                    }

                    return@setOnKeyListener false
                }

        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic)
                .setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        val searchText: String =
                            requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic).text.toString()
                        hideSearch()
                        if (searchText != "") {
                            getAllSongs(search_text = searchText, updateCount = false)
                        }
                        return@setOnEditorActionListener true
                    }

                    return@setOnEditorActionListener false
                }

        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic)
                .setOnItemClickListener { parent, _, position, _ ->
                    val selectedSuggestion = parent.getItemAtPosition(position).toString()
                    requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic)
                            .setText(selectedSuggestion)
                    hideSearch()
                    val searchText: String =
                        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMusic).text.toString()
                    if (searchText != "") {
                        getAllSongs(search_text = searchText, updateCount = false)
                    }
                }

        sp = SharedPrefUtils(requireActivity())

        // When the fragment is opened with a MusicModel argument, it starts that track right away
        // with play-all turned off.
        if (arguments?.getSerializable("MusicModel") != null) {
            musicModel = arguments?.getSerializable("MusicModel") as MusicModel
            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
            isplayall = false
            startPlaying(musicModel!!)
        }
    }


    /**
     * Leaves search mode: the headings and rvAudios come back, and the search, playlist,
     * album/artist and mini player panels are hidden.
     */
    private fun hideSearch() {
        requireView().findViewById<ConstraintLayout>(R.id.layoutHeading2).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout3).visibility =
                View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.lytAlbumArtist).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.lytSearch).visibility = View.GONE

    }

    /**
     * Greys all five tab labels, then colors the given one red. The id must be a TextView that can
     * be found from the activity, because the cast doesn't accept null.
     */
    private fun tabSelect(tab: Int) {
        requireView().findViewById<TextView>(R.id.btnAll)
                .setTextColor(resources.getColor(R.color.dullGrey))
        requireView().findViewById<TextView>(R.id.btnArtist)
                .setTextColor(resources.getColor(R.color.dullGrey))
        requireView().findViewById<TextView>(R.id.btnAlbum)
                .setTextColor(resources.getColor(R.color.dullGrey))
        requireView().findViewById<TextView>(R.id.btnFolder)
                .setTextColor(resources.getColor(R.color.dullGrey))
        requireView().findViewById<TextView>(R.id.btnPlaylist)
                .setTextColor(resources.getColor(R.color.dullGrey))
        (activity?.findViewById<View>(tab) as TextView)
                .setTextColor(resources.getColor(R.color.colorRed))
    }

    /**
     * Every filter is optional and goes unchanged to AudioPresenter.getMusic; results come back
     * through the View callbacks below. updateCount is false for search, folder, album and artist
     * loads, and true for the All tab and onStart.
     */
    private fun getAllSongs(
            dirname: String? = null,
            album: String? = null,
            artist: String? = null,
            search_text: String? = null,
            pageNum: Int = 0,
            updateCount: Boolean = true
    ) {
        playSong = true;
        requireView().findViewById<ProgressBar>(R.id.progressBarAudio).visibility = View.VISIBLE
        audioPresenter.getMusic(dirname, album, artist, search_text, pageNum, updateCount)
    }


    /**
     * Removes anything still queued on autoPlayHandler so nothing runs after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        autoPlayHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.audio_fragment, container, false)
    }


    /**
     * Called from a coroutine off the main thread, it posts the start to the main looper; mPlayer
     * is read when the runnable runs, not when it is posted, and a null player is skipped.
     */
    private var startPlayingTask = fun(fragment: AudioFragment) {
        Handler(Looper.getMainLooper()).post(java.lang.Runnable {
            fragment.mPlayer?.start()
        })
    }

    /**
     * Records the track, shows the mini player with the pause button, launches the background
     * start and loader, sets the title, artist and artwork, replaces the player, and finally stops
     * the service. A failure in the first block logs and returns before the service is touched.
     */
    private fun startPlaying(musicModel: MusicModel) {
        try {
            this.musicModel = musicModel
            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.btnPlay).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.btnPause).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility =
                    View.VISIBLE
            // The coroutine runs on a background dispatcher; both calls receive the fragment and
            // reach mPlayer through it.
            GlobalScope.launch {
                startPlayingTask(this@AudioFragment)
                StartPlayingLoader(this@AudioFragment).load()
            }

            requireView().findViewById<TextView>(R.id.songTitle).text = musicModel.title
            requireView().findViewById<TextView>(R.id.SongSubTitle).text = musicModel.artist

            try {
                val mmr = MediaMetadataRetriever()
                val bfo = BitmapFactory.Options()
                // Artwork is read from resource_Uri, while the audio itself is played from url.
                mmr.setDataSource(context, Uri.parse(musicModel.resource_Uri))
                // A file with no embedded picture throws here, after the retriever is released;
                // the catch below then shows the default thumbnail instead.
                val rawArt: ByteArray = mmr.embeddedPicture.also { mmr.release() }!!
                // decodeByteArray returns null for bytes it can't decode; assigning that to the
                // non-null Bitmap throws, and the catch below then shows the default thumbnail.
                val bm: Bitmap =
                        BitmapFactory.decodeByteArray(rawArt, 0, rawArt.size, bfo)
                // Glide draws the bitmap cropped to a circle, with music_thumb_ic as both
                // placeholder and error image.
                GlideApp.with(this).asBitmap().load(bm)
                        .placeholder(R.drawable.music_thumb_ic)
                        .disallowHardwareConfig()
                        .error(R.drawable.music_thumb_ic)
                        .circleCrop()
                        .into(requireView().findViewById<ImageView>(R.id.imgSong))
            } catch (ex: Exception) {
                Log.v("ex", ex.message.toString())
                GlideApp.with(this).asBitmap().load(R.drawable.music_thumb_ic)
                        .placeholder(R.drawable.music_thumb_ic)
                        .disallowHardwareConfig()
                        .error(R.drawable.music_thumb_ic)
                        .circleCrop()
                        .into(requireView().findViewById<ImageView>(R.id.imgSong))
            }


            // The old player is reset and released before its reference is replaced, so only one
            // MediaPlayer is held at a time; MediaPlayer.create returns null when it can't prepare
            // the uri.
            mPlayer =
                    if (mPlayer != null) {
                        mPlayer!!.reset()
                        mPlayer!!.release()
                        MediaPlayer.create(
                                context,
                                Uri.parse(musicModel.url)
                        )
                    } else {
                        MediaPlayer.create(
                                context,
                                Uri.parse(musicModel.url)
                        )
                    }

            // With a null player the !! here throws into the outer catch, which logs and leaves
            // startPlaying early.
            mPlayer!!.setOnPreparedListener(StartPlayingPreparedListener(this))
            mPlayer!!.setOnCompletionListener(AudioCompletionListener(this))
        } catch (e: Exception) {
            Log.e("AudioFragment", "Exception: startPlaying(), ${e.message}")
            return
        }

        // Runs only after a new player was set up, so the service is not stopped when starting the
        // local track failed.
        try {
            // cancel the player notification and stop the playback service
            val mNotificationManager: NotificationManager =
                    requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.cancel(123)
            val stopIntent = Intent(context, MusicPlayerService::class.java)
            requireActivity().stopService(stopIntent)
        } catch (e: Exception) {
        }
    }

    /**
     * Requests read and write storage through PermissionX, explaining the reason before asking;
     * the callback receives this fragment together with the result.
     */
    private fun setMusicByCategoryCount() {
        PermissionX.init(this)
                .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .explainReasonBeforeRequest()
                .request(SetMusicByCategoryCountCallback(this))
    }

    /**
     * Clears the count label and the list, then queries the database off the main thread.
     * AppDatabase is built only while a context exists, so a detached fragment passes null to
     * loadMusicByCategory.
     */
    private fun getMusicByCategory(category: String) {
        requireView().findViewById<TextView>(R.id.txtNumSongs).text = "0 Songs"

        requireView().findViewById<RecyclerView>(R.id.rvAudios).layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvAudios).itemAnimator = DefaultItemAnimator()
        // audios now refers to a new, empty list, while the adapter keeps the list it was built or
        // last notified with.
        audios = ArrayList<MusicModel>()
        val musicDatabase = context?.let { AppDatabase(it) }
        GlobalScope.launch {
            this@AudioFragment.loadMusicByCategory(musicDatabase, category)
        }
    }

    /**
     * Every start resets the view to the All tab, creates a new presenter, loads the titles for
     * autocomplete and requests the full list.
     */
    override fun onStart() {
        super.onStart()
        tabSelect(R.id.btnAll)
        requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.lytAlbumArtist).visibility =
                View.INVISIBLE
        audioPresenter = AudioPresenter(this, context)
        audioPresenter.getMusicTitles()
        getAllSongs()
        requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
    }

    /**
     * Stops in this order: the UI is reset, the adapter and queued callbacks are dropped, the
     * presenter is cleaned up, a playing track is handed to the service, and the local player is
     * released.
     */
    override fun onStop() {
        requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.ecardPalyer).visibility = View.GONE
        adapter?.onItemClick = null
        adapter = null
        requireView().findViewById<RecyclerView>(R.id.rvAudios).removeAllViewsInLayout()

        autoPlayHandler?.removeCallbacksAndMessages(null)
        isplayall = false
        audioPresenter.cleanup()

        // The position is read while mPlayer is still playing, before stop and release below; e.g.
        // at 42000 ms the service receives current = 42000 along with the model.
        if (mPlayer != null && mPlayer!!.isPlaying) {
            val startIntent = Intent(context, MusicPlayerService::class.java)
            startIntent.putExtra("MusicModel", musicModel)
            if (mPlayer != null) {
                startIntent.putExtra("current", mPlayer?.currentPosition)
            }
            requireActivity().startService(startIntent)
        }

        if (mPlayer != null) {
            mPlayer?.stop()
            mPlayer!!.release()
            mPlayer = null
        }

        super.onStop()

    }

    /**
     * Starts the track only during Play All; a null track, or any track while isplayall is false,
     * is ignored.
     */
    override fun onAudioLoaded(music: MusicModel?) {
        if (isplayall && music != null) {
            startPlaying(music)
        }
    }

    /**
     * Appends pages only while the held list is shorter than totalRows. Example: with totalRows 50
     * and 20 held, a page of 20 makes 40 and bumps pageNum; once 50 are held, further pages are
     * dropped. With an empty list the page itself becomes audios.
     */
    override fun onAudiosLoadedByPage(audios: ArrayList<MusicModel>) {
        requireView().findViewById<ProgressBar>(R.id.progressBarAudio).visibility = View.INVISIBLE
        if (this.audios.size < totalRows) {
            if (this.audios.size > 0) {
                audios.forEach { music ->
                    this.audios.add(music)
                }
            } else {
                this.audios = audios
            }
            pageNum += 1
            adapter?.notifyNewItem(this.audios)
        }
    }

    /**
     * Puts the loaded track titles into the search field's autocomplete suggestions.
     */
    override fun onAudioTitleLoaded(titles: ArrayList<String>) {
        Util().autoComplete(requireContext(), requireView().findViewById(R.id.editTextSearchMusic), titles )
    }


    /**
     * Replaces the list and sets totalRows from count, or from the list size when count is null;
     * e.g. a search returning 3 tracks with a null count shows "3 Songs".
     */
    override fun onAudiosLoaded(audios: ArrayList<MusicModel>, count: Int?) {
        requireView().findViewById<ProgressBar>(R.id.progressBarAudio).visibility = View.INVISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE

        if (count == null) {
            totalRows = audios.size
            requireView().findViewById<TextView>(R.id.txtNumSongs).text = "$totalRows Songs"
        } else {
            totalRows = count
            requireView().findViewById<TextView>(R.id.txtNumSongs).text = "$totalRows Songs"
        }
        this.audios = audios

        // An empty result hides rvAudios and shows the no-audio layout in its place.
        if (audios.size > 0) {
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.lytNoAudio).visibility =
                    View.GONE

        } else {
            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.lytNoAudio).visibility =
                    View.VISIBLE

        }
        requireView().findViewById<ConstraintLayout>(R.id.adLayout2).visibility = View.GONE

        // A new adapter is built when the RecyclerView has none, or when onStop has nulled the
        // field; in both cases the click handler matches the one set in onViewCreated.
        when (requireView().findViewById<RecyclerView>(R.id.rvAudios).adapter) {
            null -> {
                requireView().findViewById<RecyclerView>(R.id.rvAudios).layoutManager =
                        LinearLayoutManager(context)
                adapter = MusicAdapter(this.audios)
                adapter!!.onItemClick = {
                    requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility =
                            View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility =
                            View.INVISIBLE
                    requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility =
                            View.INVISIBLE
                    isplayall = false
                    musicModel = it
                    startPlaying(it)
                }
                requireView().findViewById<RecyclerView>(R.id.rvAudios).adapter = adapter
            }
            else -> {
                if (adapter == null) {
                    adapter = MusicAdapter(this.audios)
                    adapter!!.onItemClick = {
                        requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility =
                                View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility =
                                View.INVISIBLE
                        requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility =
                                View.INVISIBLE
                        isplayall = false
                        musicModel = it
                        startPlaying(it)

                    }
                    requireView().findViewById<RecyclerView>(R.id.rvAudios).adapter = adapter
                }

            }
        }

        // adapter is non-null at this point, because either branch above assigns it whenever it
        // was null.
        adapter!!.notifyNewItem(this.audios)

        // Since every getAllSongs call sets playSong, any load that yields exactly one track, such
        // as a search with a single match, hides the keyboard and plays that track at once.
        if (playSong) {
            if (audios.size == 1) {
                if (context != null) {
                    val imm =
                            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(requireView().windowToken, 0)
                    requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility =
                            View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility =
                            View.INVISIBLE
                    requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility =
                            View.INVISIBLE
                    isplayall = false
                    musicModel = audios[0]
                    startPlaying(musicModel!!)
                }
            }
        }

    }

    /**
     * Folders appear in a two-column grid; tapping one lists the tracks under its dirPath without
     * refreshing the song count, and the item count label shows the number of folders.
     */
    override fun onFoldersLoaded(dirlist: ArrayList<DirModel>) {
        requireView().findViewById<ProgressBar>(R.id.progressBarAudio).visibility = View.INVISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvListFolders).let {
            it.layoutManager = GridLayoutManager(it.context, 2)
        }
        requireView().findViewById<RecyclerView>(R.id.rvListFolders).itemAnimator =
                DefaultItemAnimator()
        val dirAdapter = MusicDirAdapter(dirlist, true)
        dirAdapter.onItemClick = {
            getAllSongs(dirname = it.dirPath, updateCount = false)
            tabSelect(R.id.btnFolder)
            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytAlbumArtist).visibility =
                    View.INVISIBLE

            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
        }
        // Keeps 20 off-screen rows cached and declares a fixed RecyclerView size, so adapter
        // changes don't trigger a relayout of the list itself.
        requireView().findViewById<RecyclerView>(R.id.rvListFolders)?.setItemViewCacheSize(20)
        requireView().findViewById<RecyclerView>(R.id.rvListFolders)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvListFolders)?.adapter = dirAdapter
        requireView().findViewById<TextView>(R.id.txtNumItems).text = dirlist.size.toString()
    }

    /**
     * Albums and artists share one single-column list; isartist, echoed from getAudioArtists,
     * decides whether a tapped dirTitle filters tracks by artist or by album. The progress bar is
     * not changed here.
     */
    override fun onArtistsLoaded(dirlist: ArrayList<DirModel>, isartist: Boolean) {
        requireView().findViewById<RecyclerView>(R.id.rvListFolders).let {
            it.layoutManager = LinearLayoutManager(it.context)
        }
        requireView().findViewById<RecyclerView>(R.id.rvListFolders).itemAnimator =
                DefaultItemAnimator()
        val dirAdapter = MusicDirAdapter(dirlist, false)
        dirAdapter.onItemClick = {
            if (isartist) {
                tabSelect(R.id.btnArtist)
                getAllSongs(artist = it.dirTitle, updateCount = false)
            } else {
                tabSelect(R.id.btnAlbum)
                getAllSongs(album = it.dirTitle, updateCount = false)
            }
            requireView().findViewById<ConstraintLayout>(R.id.playAllLyt).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.tabTitlelyt).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytAlbumArtist).visibility =
                    View.INVISIBLE

            requireView().findViewById<RecyclerView>(R.id.rvAudios).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.lytPlaylist).visibility = View.INVISIBLE
        }
        requireView().findViewById<RecyclerView>(R.id.rvListFolders)?.setItemViewCacheSize(20)
        requireView().findViewById<RecyclerView>(R.id.rvListFolders)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvListFolders)?.adapter = dirAdapter
        // Shows how many album or artist rows were loaded.
        requireView().findViewById<TextView>(R.id.txtNumItems).text = dirlist.size.toString()
    }
}
