/*
 * Shows a screen that asks for external-storage read and write permission, with a native ad
 * rendered beside it. In onCreate, users who have not purchased and are online get a Facebook or
 * AdMob native ad, chosen by the stored ad type; everyone else goes to onAdFailed. The ad objects
 * are shared through static AdUtil fields, so ad-loaded or ad-failed events posted over EventBus
 * while the activity is started rerun the matching render method. Granting both permissions saves
 * the intro flag and opens PremiumActivity, while denying them shows a dialog that leads to
 * MainActivity.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.velsarix.musicplayer.allformat.videoplayer.utils.AdUtil
import com.velsarix.musicplayer.allformat.videoplayer.utils.AdUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util
import com.permissionx.guolindev.PermissionX

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PermissionsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any ad setup or button tap, since both the ad paths and the
     * grant callback read it.
     */
    private lateinit var sp: SharedPrefUtils
    override fun onStart() {
        // Registering here and unregistering in onStop means the @Subscribe handlers below run
        // only while the activity is started.
        EventBus.getDefault().register(this)
        super.onStart()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)

        sp = SharedPrefUtils(this)
        //admob ad

        if (!sp.isPurchasedProduct()) {
            val util = Util()
            if (util.isOnline(applicationContext)) {
                // Type 2 renders the Facebook ad and 1 the AdMob ad; any other value falls through
                // to onAdFailed, the same as offline or purchased users.
                when (sp.getAdType(10)) {
                    2 -> initFBAd()
                    1 -> initAd()
                    else -> onAdFailed()
                }
            }else{
                onAdFailed()
            }
        }else{
            onAdFailed()
        }
        val btnOk = findViewById<Button>(R.id.btnOkPermissions)
        btnOk.setOnClickListener {
            startApplication()
        }
        // The button is hidden for 2000 ms, so the permission request cannot be triggered during
        // the first two seconds.
        findViewById<Button>(R.id.btnOkPermissions).visibility = View.INVISIBLE
        Handler(Looper.myLooper()!!).postDelayed({
            findViewById<Button>(R.id.btnOkPermissions).visibility = View.VISIBLE
        }, 2000)
    }

    private fun startApplication() {
        // The request callback's allGranted is true only when both storage permissions were
        // granted.
        PermissionX.init(this)
            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .explainReasonBeforeRequest()
            .request { allGranted, _, _ ->
                if (allGranted) {
                    sp.saveIntro(true)
                    // The new task with CLEAR_TASK drops this activity from the back stack, so
                    // back from the premium screen cannot return here.
                    finish()
                    val intent = Intent(this, PremiumActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // PremiumActivity compares this value with "splash" to switch its interstitial
                    // key to the splash one.
                    intent.putExtra("from", "splash")
                    startActivity(intent)
                } else {
                    val builder = AlertDialog.Builder(this)
                    val root = findViewById<ViewGroup>(android.R.id.content)
                    val viewInflated =
                        LayoutInflater.from(applicationContext).inflate(R.layout.custom_dialogue_view, root, false)
                    builder.setView(viewInflated)
                    val dialog = builder.create()
                    dialog?.show()
                    val applyTv = viewInflated.findViewById<View>(R.id.applyTv) as TextView?
                    val applyCancel = viewInflated.findViewById<View>(R.id.applyTvCancel) as TextView?
                    val iv_permission = viewInflated.findViewById<View>(R.id.imageView12) as ImageView?
                    iv_permission!!.setImageResource(R.drawable.help_s)
                    applyTv?.setOnClickListener {
                        dialog?.cancel()
                        val intent = Intent(this, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        finish()
                    }
                    // With the cancel text hidden, the dialog's only button is applyTv, which
                    // opens MainActivity in a cleared task.
                    applyCancel?.visibility = View.GONE
                }
            }
    }

    private fun initFBAd() {
        // Renders only if the shared Facebook ad exists and has a headline; the failure flag is
        // checked separately below, so both branches can run.
        if (null != AdUtil.nativeAd) {
            if (AdUtil.nativeAd!!.adHeadline != null) {
                findViewById<ConstraintLayout>(R.id.adLoadingPerm).visibility = View.VISIBLE
                val adUtils = AdUtils()
                adUtils.isSplashNativeCtr = true
                // isHigh is true only when the stored value equals the exact string "high".
                adUtils.isHigh = sp.isSplashNativeCtr() == "high"
                adUtils.onFBAdLoaded(
                    AdUtil.nativeAd,
                    findViewById(R.id.adLoadingPerm),
                    layoutInflater,
                    findViewById(R.id.ad_frame_fb23),
                    applicationContext
                )

            }
        }
        // A recorded load failure still routes to onAdFailed even when no ad was rendered above.
        if (AdUtil.nativeFbAdLoadFailed) {
            onAdFailed()
        }
    }

    private fun initAd() {
        if (null != AdUtil.currentNativeAd) {
            if (AdUtil.currentNativeAd!!.headline != null) {
                val adUtils = AdUtils()
                adUtils.onAdLoaded(
                    AdUtil.currentNativeAd,
                    findViewById(R.id.adLoadingPerm),
                    layoutInflater,
                    findViewById(R.id.ad_frame2),

                    )

            }
        }
        if (AdUtil.nativeAdmobAdLoadFailed) {
            onAdFailed()
        }
    }

    /**
     * Used by both ad networks and by the failure event, and always given the AdMob frame
     * ad_frame2, not the Facebook frame.
     */
    fun onAdFailed() {
        val adUtils = AdUtils()
        adUtils.onAdFailed(findViewById(R.id.adLoadingPerm), findViewById<FrameLayout>(R.id.ad_frame2))
    }

    override fun onDestroy() {
        // Both ads live in static AdUtil fields, so destroying and nulling them here leaves no ad
        // for the next screen to reuse.
        if (AdUtil.currentNativeAd != null) {
            AdUtil.currentNativeAd!!.destroy()
            AdUtil.currentNativeAd = null
        }
        if (AdUtil.nativeAd != null) {
            AdUtil.nativeAd!!.destroy()
            AdUtil.nativeAd = null
        }
        super.onDestroy()
    }

    /**
     * EventBus dispatches by parameter type, so a posted UnifiedNativeAd reruns initAd; the
     * payload is ignored and the AdMob ad is read from AdUtil instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageAd(ad: UnifiedNativeAd?) {
        initAd()
    }

    /**
     * A posted Facebook NativeAd reruns initFBAd, which reads AdUtil.nativeAd rather than this
     * parameter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageAd2(ad: NativeAd?) {
        initFBAd()
    }

    /**
     * Any posted Boolean, true, false or null, triggers onAdFailed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageFailed(failed: Boolean?) {
        onAdFailed()
    }
}
