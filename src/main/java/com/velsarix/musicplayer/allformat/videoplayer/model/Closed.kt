/*
 * Holds one nullable directory title, which stays null until a caller sets it.
 */
package com.velsarix.musicplayer.allformat.videoplayer.model

class Closed {
    var dirTitle: String?=null
}
