package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.app.Notification
import android.content.ContentUris
import android.content.Intent
import android.media.MediaPlayer
import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import com.velsarix.musicplayer.allformat.videoplayer.reciever.PauseMusicReceiver
import com.velsarix.musicplayer.allformat.videoplayer.service.MusicPlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * J11: started with a song and position (as the player does when it stops while playing), the service
 * plays it from that position under a foreground notification on its channel; the notification's
 * pause and play actions reach the service, PauseMusicReceiver's broadcast pauses it, and swiping the
 * paused notification away stops the service.
 */
@RunWith(RobolectricTestRunner::class)
class MusicPlayerServiceTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private val players = ArrayList<MediaPlayer>()

    @Test
    fun playsInForegroundAndPausesFromNotificationAndReceiver() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        DeviceMedia.install(null)
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val song = wav(File(folder.newFolder("Music"), "night_song.wav"), 2)
        val uri = DeviceMedia.add(song, 1000)!!
        val model = MusicModel().apply {
            audioId = ContentUris.parseId(uri); position = 0; title = "night_song"
            url = uri.toString(); resource_Uri = song.absolutePath
        }

        val start = Intent(app, MusicPlayerService::class.java)
            .putExtra("MusicModel", model).putExtra("current", 500)
        val controller = Robolectric.buildService(MusicPlayerService::class.java, start).create()
        val service = controller.get()
        controller.startCommand(0, 1)
        // The song list is loaded first; playback starts once it arrives.
        waitFor("player") { players.lastOrNull()?.isPlaying == true }
        val player = players.last()
        assertTrue(player.isPlaying)
        assertTrue(player.currentPosition >= 500)

        val shadow = shadowOf(service)
        val playing = shadow.lastForegroundNotification!!
        assertEquals("1238musicTubeit", playing.channelId)
        assertEquals("night_song", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertFalse(shadow.isForegroundStopped)

        // Middle action while playing: pause, addressed to the service.
        val pause = shadowOf(playing.actions[1].actionIntent).savedIntent
        assertEquals(MusicPlayerService::class.java.name, pause.component!!.className)
        assertEquals("com.velsarix.musicplayer.allformat.videoplayer.ACTION_PAUSE", pause.action)
        service.onStartCommand(pause, 0, 2)
        assertFalse(player.isPlaying)
        assertTrue(shadow.isForegroundStopped)

        val paused = shadow.lastForegroundNotification!!
        val play = shadowOf(paused.actions[1].actionIntent).savedIntent
        assertEquals("com.velsarix.musicplayer.allformat.videoplayer.ACTION_PLAY", play.action)
        service.onStartCommand(play, 0, 3)
        assertTrue(player.isPlaying)

        PauseMusicReceiver().onReceive(
            app, Intent(app, PauseMusicReceiver::class.java).putExtra("MusicModel", model).putExtra("pause", true)
        )
        val forwarded = shadowOf(app).nextStartedService
        assertEquals(MusicPlayerService::class.java.name, forwarded.component!!.className)
        service.onStartCommand(forwarded, 0, 4)
        assertFalse(player.isPlaying)

        // Swiping the paused notification away sends its delete intent, which stops the service.
        val dismiss = shadowOf(shadow.lastForegroundNotification!!.deleteIntent).savedIntent
        service.onStartCommand(dismiss, 0, 5)
        assertTrue(shadow.isStoppedBySelf)
    }

    /** A song on the fake MediaStore as the song list gives it (newest first). */
    private fun song(name: String, added: Long, position: Int): MusicModel {
        val file = wav(File(folder.root, "$name.wav"), 2)
        val uri = DeviceMedia.add(file, added)!!
        return MusicModel().also {
            it.audioId = ContentUris.parseId(uri); it.position = position; it.title = name
            it.url = uri.toString(); it.resource_Uri = file.absolutePath
        }
    }

    @Test
    fun anotherSongOrNextLoadsThatSongAndReleasesTheOldPlayer() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        DeviceMedia.install(null)
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val older = song("older", 1000, 1)
        val newer = song("newer", 2000, 0)
        val controller = Robolectric.buildService(MusicPlayerService::class.java,
            Intent(app, MusicPlayerService::class.java).putExtra("MusicModel", older)).create()
        val service = controller.get()
        controller.startCommand(0, 1)
        waitFor("first song") { players.lastOrNull()?.isPlaying == true }
        // The player hands over another song while the service still holds the first one.
        service.onStartCommand(Intent(app, MusicPlayerService::class.java).putExtra("MusicModel", newer), 0, 2)
        waitFor("second song") { players.size == 2 && players[1].isPlaying }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        // Next in the notification goes on from the newer song to the older one.
        val next = shadowOf(shadowOf(service).lastForegroundNotification!!.actions[2].actionIntent).savedIntent
        service.onStartCommand(next, 0, 3)
        waitFor("next song") { players.size == 3 && players[2].isPlaying }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
    }
}
