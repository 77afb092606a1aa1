/*
 * Runs the app's main screen: a bottom navigation bar over a navigation host, native ad frames on
 * the home screen and in an exit dialog, interstitial ads on tab switches and back presses, and an
 * in-app billing check whose purchase flag switches ads off. onCreate sets up billing, builds the
 * navigation graph through initActivity, starts native ad loads chosen by stored ad-type settings
 * and starts the background services. Ad results come back through SDK listeners and EventBus
 * subscribers, which share the mutable fields below with the rendering methods. Many back and tab
 * paths end by navigating the host or restarting this activity.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.NavArgument
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velsarix.musicplayer.allformat.videoplayer.model.Closed
import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import com.velsarix.musicplayer.allformat.videoplayer.service.BackgroundVideoService
import com.velsarix.musicplayer.allformat.videoplayer.service.HeadsetService
import com.velsarix.musicplayer.allformat.videoplayer.service.NewVideoJobService
import com.velsarix.musicplayer.allformat.videoplayer.ui.VideoNotificationFragment
import com.velsarix.musicplayer.allformat.videoplayer.utils.AdUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.IntersCallback
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlin.jvm.internal.Ref

/**
 * Single activity behind the bottom navigation. Its fields carry ad and dialog state between
 * asynchronous callbacks, so the order in which loads finish decides which frame gets filled.
 */
