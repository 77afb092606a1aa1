/*
 * A pair of callbacks for an interstitial ad closing or failing.
 */
package com.velsarix.musicplayer.allformat.videoplayer.utils

interface IntersCallback {

    fun onAdDismissed()
    fun onError()
}
