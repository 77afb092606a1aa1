/*
 * Plain mutable holder of four equalizer values, all zero by default.
 */
package com.velsarix.musicplayer.allformat.videoplayer.model

/**
 * The equalizer state kept in Settings and saved as JSON by the players.
 */
class EqualizerModel {
    private var bassStrength: Short = 0
    private var presetPos: Int = 0
    private var reverbPreset: Short = 0
    /**
     * Five slots, all 0 at start. setSeekbarpos keeps the passed array itself and getSeekbarpos
     * returns it, so edits through either reference change the model.
     */
    private var seekbarpos: IntArray = IntArray(5)

    fun getBassStrength(): Short = bassStrength
    fun setBassStrength(value: Short) { bassStrength = value }
    fun getPresetPos(): Int = presetPos
    fun setPresetPos(value: Int) { presetPos = value }
    fun getReverbPreset(): Short = reverbPreset
    fun setReverbPreset(value: Short) { reverbPreset = value }
    fun getSeekbarpos(): IntArray = seekbarpos
    fun setSeekbarpos(value: IntArray) { seekbarpos = value }
}
