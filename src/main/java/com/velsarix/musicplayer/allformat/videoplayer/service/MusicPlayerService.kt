/*
 * Runs music playback as a started service that is driven entirely by intents. Each start command
 * carries a song, a resume position and a pause flag, and may also carry a play, pause, next or
 * previous action. onStartCommand stores these in fields and makes sure a presenter and a media
 * session exist. It then either asks the presenter for the song list, in which case playback
 * begins in onAudiosLoaded, or it calls initPlayerService directly. initPlayerService picks the
 * current, next or previous song, startPlayer reuses or recreates the MediaPlayer, and
 * buildNotification posts media buttons whose PendingIntents send the current state back into
 * onStartCommand; a "dismiss" delete intent stops the service.
 */
package com.velsarix.musicplayer.allformat.videoplayer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Icon
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.velsarix.musicplayer.allformat.videoplayer.MusicPlayerActivity
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.model.DirModel
import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import com.velsarix.musicplayer.allformat.videoplayer.presenter.AudioPresenter

/**
 * Implements AudioPresenter.View so the presenter can hand back the song list; only onAudiosLoaded
 * acts on what it receives.
 */
class MusicPlayerService : Service(), AudioPresenter.View{

    /**
     * Set from the "dismiss" extra; when true, the command only calls stopSelf. An intent-less
     * restart keeps the previous value.
     */
    var dismiss=false
    /**
     * These per-command flags are cleared on every non-dismiss command. They are set by the next
     * and previous actions only when a list is loaded, and initPlayerService checks nextItem
     * before prevItem.
     */
    var nextItem=false
    var prevItem=false
    /**
     * The service compares these strings case-insensitively in onStartCommand, and playbackAction
     * assigns them to intents, so both sides must use the same values.
     */
    val aPLAY = "com.velsarix.musicplayer.allformat.videoplayer.ACTION_PLAY"
    val aPAUSE = "com.velsarix.musicplayer.allformat.videoplayer.ACTION_PAUSE"
    val aPREVIOUS = "com.velsarix.musicplayer.allformat.videoplayer.ACTION_PREVIOUS"
    val aNEXT = "com.velsarix.musicplayer.allformat.videoplayer.ACTION_NEXT"
    /**
     * startForeground, the content intent's request code and removeNotification all use this one
     * id, so each post replaces the same notification.
     */
    private val nId=123
    private var mNotificationManager: NotificationManager?=null
    /**
     * The song currently loaded. Its audioId detects a song change and is used to locate the song
     * in audios.
     */
    private var input:MusicModel?=null
    private var mPlayer: MediaPlayer?=null
    private var isPause:Boolean=false
    /**
     * Resume position passed to MediaPlayer.seekTo, so it is in milliseconds; the next and
     * previous branches reset it to 0.
     */
    private var currentPosition:Int=0
    /**
     * The last received action, kept across commands and reapplied by preparedListener after each
     * prepare.
     */
    private var actionString:String?=null

    private var mSession: MediaSession?=null
    /**
     * Only tested for null, as a marker that the media session has already been created for this
     * service instance.
     */
    private var mSessionManager: MediaSessionManager?=null

