/*
 * A splash screen that loads Firebase Remote Config, then preloads interstitial and native ads
 * before letting the user continue. onCreate starts a 10-second progress countdown and the config
 * fetch. When the fetch completes, it preloads interstitials and calls loadNativeAds. The native
 * ad callbacks (onAdLoaded, onFBAdLoaded, onAdFailed) render or drop the ad and reveal the start
 * button. A 15-second handler posted in onStart reveals the button if no ad has done so. Tapping
 * start either shows an interstitial, whose dismissal or error leads to onAdDismiss, or calls
 * startApplication. Both pick the next screen from the intro flag and the purchase state.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.velsarix.musicplayer.allformat.videoplayer.utils.AdUtil
import com.velsarix.musicplayer.allformat.videoplayer.utils.AdUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.IntersCallback
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util
import kotlinx.android.synthetic.main.activity_main.*
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Counts AdMob native load failures and is never reset. Only a failure seen while it is still
     * 0 triggers a retry.
     */
    var once = 0
    private var remoteConfigSetup: Boolean = false
    var remoteConfig:FirebaseRemoteConfig?=null
    var isStarted = false
    var isAdFailed = false
    var startedLoadingAdNative: Boolean = false
    var isNewActivity = false
    var isAdLoaded = false
    var displayAd = false
    /**
     * Assigned in onCreate before setUpRemoteConfig and every lifecycle callback that reads it.
     * Touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var sp: SharedPrefUtils
    var activityEnded = false
    /**
     * Read from preferences in onCreate. False sends the user to PermissionsActivity from both
     * startApplication and onAdDismiss.
     */
    private var isIntro = false
    /**
     * The AdMob native ad currently on screen. refreshAd destroys the previous one before
     * replacing it.
     */
    var currentNativeAd: UnifiedNativeAd? = null
    /**
     * The com.facebook.ads native ad. refreshFbAd destroys and recreates it on every call, and
     * onAdLoaded compares against it to reject stale callbacks.
     */
    var nativeAd: NativeAd? = null
    var autoPlayHandler: Handler?=null
    /**
     * Recreated in each onStart and cleared in onStop, so the 15-second fallback restarts every
     * time the activity returns to the foreground.
     */
    var autoEndHandler :Handler?=null
    var mInterstitialAdFb:com.facebook.ads.InterstitialAd?=null
    var isAdDisplayed = false
    /**
     * Kept so onDestroy can cancel the countdown and stop onTick writing to txtProgress after the
     * activity is gone.
     */
    private var timer: CountDownTimer? = null
    /**
     * Maps the splash interstitial type to the loaded flag that counts. Types 1 and 2 accept
     * either SDK, type 3 accepts only the Google one and type 4 only the com.facebook.ads one. Any
     * other value returns false.
     */
    fun isIntersLoaded(): Boolean {
        when(sp.intersType("is_admob_splash_inters")){
            1 ->{
                return mInterstitialAd?.isLoaded ?: false || mInterstitialAdFb?.isAdLoaded ?: false
            }
            2 ->{
                return mInterstitialAd?.isLoaded ?: false || mInterstitialAdFb?.isAdLoaded ?: false
            }
            3 ->{
                return mInterstitialAd?.isLoaded ?: false
            }
            4 -> {
                return mInterstitialAdFb?.isAdLoaded ?: false
            }
        }
        return false
    }
    /**
     * Both flags start true, so purchased, offline or non-Play-Store installs pass at once.
     * Otherwise each flag reflects readiness. For example, type 3 with mInterstitialAd null gives
     * interstitialLoad false and leaves the button hidden until another path reveals it.
     */
    fun checkIfAllAds() {
        var interstitialLoad = true
        var nativeAdLoad = true
        if (!sp.isPurchasedProduct() && isPlayStore(this)) {
            val utils = Util()
            if (utils.isOnline(applicationContext)) {
                when(sp.intersType("is_admob_splash_inters")){
                    1 ->{
                        interstitialLoad = mInterstitialAd?.isLoaded ?: false || mInterstitialAdFb?.isAdLoaded ?: false
                    }
                    2 ->{
                        interstitialLoad = mInterstitialAd?.isLoaded ?: false || mInterstitialAdFb?.isAdLoaded ?: false
                    }
                    3 ->{
                        interstitialLoad = mInterstitialAd?.isLoaded ?: false
                    }
                    4 -> {
                        interstitialLoad = mInterstitialAdFb?.isAdLoaded ?: false
                    }
                }
                // A native ad counts as ready once its headline is non-null. An ad type other than
                // 1 or 2 leaves nativeAdLoad true.
                when (sp.getAdType(11)) {
                    1 -> nativeAdLoad = currentNativeAd?.headline != null
                    2 -> nativeAdLoad = nativeAd?.adHeadline != null
                }
            }
        }
        if (interstitialLoad && nativeAdLoad) {
            if (!isAdDisplayed){
                txtProgress?.visibility=View.GONE
                progressBar6?.visibility=View.GONE
                btnStart?.visibility = View.VISIBLE
                policytxtMain?.visibility = View.VISIBLE
            }

        }
    }

    /**
     * getInstallerPackageName returns null for sideloaded or adb installs, which fails the check.
     * Only the two listed installer packages pass.
     */
    fun isPlayStore(context: Context): Boolean {
        val validInstallers: MutableList<String> =
            ArrayList(listOf("com.android.vending", "com.google.android.feedback"))
        val installer = context.packageManager.getInstallerPackageName(context.packageName)
        return installer != null && validInstallers.contains(installer)
    }

    /**
     * A URL with no handling app throws ActivityNotFoundException, which is swallowed so the
     * splash keeps running.
     */
    private fun viewApp(url: String) {
        try {
            startActivity(viewIntentForUrl(url))
        } catch (e: ActivityNotFoundException) {
        }
    }

    private fun viewIntentForUrl(url: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The viewer opens as its own task and document and is kept out of history, so returning
        // does not land back inside it.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                Intent.FLAG_ACTIVITY_NO_HISTORY)
        return intent
    }

    override fun onBackPressed() {
        // Pending runnables are removed first so the fallback cannot touch views after the
        // activity finishes.
        autoEndHandler?.removeCallbacksAndMessages(null)
        autoPlayHandler?.removeCallbacksAndMessages(null)
        finishAndRemoveTask()
        finishAffinity()
        finish()
        super.onBackPressed()
    }

    override fun onStop() {
        lytMain.visibility = View.VISIBLE
        // Clearing callbacks here cancels the fallback while the activity is in the background.
        // onStart posts it again.
        autoEndHandler?.removeCallbacksAndMessages(null)
        autoPlayHandler?.removeCallbacksAndMessages(null)
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels the countdown before the views go away.
        timer?.cancel()
        autoEndHandler?.removeCallbacksAndMessages(null)
        autoPlayHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on the main thread, so myLooper() is non-null there and the !! holds.
        autoEndHandler = Handler(Looper.myLooper()!!)
        // Fallback after 15 s: show the start button and drop the ad placeholder if no native ad is ready
        autoEndHandler?.postDelayed({
            if (!isAdDisplayed){
                txtProgress?.visibility=View.GONE
                progressBar6?.visibility=View.GONE
                btnStart?.visibility = View.VISIBLE
                policytxtMain?.visibility = View.VISIBLE
                if (currentNativeAd ==null && nativeAd == null) {
                    AdUtils().onAdFailed(adLoadingIntro, ad_frame)
                }
                // Repeats the loadNativeAds gate, so the placeholder is dropped whenever no native
                // ad was ever requested.
                if (sp.isPurchasedProduct() || !Util().isOnline(applicationContext) || !isPlayStore(this)) {
                    AdUtils().onAdFailed(adLoadingIntro, ad_frame)
                } else {
                    // Ad type 11 selects the native network, matching the value loadNativeAds used
                    // when it started the request.
                    when (sp.getAdType(11)) {
                        1 -> {
                            if (currentNativeAd?.headline==null){
                                AdUtils().onAdFailed(adLoadingIntro, ad_frame)
                            }
                        }
                        2 -> {
                            if (currentNativeAd?.headline==null){
                                AdUtils().onAdFailed(adLoadingIntro, ad_frame)
                            }
                        }
                        else -> {
                            AdUtils().onAdFailed(adLoadingIntro, ad_frame)
                        }
                    }
                }
            }
        }, 15000)
    }

    override fun onResume() {
        activityEnded = false
        super.onResume()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_main)
        activityEnded = false
        // Must be created before the isOnline branch and setUpRemoteConfig, which both read
        // preferences.
        sp = SharedPrefUtils(this)
        if (Util().isOnline(this)) {
            if (!sp.isPurchasedProduct() && isPlayStore(this)) {
                // The ad container is shown early only when an ad could load, so a placeholder
                // holds the space while loading.
                adLayout1234.visibility = View.VISIBLE
            }
        }

        setUpRemoteConfig()

        // An incoming "url" extra is opened in an external viewer, while the splash continues its
        // normal flow underneath.
        if (intent != null) {
            if(intent.hasExtra("url")) {
                val url = intent.getStringExtra("url")
                url?.let { link -> viewApp(link) }
            }
        }
        isIntro = sp.getIntro()
        autoPlayHandler = Handler(Looper.myLooper()!!)
        // When the interstitial path is taken, the early return skips startApplication. Navigation
        // then happens in onAdDismiss once the ad closes or errors.
        btnStart.setOnClickListener {
            displayAd=true
            isNewActivity=true
            if (!sp.isPurchasedProduct() && isPlayStore(this)) {
                val utils = Util()
                if (utils.isOnline(applicationContext)) {
                    showIntersAd()
                    return@setOnClickListener
                }
            }
            startApplication()
        }
        val termsText: TextView = findViewById(R.id.txtTerms)
        termsText.isClickable = true
        // LinkMovementMethod makes link spans inside the terms text respond to taps.
        termsText.movementMethod = LinkMovementMethod.getInstance()
        txtPolicy.setOnClickListener {
            val url = "https://policy.example/privacy"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }

        txtTerms.setOnClickListener {
            val url = "https://policy.example/terms"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }

        // Ticks every 100 ms for 10 s. With 7500 ms left, (10000 - 7500) / 10000 × 100 gives 25,
        // shown as "25%". The last tick may land before zero, so the text can stop below 100
        // unless a loaded ad sets "100%".
        timer = object : CountDownTimer(10000, 100) {
            override fun onTick(millisUntilFinished: Long) {
                val perc =
                    ((10000 - millisUntilFinished) / 10000f * 100f).roundToInt()
                txtProgress.text = "$perc%"


            }


            override fun onFinish() {
                cancel()

            }
        }.start()

        progressBar6.animateProgress(
            10000,
            0,
            100,
        )

        // A purchased user never requests a native ad, so the placeholder is dropped immediately.
        if (sp.isPurchasedProduct()) {
            AdUtils().onAdFailed(adLoadingIntro, ad_frame)
        }
        
        
        // Subscribes this install to a messaging topic named after the package. The completion
        // result is ignored.
        Firebase.messaging.subscribeToTopic(packageName)
            .addOnCompleteListener { task ->

            }


    }

    /**
     * Requests one AdMob native ad using the id stored in preferences. On success it swaps out the
     * old ad, renders the new one through onAdLoaded, and passes the id chosen by ad type 10 to
     * AdUtil.
     */
    fun refreshAd() {
        val builder: AdLoader.Builder = AdLoader.Builder(
            this,
            sp.getId("admobnativeid")
        )
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            currentNativeAd?.destroy()
            currentNativeAd = unifiedNativeAd
            onAdLoaded(currentNativeAd)
            when (sp.getAdType(10)) {
                1 -> sp.getId("admobnativeid")?.let { nativeId -> AdUtil.refreshAd(applicationContext, nativeId) }
                2 -> sp.getId("fbnativeid")?.let { nativeId -> AdUtil.refreshFbAd(applicationContext, nativeId) }
            }

        }
        val adLoader: AdLoader = builder.withAdListener(object : AdListener() {
            // The first failure sees once = 0, retries and raises once to 1. The second failure
            // sees 1 and calls onAdFailed. The increment runs before the asynchronous retry can
            // report back.
            override fun onAdFailedToLoad(errorCode: Int) {

                if (once <= 0) {
                    refreshAd()
                } else {
                    onAdFailed()
                }
                once++
            }

            // Two seconds after a click, a fresh request replaces the clicked ad.
            override fun onAdClicked() {
                super.onAdClicked()
                Handler(Looper.myLooper()!!).postDelayed({
                    refreshAd()
                }, 2000)
            }

        }).withNativeAdOptions(
            NativeAdOptions.Builder()
                .setRequestCustomMuteThisAd(true)
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build()
        ).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Recreates the com.facebook.ads native ad on each call. Unlike refreshAd, an error goes
     * straight to onAdFailed with no retry.
     */
    fun refreshFbAd() {
        nativeAd?.destroy()
        nativeAd = NativeAd(this, sp.getId("fbnativeid"))
        val nativeAdListener= object : NativeAdListener {
            override fun onAdClicked(ad: Ad?) {
                // Reloads two seconds after a click, matching the AdMob path.
                Handler(Looper.myLooper()!!).postDelayed({
                    refreshFbAd()
                }, 2000)
            }

            override fun onMediaDownloaded(ad: Ad?) {

            }

            override fun onError(ad: Ad?, adError: AdError?) {
                onAdFailed()

            }

            override fun onAdLoaded(ad: Ad?) {
                // The identity check ignores a load reported for an instance that refreshFbAd has
                // already replaced, and treats it as a failure.
                if (nativeAd != null && nativeAd == ad) {
                    onFBAdLoaded(nativeAd);
                } else {
                    onAdFailed()
                }
                // Runs after every load callback, whichever branch above was taken.
                when (sp.getAdType(10)) {
                    1 -> sp.getId("admobnativeid")?.let { nativeId -> AdUtil.refreshAd(applicationContext, nativeId) }
                    2 -> sp.getId("fbnativeid")?.let { nativeId -> AdUtil.refreshFbAd(applicationContext, nativeId) }
                }
            }

            override fun onLoggingImpression(ad: Ad?) {

            }

        }
        // Load a new ad.
        nativeAd?.loadAd(
            nativeAd?.buildLoadAdConfig()
                ?.withAdListener(nativeAdListener)
                ?.build()
        )
    }
    private fun loadNativeAds() {
        // Native ads are requested only when the user has not purchased, is online and installed
        // from the Play Store. In every other case the placeholder is dropped.
        if (sp.isPurchasedProduct() || !Util().isOnline(applicationContext) || !isPlayStore(
                this
            )
        ) {
            AdUtils().onAdFailed(adLoadingIntro, ad_frame)
        } else {
            // Ad type 11 picks the native network: 1 uses refreshAd, 2 uses refreshFbAd, and any
            // other value drops the placeholder.
            when (sp.getAdType(11)) {
                1 -> {
                    startedLoadingAdNative=true
                    refreshAd()
                    return
                }
                2 -> {
                    startedLoadingAdNative=true
                    refreshFbAd()
                    return
                }
                else -> {
                    AdUtils().onAdFailed(adLoadingIntro, ad_frame)
                }
            }
        }
    }
    private fun showIntersAd() {
        // A purchased or offline user skips the interstitial and navigates at once.
        if (sp.isPurchasedProduct() || !Util().isOnline(applicationContext)) {
            onAdDismiss()
            return
        }
        val ad = com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd()
        // Each type from 1 to 4 calls a different show method on the InterstitialAd helper. Both
        // the dismiss and the error callback lead to onAdDismiss, so the user moves on whether or
        // not the ad shows. Any other type navigates immediately.
        when(sp.intersType("is_admob_splash_inters")){
            1 ->{
                ad.showAdmobWithCallbackPriority(this, object :IntersCallback{
                    override fun onAdDismissed() {
                        onAdDismiss()
                    }

                    override fun onError() {
                        onAdDismiss()
                    }

                })
            }
            2 ->{
                ad.showFbWithCallBackPriority(this, object :IntersCallback{
                    override fun onAdDismissed() {
                        onAdDismiss()
                    }

                    override fun onError() {
                        onAdDismiss()
                    }

                })
            }
            3 ->{
                ad.showAdmobWithCallback(this, object :IntersCallback{
                    override fun onAdDismissed() {
                        onAdDismiss()
                    }

                    override fun onError() {
                        onAdDismiss()
                    }

                })
            }
            4 -> {
                ad.showFbWithCallBack(this, object :IntersCallback{
                    override fun onAdDismissed() {
                        onAdDismiss()
                    }

                    override fun onError() {
                        onAdDismiss()
                    }

                })
            }
            else -> onAdDismiss()
        }
    }

    fun onAdDismiss() {
        // Defaults to PremiumActivity with "from" set to "splash". If the intro flag is false,
        // PermissionsActivity replaces it.
        var intent = Intent(this, PremiumActivity::class.java)
           intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            ).putExtra("from", "splash")
        if (!isIntro) {
            activityEnded = true
            intent = Intent(this, PermissionsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
        finish()


    }
    /**
     * Called from onCreate after sp exists. The fetch completion is what starts all ad loading on
     * this screen.
     */
    private fun setUpRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        if (remoteConfig != null) {
            val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1).setFetchTimeoutInSeconds(10000).build()
            remoteConfig!!.setDefaultsAsync(R.xml.remote_config_defaults)
            remoteConfig!!.setConfigSettingsAsync(configSettings)
            // Stores the current values before fetching, either defaults or previously activated
            // ones, so preferences hold ad settings even if the fetch never finishes.
            sp.saveRemoteConfig(remoteConfig!!, isPlayStore(this))
            // addOnCompleteListener fires on both success and failure. That is why the failure and
            // cancel listeners below can stay empty while loading still proceeds.
            remoteConfig!!.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    remoteConfig!!.activate()
                    val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
                    firebaseRemoteConfig.activate()
                    remoteConfig!!.activate()
                    sp.saveRemoteConfig(remoteConfig!!, isPlayStore(this))
                } else {
                    sp.saveRemoteConfig(remoteConfig!!, isPlayStore(this))
                }
                remoteConfigSetup = true
                // Interstitials for both networks are preloaded only when the user has not
                // purchased, the network is available and the install came from the Play Store.
                if (!sp.isPurchasedProduct() && com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd.isNetworkAvailable(this) && isPlayStore(
                        this
                    )
                ) {                com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd.loadInterstitialAd(applicationContext)
                    com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd.loadInterstitialAd_fb(applicationContext)
                }
                // Native loading waits until here because loadNativeAds reads ad types from the
                // preferences just saved.
                loadNativeAds()

            }.addOnFailureListener {
            }.addOnCanceledListener {
            }
        }
    }

    /**
     * Reached from the start button when the interstitial path does not apply. Without the intro
     * flag, the user goes to permissions. With it, a purchased user goes to HomeActivity and
     * everyone else goes to PremiumActivity with "from" set to "splash".
     */
    private fun startApplication() {
        if (!isIntro) {
            activityEnded = true
            val permissionsIntent = Intent(this, PermissionsActivity::class.java)
            permissionsIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            startActivity(permissionsIntent)
            finish()
        } else {
            // True for types 1 to 4 and false for any other value. It only chooses between
            // branches that open the same screen.
            val loadSplashInters = when (sp.intersType("is_admob_splash_inters")) {
                1, 2, 3, 4 -> {
                    true
                }
                else -> {
                    false
                }
            }
            if (sp.isPurchasedProduct()) {
                activityEnded = true
                isStarted = true
                val homeIntent = Intent(this, HomeActivity::class.java)
                homeIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                startActivity(homeIntent)
                finish()
            } else if (!loadSplashInters) {
                activityEnded = true
                isStarted = true
                val premiumIntent = Intent(this, PremiumActivity::class.java)
                premiumIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                ).putExtra("from", "splash")
                startActivity(premiumIntent)
                finish()
            } else if (!isAdFailed) {
                activityEnded = true
                isStarted = true
                val premiumIntent = Intent(this, PremiumActivity::class.java)
                premiumIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                ).putExtra("from", "splash")
                startActivity(premiumIntent)
                finish()
            } else {
                activityEnded = true
                isStarted = true
                val premiumIntent = Intent(this, PremiumActivity::class.java)
                premiumIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                ).putExtra("from", "splash")
                startActivity(premiumIntent)
                finish()
            }
        }
    }

    /**
     * Sets the progress text to "100%" and renders the ad. The reveal posted here runs after 3 s
     * without consulting checkIfAllAds, so the button appears even if the interstitial is not
     * ready. checkIfAllAds may reveal it sooner.
     */
    fun onAdLoaded(ad: UnifiedNativeAd?) {
        currentNativeAd = ad
        adLayout1234.visibility = View.VISIBLE
        txtProgress.text = "100%"
        Handler(Looper.myLooper()!!).postDelayed({
            txtProgress?.visibility=View.GONE
            progressBar6?.visibility=View.GONE
            btnStart?.visibility = View.VISIBLE
            policytxtMain?.visibility = View.VISIBLE
        }, 3000)
        AdUtils().onAdLoaded(ad, adLoadingIntro, layoutInflater, ad_frame)
        checkIfAllAds()
    }

    /**
     * Reveals the start button immediately and collapses the ad container, so a failed native ad
     * never blocks the user.
     */
    fun onAdFailed() {
        progressBar6?.visibility=View.GONE
        btnStart?.visibility = View.VISIBLE
        policytxtMain?.visibility = View.VISIBLE
        txtProgress?.visibility=View.GONE
        adLayout1234.visibility = View.GONE
        AdUtils().onAdFailed(adLoadingIntro, ad_frame)
    }
    /**
     * Renders into ad_frame_fb rather than the AdMob frame. The AdUtils instance is marked as a
     * splash native before rendering, and isHigh is set only when the stored preference equals
     * "high".
     */
    fun onFBAdLoaded(ad: NativeAd?) {
        txtProgress.text = "100%"
        Handler(Looper.myLooper()!!).postDelayed({
            txtProgress?.visibility=View.GONE
            progressBar6?.visibility=View.GONE
            btnStart?.visibility = View.VISIBLE
            policytxtMain?.visibility = View.VISIBLE
        }, 3000)
        adLayout1234.visibility = View.VISIBLE
        nativeAd = ad
        val utils = AdUtils()
        utils.isSplashNativeCtr = true
        utils.isHigh = sp.isSplashNativeCtr()=="high"
        utils.onFBAdLoaded(ad, adLoadingIntro, layoutInflater, ad_frame_fb, applicationContext)
        checkIfAllAds()
    }
}
