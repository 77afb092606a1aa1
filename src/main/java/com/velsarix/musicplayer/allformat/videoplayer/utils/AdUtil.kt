/*
 * Loads and reloads native and interstitial ads from AdMob and Facebook Audience Network. The
 * current ad objects and the failure flags for each network live in companion-object state that
 * every caller shares. Results go out over the default EventBus: the ad object on success, and
 * false or an AdError on failure. Each load also schedules a six-second check on the calling
 * thread's Looper that marks the load failed if no ad has arrived by then, so callers must be on a
 * thread with a Looper, because myLooper() is forced non-null. Clicks and dismissals start a fresh
 * load with the same id.
 */
package com.velsarix.musicplayer.allformat.videoplayer.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.velsarix.musicplayer.allformat.videoplayer.model.Closed
import org.greenrobot.eventbus.EventBus

class AdUtil {
    companion object{
        var mInterstitialAd: InterstitialAd? = null
        var nativeAd: NativeAd? = null
        var currentNativeAd: UnifiedNativeAd? = null
        var mInterstitialAdFb: com.facebook.ads.InterstitialAd? = null
        /**
         * Each failure flag is set true by an error callback or a timeout and cleared only when
         * that network's ad loads. Starting a new load does not reset it.
         */
        var nativeFbAdLoadFailed:Boolean=false
        var nativeAdmobAdLoadFailed:Boolean=false
        var intersAdmobAdLoadFailed:Boolean=false
        var intersFbAdLoadFailed:Boolean=false

        /**
         * An AdMob native ad counts as ready only if it has a headline, the same test the timeout
         * in refreshAd uses.
         */
        fun isAdmobNativeLoaded():Boolean {
            return currentNativeAd != null && currentNativeAd!!.headline != null
        }
        /**
         * A Facebook native ad counts as ready only if it has a headline, the same test the
         * timeout in refreshFbAd uses.
         */
        fun isfbNativeLoaded():Boolean{
            return nativeAd!=null && nativeAd!!.adHeadline!=null
        }
        fun refreshAd(activity: Context,id:String) {


            val builder = AdLoader.Builder(activity, id)
            // Each delivered ad replaces the held one after destroy() is called on it, so only one
            // unified native ad is kept. Subscribers receive the UnifiedNativeAd itself.
            builder.forUnifiedNativeAd { unifiedNativeAd ->
                if (currentNativeAd != null) {
                    currentNativeAd!!.destroy()
                }
                currentNativeAd = unifiedNativeAd
                nativeAdmobAdLoadFailed=false
                EventBus.getDefault().post(currentNativeAd)
            }
            builder.withAdListener(object : AdListener() {

                // Failure is broadcast as a plain Boolean false, the same signal the Facebook
                // native loader posts, so subscribers cannot tell the network from the event
                // alone.
                override fun onAdFailedToLoad(errorCode: Int) {
                    nativeAdmobAdLoadFailed=true
                    EventBus.getDefault().post(false)
                }


                override fun onAdClicked() {
                    super.onAdClicked()
                    // Two seconds after a click, the clicked ad is destroyed and cleared, then a
                    // new one is requested with the same context and id.
                    Handler(Looper.myLooper()!!).postDelayed({
                        if (currentNativeAd != null) {
                            currentNativeAd!!.destroy()
                            currentNativeAd=null
                        }
                        refreshAd(activity,id)
                    }, 2000)
                }
            })

            // Asks for custom mute-this-ad support and puts the AdChoices icon in the top-right
            // corner.
            val adOptions =
                NativeAdOptions.Builder().setRequestCustomMuteThisAd(true)
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)

                    .build()
            val adLoader =
                builder.withNativeAdOptions(adOptions).build()
            adLoader.loadAd(AdRequest.Builder().build())

            // If no ad has arrived after 6 seconds, retry once and report the failure
            Handler(Looper.myLooper()!!).postDelayed({
                // timeoutCount is shared by all calls and is not reset in this class, so only the
                // first timeout retries. For example, the first timeout makes it 1 and retries,
                // and the second makes it 2 and only reports. Failure is posted even when a retry
                // starts.
                if (currentNativeAd == null || currentNativeAd!!.headline == null) {
                    timeoutCount++
                    if (timeoutCount <= 1) {
                        refreshAd(activity,id)
                    }
                    nativeAdmobAdLoadFailed=true
                    EventBus.getDefault().post(false)
                }
            }, 6000)
        }
        var timeoutCount=0
        fun refreshFbAd(activity: Context,id:String){
            // The previous Facebook native ad is destroyed before it is replaced, so each call
            // starts from a new NativeAd instance.
            if (nativeAd != null) {
                nativeAd!!.destroy()
            }
            nativeAd= NativeAd(activity, id)
            // Set a listener to get notified on changes or when the native ad is clicked.
            val nativeAdListener: NativeAdListener = object : NativeAdListener {
                override fun onMediaDownloaded(ad: Ad) {
                    // Native ad finished downloading all assets

                }

                override fun onError(ad: Ad, adError: AdError) {
                    nativeFbAdLoadFailed=true
                    // Native ad failed to load
                    EventBus.getDefault().post(false)
                }


                // A callback can come from an ad that a later refreshFbAd call has already
                // replaced. Comparing it with the held nativeAd makes such a stale load report
                // failure instead of posting it.
                override fun onAdLoaded(ad: Ad) {
                    // Only accept the ad that is currently held
                    if (nativeAd == null || nativeAd != ad) {
                        nativeFbAdLoadFailed=true
                        EventBus.getDefault().post(false)
                        return
                    }
                    nativeFbAdLoadFailed=false
                    EventBus.getDefault().post(nativeAd)
                }


                // Two seconds after a click, refreshFbAd is called with the same context and id to
                // load a fresh ad.
                override fun onAdClicked(ad: Ad) {
                    // Native ad clicked

                    Handler(Looper.myLooper()!!).postDelayed({
                        if (nativeAd != null) {
                            nativeAd!!.destroy()
                        }
                        refreshFbAd(activity,id)
                    }, 2000)
                }

                override fun onLoggingImpression(ad: Ad) {
                    // Native ad impression

                }
            }

            // Request an ad
            nativeAd!!.loadAd(nativeAd!!.buildLoadAdConfig()
                .withAdListener(nativeAdListener)
                .build())

            // Unlike the AdMob timeout, this check never retries. A missing headline, or a null
            // nativeAd, after six seconds only marks failure and posts false.
            Handler(Looper.myLooper()!!).postDelayed({
                if (nativeAd?.adHeadline==null) {
                    nativeFbAdLoadFailed=true
                    EventBus.getDefault().post(false)
                }
            }, 6000)
        }
        fun loadIntersFb(activity: Activity,id:String?) {
            // Each call replaces mInterstitialAdFb with a new instance. An earlier one is
            // destroyed only in the dismissal handler below.
            mInterstitialAdFb = com.facebook.ads.InterstitialAd(activity, id)
            // Set listeners for the Interstitial Ad
            val interstitialAdListener: InterstitialAdListener = object : InterstitialAdListener {
                override fun onInterstitialDisplayed(ad: Ad) {
                    // Interstitial ad displayed callback
                }

                // Subscribers get a Closed event before this interstitial is destroyed and a
                // replacement load starts with the same activity and id.
                override fun onInterstitialDismissed(ad: Ad) {
                    // Interstitial dismissed callback
                    EventBus.getDefault().post(Closed())
                    if (mInterstitialAdFb != null) {
                        mInterstitialAdFb!!.destroy()
                        loadIntersFb(activity,id)
                    }
                }

                override fun onError(ad: Ad, adError: AdError) {
                    // Ad error callback
                    intersFbAdLoadFailed=true
                    // Unlike the native loaders, this one posts the AdError itself on failure and
                    // the interstitial object on success.
                    EventBus.getDefault().post(adError)
                }

                override fun onAdLoaded(ad: Ad) {
                    intersFbAdLoadFailed=false
                    // Interstitial ad is loaded and ready to be displayed

                    EventBus.getDefault().post(mInterstitialAdFb)
                }

                override fun onAdClicked(ad: Ad) {
                    // Ad clicked callback
                }

                override fun onLoggingImpression(ad: Ad) {
                    // Ad impression logged callback
                }
            }

            mInterstitialAdFb!!.loadAd(
                mInterstitialAdFb!!
                    .buildLoadAdConfig()
                    .withAdListener(interstitialAdListener)
                    .build()
            )
            // The timeout acts only if no error has already set the flag, so a flag left true by
            // an earlier load suppresses it. It builds its own AdError with code 0 and no message,
            // as a timeout has no SDK error to forward.
            Handler(Looper.myLooper()!!).postDelayed({
                if (!intersFbAdLoadFailed) {
                    if (!(mInterstitialAdFb!=null && mInterstitialAdFb!!.isAdLoaded)){
                        intersFbAdLoadFailed=true
                        EventBus.getDefault().post(AdError(0, null))
                    }
                }
            }, 6000)
        }
        /**
         * The AdMob interstitial posts nothing over EventBus. Callers learn its state only from
         * mInterstitialAd and intersAdmobAdLoadFailed.
         */
        fun loadInters(activity: Activity,id:String?) {
            mInterstitialAd = InterstitialAd(activity)
            mInterstitialAd!!.adUnitId = id
            mInterstitialAd!!.loadAd(AdRequest.Builder().build())
            mInterstitialAd!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    intersAdmobAdLoadFailed=false
                }

                // On close, the listener is detached and the reference cleared before loadInters
                // builds a new interstitial, so the finished ad's callbacks no longer change the
                // shared flags.
                override fun onAdClosed() {
                    if (mInterstitialAd != null) {
                        mInterstitialAd!!.adListener = null
                    }
                    mInterstitialAd = null
                    loadInters(activity,id)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    intersAdmobAdLoadFailed=true
                }
            }
            // Marks failure if six seconds pass without a loaded ad, but posts nothing, like the
            // rest of this loader.
            Handler(Looper.myLooper()!!).postDelayed({
                if (!intersAdmobAdLoadFailed) {
                    if (!(mInterstitialAd!=null && mInterstitialAd!!.isLoaded)){
                        intersAdmobAdLoadFailed=true
                    }
                }
            }, 6000)
        }
    }


}
