/*
 * Application entry point that registers itself for activity lifecycle callbacks, starts the
 * Mobile Ads SDK and creates the app-open ad manager once per process. It then tracks the activity
 * most recently started or resumed in currentActivity.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.MobileAds
import com.velsarix.musicplayer.allformat.videoplayer.utils.AppOpenManager

class AppStart : Application(), Application.ActivityLifecycleCallbacks {
    private var appOpenManager: AppOpenManager? = null
    private var currentActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        // Registered in onCreate, before any activity exists, so callbacks from the first activity
        // onward reach this object.
        registerActivityLifecycleCallbacks(this)
        // The completion callback is empty, so the initialization status is ignored.
        MobileAds.initialize(this) { status ->
        }
        appOpenManager = AppOpenManager(this)

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity

    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared when any activity is destroyed, even one that is not the tracked activity.
        currentActivity = null

    }

}
