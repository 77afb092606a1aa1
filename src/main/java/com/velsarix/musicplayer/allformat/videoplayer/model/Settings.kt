package com.velsarix.musicplayer.allformat.videoplayer.model

/**
 * App-wide equalizer state, loaded from preferences by the players.
 */
object Settings {
    var isEqualizerEnabled = false
    var isEqualizerReloaded = false
    var bassStrength: Short = 0
    var presetPos = 0
    var reverbPreset: Short = 0
    var seekbarpos = IntArray(5)
    var equalizerModel: EqualizerModel? = null
}