    var audioPresenter: AudioPresenter? = null
    /**
     * Filled by onAudiosLoaded. initPlayerService indexes it by MusicModel.position, so each
     * entry's position must equal its list index.
     */
    private var audios: ArrayList<MusicModel> = ArrayList()

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            if (intent != null) dismiss=intent.getBooleanExtra("dismiss", false)
            if (dismiss){
                stopSelf()
            }else {
                nextItem=false
                prevItem=false
                // Created lazily, with this service as both the context and the view, so list
                // results arrive through the overrides at the bottom.
                if (audioPresenter == null)
                    audioPresenter = AudioPresenter(this, this)

                // The four checks are independent ifs. A next or previous action that arrives
                // before any list is loaded leaves its flag false, so that command just replays
                // input.
                intent?.action?.let {
                    actionString = it
                    if (actionString.equals(aPLAY, ignoreCase = true)) {
                        isPause=false
                    }
                    if (actionString.equals(aPAUSE, ignoreCase = true)) {
                        isPause=true
                    }

                    if (actionString.equals(aNEXT, ignoreCase = true)) {

                        if (audios.size > 0) {
                            nextItem=true
                        }
                    }
                    if (actionString.equals(aPREVIOUS, ignoreCase = true)) {
                        if (audios.size > 0) {
                            prevItem=true
                        }
                    }
                }

                if (intent != null) {
                    // The "pause" extra is read after the action checks above, so it overrides
                    // them. Intents from playbackAction carry the inverse of isPause at build
                    // time: while playing, the pause action carries true. An intent with no
                    // "MusicModel" extra leaves input null, and initPlayerService then does
                    // nothing. A different song than the loaded one releases the player, so
                    // startPlayer loads the new song instead of resuming the old one.
                    val music=intent.getSerializableExtra("MusicModel") as MusicModel?
                    if (music != null && music.audioId != input?.audioId) {
                        mPlayer?.release()
                        mPlayer=null
                    }
                    input=music
                    currentPosition=intent.getIntExtra("current", 0)
                    isPause=intent.getBooleanExtra("pause", false)
                }

                // Looked up on every command; buildNotification uses it to register the channel.
                mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (mSessionManager==null){
                    mSessionManager= getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
                    mSession= MediaSession(applicationContext, "mPlayer")
                    mSession?.setActive(true)
                }

                // With no list loaded, playback waits for onAudiosLoaded; with a list, it starts
                // now. For example, the first command finds audios empty, so getAllSongs runs and
                // the song starts from the callback.
                if (audios.size<=0){
                    getAllSongs()
                }else {
                    initPlayerService()
                }
            }

        } catch (e: Exception) {
            // Any exception in the command is swallowed and logged with a fixed message and no
            // details.
            Log.v("VideoService", "error")
        }
        // Returns the base Service start mode.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun initPlayerService(){
        // Does nothing when the command carried no song.
        input?.let { data ->

            if (nextItem){
                // The old player is released first so that startPlayer builds a fresh one for the
                // new song.
                if (mPlayer!=null){
                    mPlayer?.stop()
                    mPlayer?.release()
                    mPlayer=null
                }

                if (audios.size>0){
                    // first throws if input is missing from audios. For example, with three songs
                    // and input at position 1, input becomes audios[2]. At the last song the
                    // player stays released and no notification is posted.
                    val music=audios.first { it.audioId == data.audioId }
                    if (audios.last() != music){
                        input=audios[music.position+1]
                        input?.let {
                            // The new song starts from the beginning and unpaused.
                            currentPosition=0
                            try {
                                isPause=false
                                startPlayer(it)
                            }catch (ex:Exception){
                                // A failure to start stops the service, yet the notification below
                                // is still built and posted.
                                stopSelf()
                            }
                            val notification = buildNotification(nId, input!!)
                            postNotification(notification)
                        }
                    }
                }
            }else if (prevItem){
                if (mPlayer!=null){
                    mPlayer?.stop()
                    mPlayer?.release()
                    mPlayer=null
                }

                if (audios.size>0){
                    // Mirrors the next branch: from position 2, input becomes audios[1]; at the
                    // first song nothing further happens after the release.
                    val music=audios.first { it.audioId == data.audioId }
                    if (audios.first() != music){
                        input=audios[music.position-1]
                        input?.let {
                            currentPosition=0
                            try {
                                isPause=false
                                startPlayer(it)
                            }catch (ex:Exception){
                                stopSelf()
                            }
                            val notification = buildNotification(nId, input!!)
                            postNotification(notification)
                        }
                    }
                }

            }
            else {
                try {
                    // Neither flag is set, so the loaded song is started, resumed or paused
                    // according to isPause.
                    startPlayer(data)
                }catch (ex:Exception){
                    stopSelf()
                }
                val notification = buildNotification(nId, input!!)
                postNotification(notification)

            }
        }
    }

    private fun startPlayer(music: MusicModel){
        try {
            if (mPlayer!=null){
                // A live player with a duration above 0 is only started or paused in place, and
                // currentPosition is not applied. A player reporting 0 duration is replaced.
                if (mPlayer?.duration!! >0){
                    if (!isPause){
                        mPlayer?.start()
                    }else{
                        mPlayer?.pause()
                    }
                }else{
                    mPlayer?.stop()
                    mPlayer?.release()
                    // MediaPlayer.create returns null when the source cannot be opened; the !!
                    // then throws and the outer catch logs it.
                    mPlayer = MediaPlayer.create(this, Uri.parse(music.url))
                    // Seeking to the saved position and starting are left to preparedListener.
                    mPlayer!!.setOnPreparedListener(preparedListener)
                    mPlayer?.setOnCompletionListener(completeListener)


                }
            }else{
                mPlayer = MediaPlayer.create(this, Uri.parse(music.url))
                mPlayer!!.setOnPreparedListener(preparedListener)
                mPlayer?.setOnCompletionListener(completeListener)

            }
        }catch (ex:Exception){
            Log.v("ex", ex.message.toString())
        }
    }

    /**
     * Seeks to currentPosition and starts, then pauses again if isPause, so a paused song still
     * sits at its saved position. The stored action string wins after that: PLAY starts and PAUSE
     * pauses, whatever isPause says.
     */
    private val preparedListener=MediaPlayer.OnPreparedListener {

        if (mPlayer!=null){
            mPlayer?.seekTo(currentPosition)
            mPlayer?.start()

            if (isPause)mPlayer?.pause()
        }
        actionString?.let {
            if (actionString.equals(aPLAY, ignoreCase = true)) {
                mPlayer?.start()
            } else if (actionString.equals(aPAUSE, ignoreCase = true)) {
                mPlayer?.pause()
            }
        }
    }

    private val completeListener=MediaPlayer.OnCompletionListener {

    }


    /**
     * Called here with every default: no directory, album, artist or search filter, the first
     * page, and count updating on.
     */
    private fun getAllSongs(dirname: String? = null, album: String? = null, artist: String? = null, search_text: String? = null, pageNum: Int = 0, updateCount: Boolean = true) {
        audioPresenter?.getMusic(dirname, album, artist, search_text, pageNum, updateCount)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player and session are stopped and released, but the fields are not cleared, so
        // nothing may touch mPlayer after this.
        audioPresenter?.cleanup()
        if (mPlayer!=null){
            mPlayer?.stop()
            mPlayer?.release()
        }
        if (mSession!=null){
            mSession?.release()
        }
    }

    private fun createOnDismissedIntent(context: Context, notificationId: Int): PendingIntent? {
        // This intent has no action and uses request code 4, distinct from the 0–3 used by
        // playbackAction. It therefore gets its own PendingIntent, and FLAG_UPDATE_CURRENT cannot
        // overwrite the button intents.
        val intent = Intent(this, MusicPlayerService::class.java)
        val bundle=Bundle()
        bundle.putBoolean("dismiss", true)
        intent.putExtras(bundle)

        return PendingIntent.getService(
            this,
            4,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
    private fun buildNotification(id:Int, music: MusicModel):Notification{

        var action: Notification.Action?=null
        val name:String=music.title.toString()
        // Tapping the notification body opens MusicPlayerActivity with the song, and the request
        // code is the notification id.
        val playIntent = Intent(applicationContext, MusicPlayerActivity::class.java)
        playIntent.putExtra("MusicModel", music)
        // Holds the same state that playbackAction puts into its intents; it is attached as extras
        // on each action.
        val bundle=Bundle().apply {
            putSerializable("MusicModel", input)
            putInt("current", currentPosition)
            putBoolean("pause", !isPause)
        }

        val contentIntent = PendingIntent.getActivity(this, id, playIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        var icon=R.drawable.exo_notification_pause
        var pendingIntentPause: PendingIntent?=null
        // While playing, the middle button sends PAUSE with the pause icon. While paused, it sends
        // PLAY with the play icon.
        if (!isPause){
            pendingIntentPause = playbackAction(1)
            icon=R.drawable.exo_notification_pause
        }else if (isPause) {
            pendingIntentPause = playbackAction(0)
            icon = R.drawable.exo_notification_play
        }

        val nextPi = playbackAction(2)
        val prevPi = playbackAction(3)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = Notification.Builder(applicationContext, "n_2001")
             notification.setVisibility(Notification.VISIBILITY_PUBLIC)
            notification.setSmallIcon(R.drawable.ic_notification_icon)
            notification.setContentIntent(contentIntent)
            notification.setContentTitle(name)
            notification.setAutoCancel(true)
            notification.setShowWhen(false)
            notification.setDeleteIntent(createOnDismissedIntent(this,id))
            // Actions are added in the order previous, play/pause, next, which the compact view
            // shows as indices 0, 1 and 2.
            action = Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.exo_controls_previous),
                "Previous",
                prevPi
            ).addExtras(bundle).build()
            notification.addAction(action)

            action = Notification.Action.Builder(
                Icon.createWithResource(this, icon),
                "Pause",
                pendingIntentPause
            ).addExtras(bundle).build()
            notification.addAction(action)

            action = Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.exo_controls_next),
                "Next",
                nextPi
            ).addExtras(bundle).build()
            notification.addAction(action)



            // Linking the media session token lets the system treat this as a media playback
            // notification.
            notification.setStyle(Notification.MediaStyle()
                .setShowActionsInCompactView(0,1,2)
                .setMediaSession(mSession?.sessionToken))
            notification.setColor(Color.DKGRAY)
            notification.setColorized(true)
            notification.setSound(null)
            notification.setLargeIcon(Icon.createWithResource(this, R.drawable.notification_img))

            // Created on every build. The system keeps an existing channel with this id and only
            // updates its name and description.
            val notificationChannel = NotificationChannel(
                "1238musicTubeit", "Tubeit Mini Music videoplayer Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = "no sound"
            notificationChannel.setSound(null, null)
            notificationChannel.enableLights(false)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.enableVibration(false)

            mNotificationManager?.createNotificationChannel(notificationChannel)
            // This id replaces the one given to the builder, so the notification goes to the
            // channel created above.
            notification.setChannelId("1238musicTubeit")
            return notification.build()
        } else{
            // Before Android O there are no channels, so PRIORITY_MAX stands in for channel
            // importance.
            val notification=NotificationCompat.Builder(applicationContext, "n_2001")
            notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            notification.setSmallIcon(R.drawable.ic_notification_icon)
            notification.setContentIntent(contentIntent)
            notification.setContentTitle(name)
            notification.priority=NotificationCompat.PRIORITY_MAX
            notification.setAutoCancel(true)
            notification.setShowWhen(false)
            notification.setDeleteIntent(createOnDismissedIntent(this,id))
            val previousAction = NotificationCompat.Action.Builder(
                R.drawable.exo_controls_previous,
                "Previous",
                prevPi
            ).addExtras(bundle).build()
            notification.addAction(previousAction)

            val pauseAction = NotificationCompat.Action.Builder(
                icon,
                "Pause",
                pendingIntentPause
            ).addExtras(bundle).build()
            notification.addAction(pauseAction)

            val nextAction = NotificationCompat.Action.Builder(
                R.drawable.exo_controls_next,
                "Next",
                nextPi
            ).addExtras(bundle).build()
            notification.addAction(nextAction)

            notification.setStyle(NotificationCompat.BigPictureStyle())
            notification.setColor(Color.DKGRAY)
            notification.setColorized(true)
            notification.setSound(null)
            notification.setLargeIcon(BitmapFactory.decodeResource(resources,
                R.drawable.notification_img))

            return  notification.build()
        }
    }

    // 0 = play, 1 = pause, 2 = next, 3 = previous
    private fun playbackAction(actionNumber: Int): PendingIntent? {
        // Snapshots the current song and position when the notification is built.
        // FLAG_UPDATE_CURRENT refreshes these extras on every rebuild, and using actionNumber as
        // the request code keeps the four PendingIntents apart. Any other number yields null.
        val playbackAction = Intent(this, MusicPlayerService::class.java)
        val bundle=Bundle().apply {
            putSerializable("MusicModel", input)
            putInt("current", currentPosition)
            putBoolean("pause", !isPause)
        }

        playbackAction.putExtras(bundle)
        when (actionNumber) {
            0 -> {
                playbackAction.action = aPLAY
                return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            1 -> {
                playbackAction.action = aPAUSE
                return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            2 -> {
                playbackAction.action = aNEXT
                return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            3 -> {
                playbackAction.action = aPREVIOUS
                return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            else -> {
                return null
            }
        }
    }

    /**
     * Posts the player notification as the service's foreground notification while playing. Once
     * paused the service leaves the foreground, so the notification can be swiped away (dismiss).
     */
    private fun postNotification(notification: Notification) {
        // stopForeground(false) leaves the notification on screen while dropping foreground
        // status.
        startForeground(nId, notification)
        if (isPause) stopForeground(false)
    }

    private fun removeNotification() {
        // Cancels by the same nId used for the foreground notification.
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(nId);
    }


    override fun onAudiosLoaded(audios: ArrayList<MusicModel>, count: Int?) {
        // Replaces the list wholesale. An empty result leaves playback unstarted, and the next
        // command queries again because onStartCommand reloads while audios is empty.
        this.audios = audios
        if (audios.size>0){
            initPlayerService()
        }
    }

    override fun onAudioLoaded(music: MusicModel?) {
    }

    override fun onFoldersLoaded(dirlist: ArrayList<DirModel>) {
    }

    override fun onArtistsLoaded(dirlist: ArrayList<DirModel>, isartist: Boolean) {
    }

    override fun onAudioTitleLoaded(titles: ArrayList<String>) {
    }

    override fun onAudiosLoadedByPage(audios: ArrayList<MusicModel>) {
    }

}
