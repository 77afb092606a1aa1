/*
 * Shows a share screen that sends either a video or a text string to another app through
 * ACTION_SEND intents, and runs native and interstitial ads around it. onCreate copies the
 * "vidUri" and "app" extras into fields, and whether vidUri is null decides, for every button,
 * whether a video stream or plain text is sent. Native ads are picked by sp.getAdType(3) and
 * interstitials by sp.getAdTypeIntrs(18); pressing back hands the loaded interstitials to
 * IntersAdUtil, and closing either interstitial finishes the activity through startNewActivity. A
 * native ad that errors, belongs to a premium user, has type 0, or still has no headline after 6
 * seconds is passed to AdUtils.onAdFailed.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.velsarix.musicplayer.allformat.videoplayer.utils.AdUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.IntersAdUtil
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils

class ShareScreenActivity : AppCompatActivity(){

    /**
     * Video to share. When it is null, every button falls back to sending the app text instead of
     * a stream.
     */
    private var vidUri: Uri? = null
    /**
     * Text sent as EXTRA_TEXT when there is no video. If the extra was absent this stays null and
     * a null text is sent.
     */
    private var app: String? = null
    private lateinit var sp: SharedPrefUtils
    /**
     * The two interstitials are kept in fields so that onBackPressed can pass them to
     * IntersAdUtil. They stay null when the ad type did not load them.
     */
    var mInterstitialAd: InterstitialAd? = null
    var mInterstitialAdFb: com.facebook.ads.InterstitialAd? = null
    /**
     * The native ads are held so that a refresh or onDestroy can destroy the previous one.
     */
    var currentNativeAd: UnifiedNativeAd? = null
    var nativeAd: com.facebook.ads.NativeAd? = null


    fun getApp(): String? {
        return app
    }

    fun setApp(app: String?) {
        this.app = app
    }

    fun getVidUri(): Uri? {
        return vidUri
    }

    fun setVidUri(vidUri: Uri?) {
        this.vidUri = vidUri
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_screen)
        // Extras are copied only when present, so a launch without them leaves both fields null
        // and sharing uses text mode.
        if(intent!=null){
            if(intent.getStringExtra("vidUri")!=null)
                vidUri = Uri.parse(intent.getStringExtra("vidUri"))
            if(intent.getStringExtra("app")!=null)
                app = intent.getStringExtra("app")
        }
        sp = SharedPrefUtils(this)
        findViewById<ConstraintLayout>(R.id.other).setOnClickListener(object : View.OnClickListener{
            // The flag belongs to this listener, so each button shows its failure toast at most
            // once per activity instance, and later failures stay silent.
            var toastShown = false
            override fun onClick(v: View?) {
                try {
                    if(vidUri!=null) {
                        val share = Intent(Intent.ACTION_SEND)
                        share.type = "video/*"
                        share.putExtra(Intent.EXTRA_STREAM, vidUri)
                        share.putExtra(Intent.EXTRA_SUBJECT, "Shared video")
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(share)
                    }
                    else {
                        val share = Intent(Intent.ACTION_SEND)
                        share.type = "text/plain"
                        share.putExtra(Intent.EXTRA_TEXT, app)
                        share.putExtra(Intent.EXTRA_SUBJECT, "Share App")
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(share)
                    }
                }catch (ex: Exception){
                    if(!toastShown) {
                        Toast.makeText(this@ShareScreenActivity, "No App to perform this action.", Toast.LENGTH_SHORT).show()
                        toastShown = true
                    }
                }
            }
        })
        findViewById<ConstraintLayout>(R.id.whatsapp).setOnClickListener(object : View.OnClickListener{
            var toastShown = false
            override fun onClick(v: View?) {
                try {
                    // Passing true for isText sends text, because no video was given.
                    openApp("com.whatsapp", (vidUri==null))
                }catch (ex: Exception){
                    if(!toastShown) {
                        Toast.makeText(this@ShareScreenActivity, "No App to perform this action.", Toast.LENGTH_SHORT).show()
                        toastShown = true
                    }
                }
            }
        })
        findViewById<ConstraintLayout>(R.id.facebook).setOnClickListener(object : View.OnClickListener{
            var toastShown = false
            override fun onClick(v: View?) {
                try {
                    openApp("com.facebook.katana", (vidUri==null))
                }catch (ex: Exception){
                    if(!toastShown) {
                        Toast.makeText(this@ShareScreenActivity, "No App to perform this action.", Toast.LENGTH_SHORT).show()
                        toastShown = true
                    }
                }
            }
        })
        findViewById<ConstraintLayout>(R.id.instagram).setOnClickListener(object : View.OnClickListener{
            var toastShown = false
            override fun onClick(v: View?) {
                try {
                    openApp("com.instagram.android", (vidUri==null))
                }catch (ex: Exception){
                    if(!toastShown) {
                        Toast.makeText(this@ShareScreenActivity, "No App to perform this action.", Toast.LENGTH_SHORT).show()
                        toastShown = true
                    }
                }
            }
        })
        findViewById<ConstraintLayout>(R.id.gmail).setOnClickListener(object : View.OnClickListener{
            var toastShown = false
            override fun onClick(v: View?) {
                try {
                    openApp("com.google.android.gm", (vidUri==null))
                }catch (ex: Exception){
                    if(!toastShown) {
                        Toast.makeText(this@ShareScreenActivity, "No App to perform this action.", Toast.LENGTH_SHORT).show()
                        toastShown = true
                    }
                }
            }
        })
        findViewById<ConstraintLayout>(R.id.skype).setOnClickListener(object : View.OnClickListener{
            var toastShown = false
            override fun onClick(v: View?) {
                try {
                    openApp("com.skype.raider", (vidUri==null))
                }catch (ex: Exception){
                    if(!toastShown) {
                        Toast.makeText(this@ShareScreenActivity, "No App to perform this action.", Toast.LENGTH_SHORT).show()
                        toastShown = true
                    }
                }
            }
        })
        findViewById<ConstraintLayout>(R.id.sms).setOnClickListener(object : View.OnClickListener{
            var toastShown = false
            override fun onClick(v: View?) {

                try {
                    // getDefaultSmsPackage may return null. openApp then skips setPackage, so the
                    // system chooses the handler.
                    openApp(Telephony.Sms.getDefaultSmsPackage(this@ShareScreenActivity), vidUri == null)
                }catch (ex: Exception){
                    if(!toastShown) {
                        Toast.makeText(this@ShareScreenActivity, "No App to perform this action.", Toast.LENGTH_SHORT).show()
                        toastShown = true
                    }
                }
            }
        })
        findViewById<ConstraintLayout>(R.id.twitter).setOnClickListener(object : View.OnClickListener{
            var toastShown = false
            override fun onClick(v: View?) {

                try {
                    openApp("com.twitter.android", (vidUri==null))
                }catch (ex: Exception){
                    if(!toastShown) {
                        Toast.makeText(this@ShareScreenActivity, "No App to perform this action.", Toast.LENGTH_SHORT).show()
                        toastShown = true
                    }
                }
            }
        })
        findViewById<ImageView>(R.id.btnBack5).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Back is routed through the overridden onBackPressed, which goes through the
                // interstitial logic instead of closing the screen directly.
                onBackPressed()
            }
        })
        // Native ad choice: a premium user or type 0 goes straight to onAdFailed, 1 loads AdMob, 2
        // loads Facebook, and any other value loads nothing.
        val premiumUser = sp.isPurchasedProduct()
        val adType = sp.getAdType(3)
        if (premiumUser || adType == 0) {
            onAdFailed()
        }else if (adType == 1) {
            refreshAd()
        }else if(adType==2)refreshFbAd()
        if(!premiumUser) {
            // This adType shadows the outer one only inside this block, so the delayed check below
            // still uses the native ad type. Example: 3 loads only the AdMob interstitial, 4 loads
            // only the Facebook one, and both 1 and 2 load both.
            val adType = sp.getAdTypeIntrs(18)

            if(adType==1){
                loadInters(this)
                loadIntersFb(this)
            }
            else if(adType==2){
                loadInters(this)
                loadIntersFb(this)
            }
            else if(adType==3){
                loadInters(this)
            }
            else if(adType==4){
                loadIntersFb(this)
            }
        }
        // After 6000 ms, a native ad object that exists but still has a null headline counts as
        // failed. If currentNativeAd was never assigned because no load finished, nothing happens.
        // nativeAd, by contrast, is assigned before loading starts.
        val handler = Handler(Looper.myLooper()!!)
        handler.postDelayed(object : Runnable{
            override fun run() {
                if(adType==1){
                    if (currentNativeAd!=null){
                        if(currentNativeAd!!.headline==null){
                            onAdFailed()
                        }
                    }
                }
                else if(adType==2){
                    if (nativeAd!=null){
                        if(nativeAd!!.adHeadline==null){
                            onAdFailed()
                        }
                    }
                }
            }
        },6000)

    }

    /**
     * Creates a Facebook interstitial with the id stored under "fbintersid" and only loads it;
     * showing it is up to IntersAdUtil. Dismissing it finishes the activity, and load errors are
     * ignored.
     */
    fun loadIntersFb(activity: Activity) {
        mInterstitialAdFb = com.facebook.ads.InterstitialAd(activity,sp.getId("fbintersid"))
        val interstitialAdListener: InterstitialAdListener = object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad?) {
            }

            override fun onInterstitialDismissed(ad: Ad?) {
                startNewActivity()
            }

            override fun onError(ad: Ad?, adError: AdError?) {
            }

            override fun onAdLoaded(ad: Ad?) {
            }

            override fun onAdClicked(ad: Ad?) {
            }

            override fun onLoggingImpression(ad: Ad?) {
            }
        }
        mInterstitialAdFb!!.loadAd(
            mInterstitialAdFb!!.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build()
        )
    }

    /**
     * Loads an AdMob interstitial with the "admobintersid" unit. The listener is attached after
     * loadAd is called. Closing the ad finishes the activity, and failures change nothing here.
     */
    fun loadInters(activity: Activity) {
        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd!!.adUnitId = sp.getId("admobintersid")
        mInterstitialAd!!.loadAd(AdRequest.Builder().build())
        mInterstitialAd!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()

            }

            override fun onAdClosed() {
                startNewActivity()
            }

            override fun onAdFailedToLoad(adError: LoadAdError?) {
                super.onAdFailedToLoad(adError)
            }
        }
    }

    private fun openApp(appPackage: String?, isText: Boolean) {
        val share = Intent(Intent.ACTION_SEND)
        if(isText) {
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, app)
        }
        else{
            share.type = "video/*"
            share.putExtra(Intent.EXTRA_STREAM, vidUri)
        }
        if(appPackage!=null)
            share.setPackage(appPackage)
        startActivity(share)
    }

    override fun onBackPressed() {
        // The activity does not call super.onBackPressed, so leaving this screen relies on
        // IntersAdUtil, or on an interstitial close callback that calls startNewActivity.
        val util = IntersAdUtil()
        util.showIntersAd(
            this,null,false,mInterstitialAd,mInterstitialAdFb,
            sp.isPurchasedProduct(),sp.getAdTypeIntrs(18),findViewById(R.id.lytProgressShare)
        )
    }

    /**
     * Runs when an interstitial closes, and only finishes this activity.
     */
    private fun startNewActivity(){
        finish()
    }

    override fun onDestroy() {
        // Both native ads are destroyed before super.onDestroy, whichever network loaded them.
        nativeAd?.destroy()
        currentNativeAd?.destroy()
        super.onDestroy()
    }

    /**
     * Replaces any current Facebook native ad with a new one using the "fbnativeid" id, then loads
     * it with a listener that either renders the ad or reports failure.
     */
    fun refreshFbAd() {
        if (nativeAd != null) {
            nativeAd!!.destroy()
        }
        nativeAd = com.facebook.ads.NativeAd(this,sp.getId("fbnativeid"))

        val adListener: NativeAdListener = object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {
            }

            override fun onError(ad: Ad?, adError: AdError?) {

                // Native ad failed to load
                AdUtils().onAdFailed(
                    findViewById(R.id.adLoadingShare),
                    findViewById(R.id.ad_frame_share)
                )
            }

            override fun onAdLoaded(ad: Ad?) {
                // A callback for an ad that a later refresh has already replaced is treated as a
                // failure, so only the current nativeAd is ever rendered.
                if ((nativeAd == null) || (nativeAd != ad)) {
                    // Loaded ad is not the current one
                    AdUtils().onAdFailed(
                        findViewById(R.id.adLoadingShare),
                        findViewById(R.id.ad_frame_share)
                    )
                } else {
                    // Rendering needs both views to exist. The ad is placed into
                    // ad_frame_share_fb, while failures are reported against ad_frame_share.
                    // isHigh is true only when sp.isNativeCtr() equals "high".
                    if(findViewById<ConstraintLayout>(R.id.adLoadingShare)!=null && findViewById<FrameLayout>(R.id.ad_frame_share)!=null){
                        val util = AdUtils()
                        util.isNativeCtr = true
                        util.isHigh = sp.isNativeCtr().equals("high")
                        util.onFBAdLoaded(nativeAd,findViewById(R.id.adLoadingShare),layoutInflater,findViewById(R.id.ad_frame_share_fb),applicationContext)
                    }
                }
            }

            // A click schedules a new load 2000 ms later. That load destroys this ad and replaces
            // nativeAd.
            override fun onAdClicked(ad: Ad?) {
                Handler(Looper.myLooper()!!).postDelayed(object : Runnable {
                    override fun run() {
                        refreshFbAd()
                    }
                }, 2000)
            }

            override fun onLoggingImpression(ad: Ad?) {
            }
        }
        nativeAd!!.loadAd(nativeAd!!.buildLoadAdConfig().withAdListener(adListener).build())

    }

    /**
     * Builds an AdMob native ad loader with the "admobnativeid" unit. Each loaded ad destroys and
     * replaces the previous currentNativeAd, and it is rendered only when both ad views exist.
     */
    fun refreshAd() {
        val builder = AdLoader.Builder(this, sp.getId("admobnativeid"))

        builder.forUnifiedNativeAd { unifiedNativeAd ->
            // OnUnifiedNativeAdLoadedListener implementation.
            if (currentNativeAd != null) {
                currentNativeAd!!.destroy()
            }
            currentNativeAd = unifiedNativeAd
            if(findViewById<ConstraintLayout>(R.id.adLoadingShare)!=null && findViewById<FrameLayout>(R.id.ad_frame_share)!=null) {
                val util = AdUtils()
                util.onAdLoaded(
                    currentNativeAd,
                    findViewById(R.id.adLoadingShare),
                    layoutInflater,
                    findViewById(R.id.ad_frame_share)
                )
            }
        }

        builder.withAdListener(object : AdListener() {

            // A failed load hands the views to AdUtils.onAdFailed directly, without the null
            // checks that onAdFailed() makes.
            override fun onAdFailedToLoad(errorCode: Int) {
                AdUtils().onAdFailed(
                    findViewById(R.id.adLoadingShare),
                    findViewById(R.id.ad_frame_share)
                )
            }

            // Two seconds after a click, refreshAd runs again. Its loaded callback then destroys
            // the clicked ad.
            override fun onAdClicked() {
                super.onAdClicked()
                Handler(Looper.myLooper()!!).postDelayed(object : Runnable {
                    override fun run() {
                        refreshAd()
                    }
                }, 2000)
            }

        }).build()

        builder.build().loadAd(AdRequest.Builder().build())
    }

    /**
     * Called on a failed load and for premium users or type 0. It does nothing unless both ad
     * views are present in the layout.
     */
    fun onAdFailed() {
        if (findViewById<ConstraintLayout>(R.id.adLoadingShare)!=null && findViewById<FrameLayout>(R.id.ad_frame_share)!=null) {
            AdUtils().onAdFailed(
                findViewById(R.id.adLoadingShare),
                findViewById(R.id.ad_frame_share)
            )
        }
    }
}