class HomeActivity : AppCompatActivity() {
    var TAG = "HomeActivity"
    /**
     * Track passed in the "MusicModel" extra. When set, initActivity opens the audio destination
     * with it as an argument.
     */
    var model: MusicModel? = null
    /**
     * Set only by onBillingInitialized. purchaseProduct refuses to start a purchase until this is
     * true.
     */
    private var readyToPurchase = false
    lateinit var sp: SharedPrefUtils
    var bp: BillingProcessor? = null
    /**
     * Posts the delayed interstitial show in showAdIntersAdmob and showAdIntersFB. Both handlers
     * are bound to the main looper in onCreate.
     */
    var autoPlayHandler: Handler? = null
    /**
     * Its pending callbacks are cleared whenever an interstitial is shown, fails or is closed.
     */
    var autoEndHandler: Handler? = null
    var mInterstitialAd: InterstitialAd? = null
    var mInterstitialAdFb: com.facebook.ads.InterstitialAd? = null
    var nativeAd: NativeAd? = null
    /**
     * Second ad of the two-ad batch loaded by refreshAdDashboard. The exit dialog prefers this
     * one.
     */
    var currentNativeAd: UnifiedNativeAd? = null
    /**
     * First ad of the two-ad batch loaded by refreshAdDashboard. It fills the home frame and is
     * the exit dialog's fallback.
     */
    var currentNativeAdDashboard: UnifiedNativeAd? = null
    var notification = false
    /**
     * When true, an interstitial that arrives over EventBus is shown after the stored delay. Every
     * show path in this file sets it back to false before asking for an ad.
     */
    var displayIntersAd = false
    var isAdLoaded = false
    var ispurchsedher = false
    var isExitApp = false
    /**
     * Only written here. It records that the exit ad slot was put into its failed state.
     */
    var isAdFailedExit = false
    /**
     * Read by loadDisplayAdExit. Once the home ad has failed, the exit slot is also put into its
     * failed state first.
     */
    var isAdFailed = false
    /**
     * Set in onStart and onStop so showExitDialogue never builds a dialog while the activity is
     * not visible.
     */
    private var isStopped = false
    var alertDialog: AlertDialog? = null
    /**
     * These three exit-dialog views are kept so that a native ad which finishes loading while the
     * dialog is open can still be drawn into them.
     */
    var adFrameExit: FrameLayout? = null
    var adFrameExitfb: NativeAdLayout? = null
    var loading: ConstraintLayout? = null
    /**
     * Empty string means no folder is open. onBackPressed uses a non-empty value to decide that
     * back should leave the folder rather than the app.
     */
    var directoryName = ""
    var searchText = ""
    var dialogView: View? = null
    /**
     * Order matters here: billing is created before initActivity, the native ad loads start after
     * the navigation graph is set, and the isAudio and isSetting extras navigate only once that
     * graph exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        Log.v(TAG, "setContentView")
        sp = SharedPrefUtils(this@HomeActivity)
        val isAudio = intent.getBooleanExtra("isAudio", false)
        val isSetting = intent.getBooleanExtra("isSetting", false)
        // Read twice, so the cast runs only when the extra is present. A missing extra leaves
        // model null.
        if (intent.getSerializableExtra("MusicModel") != null) {
            model = intent.getSerializableExtra("MusicModel") as MusicModel
        }
        // Non-null assertion holds because onCreate runs on the main thread, which always has a
        // looper.
        autoPlayHandler = Handler(Looper.myLooper()!!)
        autoEndHandler = Handler(Looper.myLooper()!!)
        // Only warns. The BillingProcessor below is still built and initialized when the billing
        // service is missing.
        if (!BillingProcessor.isIabServiceAvailable(this@HomeActivity)) {
            Toast.makeText(
                this@HomeActivity,
                "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16",
                Toast.LENGTH_SHORT
            ).show()
        }
        val base64ForGooglePlayKey = getString(R.string.licenseKey)
        bp = BillingProcessor(
            this@HomeActivity,
            base64ForGooglePlayKey,
            object : BillingProcessor.IBillingHandler {
                // Records the purchase, then restarts the activity with its own intent so onCreate
                // reads the purchased flag again and skips every ad load.
                override fun onProductPurchased(
                    productId: String,
                    details: TransactionDetails?
                ) {
                    sp.savePurchase(true, productId)
                    finish()
                    startActivity(intent)
                }

                override fun onBillingError(errorCode: Int, error: Throwable?) {
                    Log.v("fddf", "dfdf")
                }

                // Marks billing usable and stores a purchase if the SKU named after the package is
                // already owned. The flag is only ever set to true here, never cleared.
                override fun onBillingInitialized() {
                    readyToPurchase = true
                    if (bp!!.isPurchased(packageName)) {
                        sp.savePurchase(true, packageName)
                    }
                }

                // Scans owned SKUs after a restore. Only an SKU equal to packageName counts as the
                // purchase.
                override fun onPurchaseHistoryRestored() {
                    Log.v("fddf", "dfdf")
                    if (bp != null) if (bp!!.listOwnedProducts() != null) {
                        for (sku in bp!!.listOwnedProducts()) {
                            Log.v("fddf", sku)
                            if (sku == packageName) sp.savePurchase(
                                true,
                                packageName
                            )
                        }
                    }
                }
            })
        // initialize must follow construction. The handler callbacks above only fire after it.
        bp!!.initialize()
        initActivity()
        // The progress overlay swallows taps so nothing beneath it reacts while it shows.
        findViewById<View>(R.id.lytProgress).setOnClickListener(NoOpClickListener)
        // A notification fragment left over from a previous instance, for example after a restart,
        // is dropped so that onBackPressed does not find it.
        val fragment =
            supportFragmentManager.findFragmentByTag("VideoNotificationFragment") as VideoNotificationFragment?
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        // Slot 2 in getAdType is used as the home frame's ad type and slot 1 as the exit dialog's.
        // 1 loads through refreshAdDashboard, 2 through refreshFbAd, and 0 marks both frames as
        // failed at once.
        val ispurchsed = sp.isPurchasedProduct()
        val adType = sp.getAdType(2)
        val adTypeExit = sp.getAdType(1)
        // With equal types a single load serves both the home and the exit frame. Offline or
        // purchased, both frames are marked failed at once instead.
        if (adType == adTypeExit) {
            if (Util().isOnline(applicationContext)) {
                if (ispurchsed) {
                    onAdFailed()
                    onAdFailedExit()
                } else if (adType == 1) refreshAdDashboard() else if (adType == 2) refreshFbAd() else if (adType == 0) {
                    onAdFailed()
                    onAdFailedExit()
                }
            } else {
                onAdFailed()
                onAdFailedExit()
            }
        } else {
            // Different types: the home type is loaded first, then the exit type. For example,
            // home 1 with exit 2 calls refreshAdDashboard and then refreshFbAd. An exit type of 0
            // starts no second load here.
            if (Util().isOnline(applicationContext)) {
                if (ispurchsed) {
                    onAdFailed()
                    onAdFailedExit()
                } else if (adType == 1) refreshAdDashboard() else if (adType == 2) refreshFbAd() else if (adType == 0) {
                    onAdFailed()
                    onAdFailedExit()
                }
                if (ispurchsed) {
                    onAdFailed()
                    onAdFailedExit()
                } else if (adTypeExit == 1) {
                    refreshAdDashboard()
                } else if (adTypeExit == 2) {
                    refreshFbAd()
                }
            } else {
                onAdFailed()
                onAdFailedExit()
            }
        }
        // After a delay, treat ads that never produced a headline as failed
        if (Util().isOnline(applicationContext)) Handler(Looper.myLooper()!!).postDelayed(
            {
                try {
                    when (adType) {
                        1 -> {
                            if (currentNativeAdDashboard != null) {
                                if (currentNativeAdDashboard!!.headline == null) {
                                    currentNativeAdDashboard!!.destroy()
                                    currentNativeAdDashboard = null
                                    onAdFailed()
                                }
                            } else {
                                onAdFailed()
                            }
                            if (currentNativeAd != null) {
                                if (currentNativeAd!!.headline == null) {
                                    currentNativeAd!!.destroy()
                                    currentNativeAd = null
                                    onAdFailedExit()
                                }
                            } else {
                                onAdFailedExit()
                            }
                        }
                        2 -> if (nativeAd != null) {
                            if (nativeAd!!.adHeadline == null) {
                                nativeAd!!.destroy()
                                nativeAd = null
                                onAdFailedExit()
                                onAdFailed()
                            }
                        } else {
                            onAdFailedExit()
                            onAdFailed()
                        }
                        0 -> {
                            onAdFailedExit()
                            onAdFailed()
                        }
                    }
                } catch (e: Exception) {
                }
            }, 7000
        )
        // Runs after initActivity has set the graph, so these extras open the audio or settings
        // tab on top of whatever initActivity chose.
        if (isAudio) {
            val navController =
                NavHostFragment.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!)
            navController.navigate(R.id.navigation_audio)
        }
        if (isSetting) {
            val navController =
                NavHostFragment.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!)
            navController.navigate(R.id.navigation_notifications)
        }
        val notificationServiceIntent = Intent(
            this@HomeActivity,
            BackgroundVideoService::class.java
        )
        // Stopping and then starting makes the background service begin again on every onCreate.
        stopService(notificationServiceIntent)
        startService(notificationServiceIntent)
        // The headset and new-video notifications follow the settings switch, which stops them again.
        if (sp.getNotification()) {
            startService(Intent(this, HeadsetService::class.java))
            (getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(
                JobInfo.Builder(1, ComponentName(this, NewVideoJobService::class.java)).setMinimumLatency(1000).build()
            )
        }
    }

    /**
     * Loads one Facebook native ad into nativeAd, destroying any previous one first. A missing
     * placement id in prefs becomes an empty string.
     */
    fun refreshFbAd() {
        if (nativeAd != null) nativeAd!!.destroy()
        val placementId: String = sp.getId("fbnativeid") ?: ""
        nativeAd = NativeAd(this, placementId)
        // FbNativeAdListener fills or fails the home frame; this listener adds the exit slot.
        val nativeAdListener: NativeAdListener = object : FbNativeAdListener(this) {
            // Left empty: media download and impression events are not acted on here.
            override fun onMediaDownloaded(ad: Ad?) {
            }

            // A load error fails both the home frame and the exit slot, because this ad is meant
            // to serve both.
            override fun onError(ad: Ad?, adError: AdError?) {
                super.onError(ad, adError)
                onAdFailed()
                onAdFailedExit()
            }

            // After the base listener handles the home frame, onFBAdLoaded offers the same ad to
            // the exit dialog if it is open.
            override fun onAdLoaded(ad: Ad?) {
                super.onAdLoaded(ad)
                onFBAdLoaded(nativeAd)
            }

            override fun onAdClicked(ad: Ad?) {
                super.onAdClicked(ad)
            }

            override fun onLoggingImpression(ad: Ad?) {
            }
        }
        nativeAd!!.loadAd(
            nativeAd!!.buildLoadAdConfig().withAdListener(nativeAdListener).build()
        )
    }

