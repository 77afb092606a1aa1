/*
 * Relays a broadcast to MusicPlayerService. It copies the MusicModel, current and pause extras
 * from the incoming intent into a new service intent and starts the service with it. Missing
 * extras arrive at the service as null, 0 and false.
 */
package com.velsarix.musicplayer.allformat.videoplayer.reciever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import com.velsarix.musicplayer.allformat.videoplayer.service.MusicPlayerService

class PauseMusicReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {

        // get the extras from intent
        val music = intent.getSerializableExtra("MusicModel") as MusicModel?
        val current = intent.getIntExtra("current",0)
        val pause = intent.getBooleanExtra("pause",false)

        var serviceIntent = Intent(context, MusicPlayerService::class.java)
        serviceIntent.putExtra("MusicModel",music)
        serviceIntent.putExtra("current",current)
        serviceIntent.putExtra("pause",pause)
        context.startService(serviceIntent)
    }
}
