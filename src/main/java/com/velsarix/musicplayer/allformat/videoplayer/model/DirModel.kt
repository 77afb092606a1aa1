/*
 * Describes one directory by title, path and video count; a new instance starts with null strings
 * and a count of 0.
 */
package com.velsarix.musicplayer.allformat.videoplayer.model

class DirModel {
    var numVideos = 0
    var dirTitle: String?=null
    var dirPath: String?=null
}
