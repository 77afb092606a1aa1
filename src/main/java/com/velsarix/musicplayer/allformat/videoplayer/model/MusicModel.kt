package com.velsarix.musicplayer.allformat.videoplayer.model

import java.io.Serializable

/**
 * One song as the audio screens, the player and its service pass it around (in Intents and
 * Bundles, hence Serializable). uri holds the album art, url the content URI that plays, and
 * resource_Uri the file path.
 */
class MusicModel : Serializable {
    var id: Int = 0
    var audioId: Long = 0
    var position: Int = 0
    var title: String? = null
    var uri: String? = null
    var url: String? = null
    var resource_Uri: String? = null
    var duration: String? = null
    var dateTaken: String? = null
    var lastPlayed: String? = null
    var artist: String? = null
    var album: String? = null
    var size: String? = null
    var favorite: Boolean = false
    var isAd: Boolean = false
    var isTitle: Boolean = false
    var lastupdated: String? = null
    var addedon: String? = null
    var playcount: Int = 0
    var path: String? = null
    var lib_Icon: String? = null
    var thumb: String? = null
}
