package com.velsarix.musicplayer.allformat.videoplayer

/**
 * Top-level constant, readable package-wide as key.
 */
const val key: String = "YOUR_API_KEY"