    /**
     * Requests two AdMob native ads in one batch. The first fills currentNativeAdDashboard and the
     * second currentNativeAd; any further ad is ignored once both are set.
     */
    fun refreshAdDashboard() {
        var adLoader: AdLoader? = null
        // RefreshAdDashboardListener reads the loader through this reference once build() returns.
        val adLoaderRef = Ref.ObjectRef<AdLoader?>()
        val placementId: String = sp.getId("admobnativeid") ?: ""
        // Captured by the callbacks below. It is still null until build() returns, so the null
        // checks treat an early callback as loading finished.
        adLoader = AdLoader.Builder(this, placementId)
            .forUnifiedNativeAd { unifiedNativeAd ->
                if (currentNativeAdDashboard == null) {
                    currentNativeAdDashboard = unifiedNativeAd
                } else {
                    if (currentNativeAd == null) currentNativeAd = unifiedNativeAd
                }
                // While the batch is still loading nothing is drawn. Rendering waits for the last
                // ad so that both fields are set before a frame is filled.
                if (adLoader != null && adLoader!!.isLoading) {
                } else {
                    // When the home type is AdMob the home frame is filled. Otherwise the ads go
                    // to the exit dialog, but only if the exit type is AdMob and the dialog is
                    // currently showing.
                    if (sp.getAdType(2) == 1) {
                        if (findViewById<View?>(R.id.adLoadingHome) != null && findViewById<View?>(
                                R.id.ad_frame_home
                            ) != null
                        ) AdUtils().onAdLoadedVideo(
                            currentNativeAdDashboard, findViewById<View?>(
                                R.id.adLoadingHome
                            ) as ConstraintLayout, layoutInflater,
                            findViewById<View?>(R.id.ad_frame_home) as FrameLayout
                        )
                    } else {
                        if (sp.getAdType(1) == 1) if (alertDialog != null) if (alertDialog!!.isShowing) {
                            if (adFrameExit != null && loading != null && adFrameExitfb != null) loadDisplayAdExit(
                                adFrameExit,
                                loading,
                                adFrameExitfb
                            )
                        }
                    }
                }
            }
            .withAdListener(object : RefreshAdDashboardListener(this, adLoaderRef) {
                // Failures are reported to both frames only once the batch has stopped loading, so
                // one failed ad of the two does not blank a frame that the other could fill.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    if (adLoader == null || !adLoader!!.isLoading) {
                        onAdFailed()
                        onAdFailedExit()
                    }
                }
            })
            .build()
        adLoaderRef.element = adLoader
        // The count of 2 matches the two fields filled in the ad callback above.
        adLoader!!.loadAds(AdRequest.Builder().build(), 2)
    }

    /**
     * Builds the navigation graph in code so that the "dir" and "searchtext" extras become default
     * arguments, which every destination receives without explicit bundles.
     */
    private fun initActivity() {
        if (intent.getStringExtra("dir") != null) directoryName =
            intent.getStringExtra("dir")!!
        val extras = intent.extras
        // Any value type is accepted: the extra is turned into text with toString.
        if (extras != null && extras["searchtext"] != null) {
            val bundle = intent.extras
            searchText = bundle!!["searchtext"].toString()
        }
        val navView = findViewById<BottomNavigationView>(R.id.nav_view)
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        val navInflater = navController.navInflater
        val graph = navInflater.inflate(R.navigation.mobile_navigation)
        val directoryArg = NavArgument.Builder().setDefaultValue(directoryName).build()
        val searchTextArg = NavArgument.Builder().setDefaultValue(searchText).build()
        // Arguments are added before the graph is assigned, so the start destination is created
        // already holding them.
        graph.addArgument("directoryname", directoryArg)
        graph.addArgument("searchtext", searchTextArg)
        navController.graph = graph
        navView.setupWithNavController(navController)
        // Replaces the item listener installed by setupWithNavController, so every tap goes
        // through tabAd instead of navigating directly.
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        if (model != null) {
            val bundle = Bundle()
            bundle.putSerializable("MusicModel", model)
            navController.navigate(R.id.navigation_audio, bundle)
        }
    }

    /**
     * Maps each tab to the slot number passed to getAdTypeIntrs. Returning false tells
     * BottomNavigationView not to mark the item as selected from this listener; the selection
     * follows the navigation done in tabAd.
     */
    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> {
                    tabAd(23, item.itemId)
                }
                R.id.navigation_audio -> {
                    tabAd(24, item.itemId)
                }
                R.id.navigation_movies -> {
                    tabAd(25, item.itemId)
                }
                R.id.navigation_notifications -> {
                    tabAd(26, item.itemId)
                }
            }
            false
        }

    /**
     * Navigates to the tapped tab, then either navigates again when ads are off, or hands the host
     * fragment and tab id to the InterstitialAd helper for the slot chosen by pos. Values 1 and 2
     * also set the helper's priority first. If the host fragment is missing or navigation throws,
     * the activity is restarted instead.
     */
    fun tabAd(pos: Int, tab_id: Int) {
        findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
        // Marks the next ad flow as a tab switch and clears any pending wish to show an
        // interstitial from EventBus.
        notification = true
        displayIntersAd = false
        isAdLoaded = false
        findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE

        if (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) != null) {
            try {
                val navController =
                    NavHostFragment.findNavController(
                        supportFragmentManager.findFragmentById(
                            R.id.nav_host_fragment
                        )!!
                    )
                navController.navigate(tab_id)
            } catch (e: Exception) {
                startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
                finish()
            }
        } else {
            startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
            finish()
        }
        val ispurchsed = sp.isPurchasedProduct()
        // Purchased or offline means no interstitial: only navigation happens.
        if (ispurchsed || !Util().isOnline(applicationContext)) {
            findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
            if (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) != null) {
                try {
                    val navController =
                        NavHostFragment.findNavController(
                            supportFragmentManager.findFragmentById(
                                R.id.nav_host_fragment
                            )!!
                        )
                    navController.navigate(tab_id)
                } catch (e: Exception) {
                    startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
                    finish()
                }
            } else {
                startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
                finish()
            }
        } else {
            val interstitialAd = com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd()
            // An unmatched value, for example 0, shows no interstitial and leaves the first
            // navigation above as the only one.
            val admobinters = sp.getAdTypeIntrs(pos)
            when (admobinters) {
                1 -> {
                    interstitialAd.setPriority("admob")
                    interstitialAd.adMobShowOnly(
                        this@HomeActivity,
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment),
                        tab_id
                    )
                }
                2 -> {
                    interstitialAd.setPriority("fb")
                    interstitialAd.showFbOnly(
                        this@HomeActivity,
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment),
                        tab_id
                    )
                }
                3 -> {
                    interstitialAd.adMobShowOnly(
                        this@HomeActivity,
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment),
                        tab_id
                    )
                }
                4 -> {
                    interstitialAd.showFbOnly(
                        this@HomeActivity,
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment),
                        tab_id
                    )
                }
            }
        }
    }

    /**
     * Waits the stored back-press delay, then shows the AdMob interstitial if it has loaded. If it
     * is missing or not loaded, only the navigation bar is made visible again.
     */
    fun showAdIntersAdmob() {
        val time = sp.getBackPressedTime()
        if (autoPlayHandler != null) autoPlayHandler!!.postDelayed(object : Runnable {
            override fun run() {
                if (mInterstitialAd == null) {
                    findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
                }
                if (mInterstitialAd != null) if (!mInterstitialAd!!.isLoaded) findViewById<View?>(
                    R.id.nav_view
                )!!.visibility = View.VISIBLE
                if (mInterstitialAd != null) if (mInterstitialAd!!.isLoaded) {
                    mInterstitialAd!!.show()
                    if (autoEndHandler != null) autoEndHandler!!.removeCallbacksAndMessages(null)
                }
            }
        }, time)
    }

    /**
     * Same delayed flow as showAdIntersAdmob, for the Facebook interstitial.
     */
    fun showAdIntersFB() {
        val time = sp.getBackPressedTime()
        if (autoPlayHandler != null) autoPlayHandler!!.postDelayed(object : Runnable {
            override fun run() {
                if (mInterstitialAdFb == null) {
                    findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
                }
                if (mInterstitialAdFb != null) if (!mInterstitialAdFb!!.isAdLoaded) findViewById<View?>(
                    R.id.nav_view
                )!!.visibility = View.VISIBLE
                if (mInterstitialAdFb != null) if (mInterstitialAdFb!!.isAdLoaded) {
                    mInterstitialAdFb!!.show()
                    if (autoEndHandler != null) autoEndHandler!!.removeCallbacksAndMessages(null)
                }
            }
        }, time)
    }

    /**
     * Registering here and unregistering in onStop means the EventBus ad messages are only
     * received while the activity is started.
     */
    override fun onStart() {
        isStopped = false
        if (findViewById<View?>(R.id.nav_view) != null) {
            findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
        }
        EventBus.getDefault().register(this)
        super.onStart()
    }

    override fun onStop() {
        isStopped = true
        // The billing processor is released on every stop and is not initialized again in onStart;
        // only a new onCreate builds another one.
        if (bp != null) {
            bp!!.release()
        }
        if (findViewById<View?>(R.id.lytProgress) != null) {
            findViewById<View?>(R.id.lytProgress)!!.visibility = View.GONE
        }
        if (findViewById<View?>(R.id.nav_view) != null) {
            findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
        }
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Ends the whole task and every activity with this affinity. The final super.onBackPressed
     * skips this class's own back handling.
     */
    fun exitApp() {
        finishAndRemoveTask()
        finishAffinity()
        finish()
        super.onBackPressed()
    }

    /**
     * Builds and shows the exit dialog, then asks loadDisplayAdExit to fill its ad slot from
     * whatever native ad is already loaded. The views are stored in fields so that later ad
     * callbacks can draw into the same dialog.
     */
    private fun showExitDialogue() {
        // Showing a dialog on a destroyed, finishing or stopped activity can fail, so nothing is
        // shown in those states.
        if (!isDestroyed && !isFinishing() && !isStopped) {
            val dialogBuilder = AlertDialog.Builder(this@HomeActivity)
            val viewGroup = findViewById<View>(android.R.id.content) as ViewGroup
            dialogView = LayoutInflater.from(applicationContext)
                .inflate(R.layout.exit_dialogue_view, viewGroup, false)
            dialogBuilder.setView(dialogView)
            alertDialog = dialogBuilder.create()

            val applyTextView: TextView? = dialogView?.findViewById(R.id.applyTv2)
            val middleView: TextView? = dialogView?.findViewById(R.id.middleView2)
            val headerTv: TextView? = dialogView?.findViewById(R.id.headerTv2)
            val cancelTextView: TextView? = dialogView?.findViewById(R.id.applyTvCancel2)
            val imageView: ImageView? = dialogView?.findViewById(R.id.imageView122)
            adFrameExit = dialogView?.findViewById(R.id.ad_frame_exit)
            adFrameExitfb = dialogView?.findViewById(R.id.ad_frame_exit_fb)
            loading = dialogView?.findViewById(R.id.adLoadingExit)
            imageView?.setImageResource(R.drawable.ic_launcher)
            // Shown before the texts and listeners are set. The views already exist in the
            // inflated layout, so setting them afterwards still updates the visible dialog.
            alertDialog?.show()
            middleView?.setText("You are about to exit the application. Are you sure?")
            headerTv?.setText("Exit Application")
            applyTextView?.setOnClickListener {
                alertDialog?.cancel()
                findViewById<View>(R.id.lytProgress).visibility = View.GONE
                exitApp()
            }
            cancelTextView?.setOnClickListener { alertDialog?.cancel() }
            // Called after show() because loadDisplayAdExit only draws while alertDialog.isShowing
            // is true.
            loadDisplayAdExit(adFrameExit, loading, adFrameExitfb)
        }
    }

    /**
     * Home-screen back press: slot 20 decides which interstitial runs first. Dismissal and error
     * both hide the progress overlay, show the navigation bar and open the exit dialog, so the
     * dialog appears whatever the ad does.
     */
    private fun showExitIntersAd() {
        findViewById<View?>(R.id.lytProgress)!!.visibility = View.GONE
        findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
        notification = true
        displayIntersAd = false
        isAdLoaded = false
        val ispurchsed = sp.isPurchasedProduct()
        if (ispurchsed || !Util().isOnline(applicationContext)) {
            showExitDialogue()
        } else {
            val interstitialAd =
                com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd()
            val admobinters = sp.getAdTypeIntrs(20)
            // Values 1 and 2 use the helper's priority variants and 3 and 4 the plain variants.
            // Any other value opens the dialog with no ad.
            when (admobinters) {
                1 -> {
                    interstitialAd.showAdmobWithCallbackPriority(
                        this@HomeActivity,
                        object : IntersCallback {
                            override fun onAdDismissed() {
                                findViewById<View>(R.id.lytProgress).visibility =
                                    View.GONE
                                findViewById<View>(R.id.nav_view)
                                    .visibility = View.VISIBLE
                                showExitDialogue()
                            }

                            override fun onError() {
                                findViewById<View>(R.id.lytProgress).visibility =
                                    View.GONE
                                findViewById<View>(R.id.nav_view)
                                    .visibility = View.VISIBLE
                                showExitDialogue()
                            }
                        })
                }
                2 -> {
                    interstitialAd.showFbWithCallBackPriority(this, object : IntersCallback {
                        override fun onAdDismissed() {
                            findViewById<View>(R.id.lytProgress).visibility = View.GONE
                            findViewById<View>(R.id.nav_view).visibility = View.VISIBLE
                            showExitDialogue()
                        }

                        override fun onError() {
                            findViewById<View>(R.id.lytProgress).visibility = View.GONE
                            findViewById<View>(R.id.nav_view).visibility = View.VISIBLE
                            showExitDialogue()
                        }
                    })
                }
                3 -> {
                    interstitialAd.showAdmobWithCallback(this@HomeActivity, object : IntersCallback {
                        override fun onAdDismissed() {
                            findViewById<View>(R.id.lytProgress).visibility =
                                View.GONE
                            findViewById<View>(R.id.nav_view)
                                .visibility = View.VISIBLE
                            showExitDialogue()
                        }

                        override fun onError() {
                            findViewById<View>(R.id.lytProgress).visibility =
                                View.GONE
                            findViewById<View>(R.id.nav_view)
                                .visibility = View.VISIBLE
                            showExitDialogue()
                        }
                    })
                }
                4 -> {
                    interstitialAd.showFbWithCallBack(this, object : IntersCallback {
                        override fun onAdDismissed() {
                            findViewById<View>(R.id.lytProgress).visibility = View.GONE
                            findViewById<View>(R.id.nav_view).visibility = View.VISIBLE
                            showExitDialogue()
                        }

                        override fun onError() {
                            findViewById<View>(R.id.lytProgress).visibility = View.GONE
                            findViewById<View>(R.id.nav_view).visibility = View.VISIBLE
                            showExitDialogue()
                        }
                    })
                }
                else -> showExitDialogue()
            }
        }
    }

    /**
     * Leaving the notification screen: the activity restarts itself before any ad is asked for,
     * then the helper may still be given slot 12 with the home destination as the target.
     */
    private fun showNotificationAd() {
        findViewById<View?>(R.id.lytProgress)!!.visibility = View.GONE
        findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
        notification = true
        displayIntersAd = false
        isAdLoaded = false
        findViewById<View?>(R.id.lytProgress)!!.visibility = View.GONE
        findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
        startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
        finish()
        val ispurchsed = sp.isPurchasedProduct()
        // Purchased or offline: nothing more is done, since the restart is already under way.
        if (ispurchsed || !Util().isOnline(applicationContext)) {
        } else {
            val interstitialAd = com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd()
            val admobinters: Int = sp.getAdTypeIntrs(12)
            when (admobinters) {
                1 -> {
                    interstitialAd.setPriority("admob")
                    interstitialAd.adMobShowOnly(
                        this@HomeActivity,
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment),
                        R.id.navigation_home
                    )
                }
                2 -> {
                    interstitialAd.setPriority("fb")
                    interstitialAd.showFbOnly(
                        this,
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment),
                        R.id.navigation_home
                    )
                }
                3 -> {
                    interstitialAd.adMobShowOnly(
                        this@HomeActivity,
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment),
                        R.id.navigation_home
                    )
                }
                4 -> {
                    interstitialAd.showFbOnly(
                        this@HomeActivity,
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment),
                        R.id.navigation_home
                    )
                }
            }
        }
    }

    /**
     * Back out of a folder, a search or a non-home tab. Every outcome, whether purchased, offline,
     * ad dismissed, ad error or unknown slot value, ends in onAdDismiss, which restarts the
     * activity.
     */
    private fun showBackPressedAd(pos: Int) {
        findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
        // Marks this ad flow as a back press rather than a tab switch.
        notification = false
        displayIntersAd = false
        isAdLoaded = false
        val ispurchsed = sp.isPurchasedProduct()
        if (ispurchsed || !Util().isOnline(applicationContext)) {
            onAdDismiss()
        } else {
            val interstitialAd = com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd()
            val admobinters = sp.getAdTypeIntrs(pos)
            when (admobinters) {
                1 -> {
                    interstitialAd.showAdmobWithCallbackPriority(
                        this@HomeActivity,
                        object : IntersCallback {
                            override fun onAdDismissed() {
                                onAdDismiss()
                            }

                            override fun onError() {
                                onAdDismiss()
                            }
                        })
                }
                2 -> {
                    interstitialAd.showFbWithCallBackPriority(this, object : IntersCallback {
                        override fun onAdDismissed() {
                            onAdDismiss()
                        }

                        override fun onError() {
                            onAdDismiss()
                        }
                    })
                }
                3 -> {
                    interstitialAd.showAdmobWithCallback(this@HomeActivity, object : IntersCallback {
                        override fun onAdDismissed() {
                            onAdDismiss()
                        }

                        override fun onError() {
                            onAdDismiss()
                        }
                    })
                }
                4 -> {
                    interstitialAd.showFbWithCallBack(this, object : IntersCallback {
                        override fun onAdDismissed() {
                            onAdDismiss()
                        }

                        override fun onError() {
                            onAdDismiss()
                        }
                    })
                }
                else -> {
                    onAdDismiss()
                }
            }
        }
    }

    /**
     * Starts a fresh HomeActivity without extras, so directoryName and searchText start empty
     * again, and finishes this one.
     */
    fun onAdDismiss() {
        findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
        val intent = Intent(this@HomeActivity, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Checks run in a fixed order: open notification, search or file-manager fragment first, then
     * an open folder, then an active search, and only then the current tab. For example, with
     * directoryName set to a folder, back clears it, hides the bar and runs showBackPressedAd(35),
     * which ends in a fresh HomeActivity.
     */
    override fun onBackPressed() {
        val notificationFragment =
            supportFragmentManager.findFragmentByTag("VideoNotificationFragment")
        val searchFragment =
            supportFragmentManager.findFragmentByTag("SearchVideoFragment")
        val fileManagerFragment =
            supportFragmentManager.findFragmentByTag("FileManagerFragment")
        if (notificationFragment != null) {
            supportFragmentManager.beginTransaction().remove(notificationFragment)
                .commitAllowingStateLoss()
            // Set before showNotificationAd, which clears it again at its start.
            displayIntersAd = true
            showNotificationAd()
        } else if (searchFragment != null) {
            supportFragmentManager.beginTransaction().remove(searchFragment)
                .commitAllowingStateLoss()
            findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
            startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
            finish()
        } else if (fileManagerFragment != null) {
            supportFragmentManager.beginTransaction().remove(fileManagerFragment)
                .commitAllowingStateLoss()
            findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
            startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
            finish()
        } else if (directoryName != "") {
            directoryName = ""
            findViewById<View?>(R.id.nav_view)!!.visibility = View.GONE
            showBackPressedAd(35)
        } else if (searchText != "") {
            searchText = ""
            findViewById<View?>(R.id.nav_view)!!.visibility = View.GONE
            showBackPressedAd(22)
        } else {
            val navController =
                NavHostFragment.findNavController(
                    supportFragmentManager.findFragmentById(
                        R.id.nav_host_fragment
                    )!!
                )
            // Only the home destination leads to the exit flow. Every other tab returns home
            // through the back-press ad with slot 7.
            val id = navController.currentDestination?.id
            when (id) {
                R.id.navigation_home -> {
                    showExitIntersAd()
                }
                else -> {
                    findViewById<View?>(R.id.nav_view)!!.visibility = View.GONE
                    showBackPressedAd(7)
                }
            }
        }
    }

    /**
     * Fills the exit dialog's ad slot from ads that are already loaded; it does not start a new
     * load. It does nothing unless the dialog is showing, and purchased or offline goes straight
     * to the failed state.
     */
    private fun loadDisplayAdExit(
        adFrame: FrameLayout?,
        loading: ConstraintLayout?,
        adFrameFb: NativeAdLayout?
    ) {
        val ispurchsed = sp.isPurchasedProduct()
        if (ispurchsed || !Util().isOnline(applicationContext)) onAdFailedExit() else if (alertDialog != null) {
            if (alertDialog!!.isShowing) {
                // After a home-ad failure the exit slot is first put into its failed state, but
                // the code below can still draw an ad over it.
                if (isAdFailed) onAdFailedExit()
                val adType = sp.getAdType(1)
                when (adType) {
                    // AdMob: the second batch ad is preferred and the first is the fallback. An ad
                    // counts only when it has a headline. Each return stops the fallback from
                    // drawing over a filled frame.
                    1 -> {
                        if (currentNativeAd != null) {
                            if (currentNativeAd!!.headline != null) {
                                if (adFrameFb != null) adFrameFb.visibility = View.GONE
                                if (adFrame != null) {
                                    AdUtils().onAdLoaded(
                                        currentNativeAd,
                                        loading,
                                        layoutInflater,
                                        adFrame
                                    )
                                }
                                return
                            }
                        }
                        if (currentNativeAdDashboard != null) if (currentNativeAdDashboard!!.headline != null) {
                            if (adFrameFb != null) adFrameFb.visibility = View.GONE
                            if (adFrame != null) {
                                AdUtils().onAdLoaded(
                                    currentNativeAdDashboard, loading, layoutInflater, adFrame
                                )
                            }
                            return
                        }
                    }
                    // Facebook: only a loaded ad with a headline is drawn, and the AdMob frame is
                    // hidden so that just one slot shows.
                    2 -> {
                        if (nativeAd != null) {
                            if (nativeAd!!.adHeadline != null) {
                                if (adFrame != null) adFrame.visibility = View.GONE
                                if (adFrameFb != null) {
                                    val adUtils = AdUtils()
                                    adUtils.isNativeCtr = true
                                    adUtils.isHigh = sp.isNativeCtr() == "high"
                                    adUtils.onFBAdLoaded(
                                        nativeAd,
                                        loading,
                                        layoutInflater,
                                        adFrameFb,
                                        applicationContext
                                    )
                                }
                            }
                        }
                    }
                    else -> {
                        onAdFailedExit()
                    }
                }
            }
        }
    }

    /**
     * Records the failure, and if the exit dialog is open, looks its views up again from
     * dialogView and puts the ad frame into the failed state.
     */
    fun onAdFailedExit() {
        isAdFailedExit = true
        if (alertDialog != null && alertDialog!!.isShowing) {
            val loading = dialogView?.findViewById<ConstraintLayout>(R.id.adLoadingExit)
            val adFrameExit = dialogView?.findViewById<FrameLayout>(R.id.ad_frame_exit)
            if (adFrameExit != null) {
                AdUtils().onAdFailed(loading, adFrameExit)
            }
        }
    }

    /**
     * Puts the home ad frame into its failed state if both views exist in the current layout. The
     * flag is set either way, so loadDisplayAdExit can react later.
     */
    fun onAdFailed() {
        isAdFailed = true
        if (findViewById<View?>(R.id.adLoadingHome) != null && findViewById<View?>(R.id.ad_frame_home) != null) {
            AdUtils().onAdFailed(
                findViewById<View?>(R.id.adLoadingHome) as ConstraintLayout, findViewById<View?>(
                    R.id.ad_frame_home
                ) as FrameLayout
            )
        }
    }

    /**
     * Stores the Facebook ad for later use by loadDisplayAdExit and draws it into the exit dialog
     * right away, but only when not purchased, the exit type is 2, exit-dialog ads are enabled and
     * the dialog is showing.
     */
    fun onFBAdLoaded(nativeAd: NativeAd?) {
        this.nativeAd = nativeAd
        val ispurchsed = sp.isPurchasedProduct()
        if (ispurchsed) return
        val adType = sp.getAdType(1)
        val showExit = sp.isExitDialogueAdEnabled()
        if (adType == 2 && showExit) {
            if (alertDialog != null && alertDialog!!.isShowing) {
                if (dialogView != null) {
                    val loading = dialogView!!.findViewById<ConstraintLayout>(R.id.adLoadingExit)
                    val adFrameExit = dialogView!!.findViewById<FrameLayout>(R.id.ad_frame_exit)
                    val frame = dialogView!!.findViewById<NativeAdLayout>(R.id.ad_frame_exit_fb)
                    // The Facebook frame itself is not checked for null here, only the AdMob frame
                    // and the loading view.
                    if (adFrameExit != null && loading != null) {
                        val adUtils = AdUtils()
                        adUtils.isNativeCtr = true
                        adUtils.isHigh = sp.isNativeCtr() == "high"
                        adUtils.onFBAdLoaded(
                            nativeAd, loading, layoutInflater, frame, applicationContext
                        )
                    }
                }
            }
        }
    }

    /**
     * With ispurchsedher true, billing gets the result first. Otherwise a fragment found under the
     * navigation_notifications id receives it; if there is none, billing is tried, and the result
     * goes to super only when billing does not handle it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ispurchsedher) {
            if (!bp!!.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(
                requestCode,
                resultCode,
                data
            )
        } else {
            ispurchsedher = false
            val fragment = supportFragmentManager.findFragmentById(R.id.navigation_notifications)
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data)
            } else {
                if (!bp!!.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(
                    requestCode,
                    resultCode,
                    data
                )
            }
        }
    }

    /**
     * Interstitial from the Facebook helper. It is kept and, if a show was requested, shown after
     * the delay; displayIntersAd is not reset here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageAd3(ad: com.facebook.ads.InterstitialAd?) {
        mInterstitialAdFb = ad
        if (mInterstitialAdFb != null) if (mInterstitialAdFb!!.isAdLoaded) isAdLoaded = true
        if (displayIntersAd) showAdIntersFB()
    }

    /**
     * Interstitial from the AdMob helper. displayIntersAd is reset before showing so a second
     * message does not schedule a second show.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageAd4(ad: InterstitialAd?) {
        mInterstitialAd = ad
        if (mInterstitialAd != null) if (mInterstitialAd!!.isLoaded) isAdLoaded = true
        if (displayIntersAd) {
            displayIntersAd = false
            showAdIntersAdmob()
        }
    }

    /**
     * An interstitial was closed. In the exit flow this opens the exit dialog; otherwise it
     * returns to the home tab, or restarts the activity if the navigation host is missing or
     * navigation throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageClosed(closed: Closed) {
        if (isExitApp) {
            isExitApp = false
            showExitDialogue()
        } else {
            displayIntersAd = false
            if (autoEndHandler != null) autoEndHandler!!.removeCallbacksAndMessages(null)
            findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
            if (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) != null) {
                try {
                    val navController = NavHostFragment.findNavController(
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                    )
                    navController.navigate(R.id.navigation_home)
                } catch (e: Exception) {
                    startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
                    finish()
                }
            } else {
                startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
                finish()
            }
            notification = false
            displayIntersAd = false
            isAdLoaded = false
        }
    }

    /**
     * Both interstitial error types lead to the same fallback in onFailedInter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageFailedInt(adError: AdError?) {
        onFailedInter()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageFailedInt2(adError: LoadAdError?) {
        onFailedInter()
    }

    /**
     * Starts a purchase of the SKU named after the package. It refuses with a toast until billing
     * exists and onBillingInitialized has run.
     */
    private fun purchaseProduct() {
        if (bp != null) {
            if (!readyToPurchase) {
                Toast.makeText(
                    this@HomeActivity,
                    "Billing not initialized. Please try after a few seconds ...",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                bp!!.purchase(this@HomeActivity, packageName)
            }
        } else {
            Toast.makeText(
                this@HomeActivity,
                "Billing not initialized. Please try after a few seconds ...",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Returns to the home tab only while the navigation bar is visible. For example, onBackPressed
     * hides the bar before showBackPressedAd, so a failure during that flow does not navigate here
     * and onAdDismiss restarts the activity instead.
     */
    private fun onFailedInter() {
        notification = false
        if (autoEndHandler != null) autoEndHandler!!.removeCallbacksAndMessages(null)
        if (findViewById<View?>(R.id.nav_view)!!.visibility == View.VISIBLE) {
            findViewById<View?>(R.id.nav_view)!!.visibility = View.VISIBLE
            if (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) != null) {
                try {
                    val navController = NavHostFragment.findNavController(
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                    )
                    navController.navigate(R.id.navigation_home)
                } catch (e: Exception) {
                    startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
                    finish()
                }
            } else {
                startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
                finish()
            }
        }
    }
}
