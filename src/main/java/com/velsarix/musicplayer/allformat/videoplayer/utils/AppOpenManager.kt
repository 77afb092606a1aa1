/*
 * Loads and shows an AdMob app-open ad when the app comes back to the foreground. The constructor
 * reads the ad unit id from SharedPrefUtils. It then registers this object for activity callbacks,
 * which keep currentActivity set to the activity last started or resumed, and for process
 * lifecycle events. On each process start, onStart preloads an ad while MainActivity is current,
 * or shows the cached ad over any other activity. A loaded ad is kept in appOpenAd with its load
 * time and stays usable for four hours; after it is dismissed or fails to show, it is dropped and
 * a new one is fetched.
 */
package com.velsarix.musicplayer.allformat.videoplayer.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.velsarix.musicplayer.allformat.videoplayer.AppStart
import com.velsarix.musicplayer.allformat.videoplayer.MainActivity
import java.util.Date

class AppOpenManager(application: AppStart? = null) :
    Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private val LOG_TAG = "AppOpenManager"
    private var AD_UNIT_ID = ""
    var myApplication: AppStart? = null
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var currentActivity: Activity? = null
    private var isShowingAd = false
    private var loadTime: Long = 0
    private var sharedPrefs: SharedPrefUtils? = null
    var isPurchased = false
    /**
     * Set to 1 after the first load failure, so fetchAd retries only once; nothing here sets it
     * back to 0, so later failures are not retried.
     */
    var onFetchFailedOnce = 0
    var isOpenAd = false
    /**
     * 0 until the first process start seen over a screen other than MainActivity; that start never
     * shows an ad, only later starts do.
     */
    var time = 0

    init {
        myApplication = application
        try {
            if (application != null) {
                val context = application.applicationContext
                if (context != null) sharedPrefs = SharedPrefUtils(context)
            }
        } catch (ignored: Exception) {
        }
        // Only a non-null stored id replaces AD_UNIT_ID; if building SharedPrefUtils threw,
        // sharedPrefs stays null and the id keeps its initial value.
        if (sharedPrefs?.getId("openadid") != null) AD_UNIT_ID =
            sharedPrefs?.getId("openadid").toString()
        myApplication?.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        if (currentActivity is MainActivity) {
            if (!isAdAvailable) fetchAd()
        } else {
            // The purchase and open-ad flags are read again from preferences on every start, so
            // changes made elsewhere apply at the next foreground.
            if (time > 0) {
                if (sharedPrefs != null) {
                    isPurchased = sharedPrefs!!.isPurchasedProduct()
                    isOpenAd = sharedPrefs!!.isOpenAd()
                }
                if (!isPurchased && isOpenAd) showAdIfAvailable()
            }
            time = 1
        }
        Log.d(LOG_TAG, "onStart")
    }

    fun fetchAd() {
        // Skips the load while a fresh ad is cached; an ad older than four hours counts as
        // unavailable and is replaced.
        if (isAdAvailable) return
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAppOpenAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
                loadTime = Date().time
            }

            override fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {
                if (onFetchFailedOnce == 0 && !isAdAvailable) {
                    onFetchFailedOnce = 1
                    fetchAd()
                }
            }
        }
        AppOpenAd.load(
            myApplication, AD_UNIT_ID, adRequest,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback
        )
    }

    fun showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable) {
            Log.d(LOG_TAG, "Will show ad.")
            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        appOpenAd = null
                        isShowingAd = false
                        fetchAd()
                    }

                    // An ad that fails to show is dropped the same way, and a new one is loaded.
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        appOpenAd = null
                        fetchAd()
                    }
                    override fun onAdShowedFullScreenContent() {
                        isShowingAd = true
                    }
                }
            appOpenAd!!.show(currentActivity, fullScreenContentCallback)
        } else {
            Log.d(LOG_TAG, "Can not show ad.")
            fetchAd()
        }
    }

    private val adRequest: AdRequest
        private get() = AdRequest.Builder().build()

    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        val dateDifference = Date().time - loadTime
        // 3,600,000 ms per hour, so with numHours 4 an ad loaded 14,400,000 ms or more ago is
        // rejected.
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    val isAdAvailable: Boolean
        get() = appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    /**
     * Cleared when any activity is destroyed, not only the current one, until the next start or
     * resume sets it again.
     */
    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStopped(activity: Activity) {}
}
