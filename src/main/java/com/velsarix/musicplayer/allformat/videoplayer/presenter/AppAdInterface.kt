/*
 * Declares callbacks for native ads from two ad libraries, each with a loaded path that gets a
 * nullable ad and a failed path.
 */
package com.velsarix.musicplayer.allformat.videoplayer.presenter

import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd

public interface AppAdInterface{

    fun onAdLoaded(currentNativeAd: UnifiedNativeAd?)
    fun onAdFailed()

    fun onFBAdLoaded(currentNativeAd: NativeAd?)
    fun onFBAdFailed()
}
