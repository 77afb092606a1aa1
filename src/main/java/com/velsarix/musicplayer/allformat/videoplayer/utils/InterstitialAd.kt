package com.velsarix.musicplayer.allformat.videoplayer.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.velsarix.musicplayer.allformat.videoplayer.ui.dialogue.InfoDialog

/**
 * Shows the interstitials preloaded at the splash (loadInterstitialAd / loadInterstitialAd_fb) and
 * then carries on with what the caller asked for: start an intent, close the activity, open the
 * casting dialog, go to a tab or call back. When no ad is ready the caller's step runs at once.
 * setPriority("admob") or ("fb") lets the other network stand in when the first has no ad; without
 * a priority only the network named by the method is tried.
 */
class InterstitialAd {
    private var priority: String? = null

    fun setPriority(priority: String) {
        this.priority = priority
    }

    // The intent is started once the ad closes, or at once when no ad is shown.
    fun adMobShow(context: Context, intent: Intent?) {
        show("admob") { if (intent != null) context.startActivity(intent) }
    }

    fun showFbCloseOnly(context: Context, intent: Intent?) {
        show("fb") { if (intent != null) context.startActivity(intent) }
    }

    fun adMobShowClose(activity: Activity, intent: Intent?) {
        show("admob") { closeWith(activity, intent) }
    }

    fun showFbClose(activity: Activity, intent: Intent?) {
        show("fb") { closeWith(activity, intent) }
    }

    // The caller has already moved to the tab; after a shown ad closes, it returns to that tab.
    fun adMobShowOnly(activity: Activity, fragment: Fragment?, tabId: Int) {
        showAd("admob") { navigate(fragment, tabId) }
    }

    fun showFbOnly(activity: Activity, fragment: Fragment?, tabId: Int) {
        showAd("fb") { navigate(fragment, tabId) }
    }

    fun adMobShowDialog(activity: Activity) {
        show("admob") { showInfoDialog(activity) }
    }

    fun showFbDialog(activity: Activity) {
        show("fb") { showInfoDialog(activity) }
    }

    fun adMobShowCasting(activity: Activity, dialog: Dialog) {
        show("admob") { openCastSettings(activity, dialog) }
    }

    fun showFBCastin(activity: Activity, dialog: Dialog) {
        show("fb") { openCastSettings(activity, dialog) }
    }

    fun showAdmobWithCallbackPriority(activity: Activity, callback: IntersCallback) {
        setPriority("admob")
        showAdmobWithCallback(activity, callback)
    }

    fun showFbWithCallBackPriority(activity: Activity, callback: IntersCallback) {
        setPriority("fb")
        showFbWithCallBack(activity, callback)
    }

    fun showAdmobWithCallback(activity: Activity, callback: IntersCallback) {
        if (!showAd("admob") { callback.onAdDismissed() }) callback.onError()
    }

    fun showFbWithCallBack(activity: Activity, callback: IntersCallback) {
        if (!showAd("fb") { callback.onAdDismissed() }) callback.onError()
    }

    /** Shows an ad when one is ready; otherwise runs next straight away. */
    private fun show(network: String, next: () -> Unit) {
        if (!showAd(network, next)) next()
    }

    /** Returns false when no network had an ad to show; onClosed then never runs. */
    private fun showAd(network: String, onClosed: () -> Unit): Boolean {
        val order = when (priority) {
            "admob" -> listOf("admob", "fb")
            "fb" -> listOf("fb", "admob")
            else -> listOf(network)
        }
        for (n in order) {
            if (n == "admob") {
                val ad = admobInters
                if (ad != null && ad.isLoaded) {
                    pendingClosed = onClosed
                    ad.show()
                    return true
                }
            } else {
                val ad = fbInters
                if (ad != null && ad.isAdLoaded) {
                    pendingClosed = onClosed
                    if (ad.show()) return true
                    pendingClosed = null
                }
            }
        }
        return false
    }

    private fun closeWith(activity: Activity, intent: Intent?) {
        if (intent != null) activity.startActivity(intent)
        activity.finish()
    }

    private fun navigate(fragment: Fragment?, tabId: Int) {
        if (fragment == null || !fragment.isAdded) return
        try {
            NavHostFragment.findNavController(fragment).navigate(tabId)
        } catch (e: Exception) {
        }
    }

    // Same casting dialog as DashboardFragment.showDialog.
    private fun showInfoDialog(activity: Activity) {
        if (activity.isFinishing) return
        val infoDialog = InfoDialog(activity)
        infoDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        infoDialog.setCanceledOnTouchOutside(true)
        infoDialog.show()
        infoDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    // Same as InfoDialog's own path when no ad is shown.
    private fun openCastSettings(activity: Activity, dialog: Dialog) {
        try {
            dialog.dismiss()
            activity.startActivity(Intent(Settings.ACTION_CAST_SETTINGS))
        } catch (e: Exception) {
            Toast.makeText(activity, "Device not supported", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private var admobInters: com.google.android.gms.ads.InterstitialAd? = null
        private var fbInters: com.facebook.ads.InterstitialAd? = null
        private var pendingClosed: (() -> Unit)? = null

        fun isNetworkAvailable(context: Context): Boolean = Util().isOnline(context)

        private fun runPendingClosed() {
            val next = pendingClosed
            pendingClosed = null
            next?.invoke()
        }

        /** Preloads the AdMob interstitial; a closed ad is replaced by a fresh load. */
        fun loadInterstitialAd(context: Context) {
            val ad = com.google.android.gms.ads.InterstitialAd(context)
            ad.adUnitId = SharedPrefUtils(context).getId("admobintersid")
            ad.adListener = object : AdListener() {
                override fun onAdClosed() {
                    runPendingClosed()
                    loadInterstitialAd(context)
                }
            }
            ad.loadAd(AdRequest.Builder().build())
            admobInters = ad
        }

        /** Preloads the Facebook interstitial; a dismissed ad is replaced by a fresh load. */
        fun loadInterstitialAd_fb(context: Context) {
            val ad = com.facebook.ads.InterstitialAd(context, SharedPrefUtils(context).getId("fbintersid"))
            val listener = object : InterstitialAdListener {
                override fun onInterstitialDisplayed(ad: Ad?) {}
                override fun onInterstitialDismissed(ad: Ad?) {
                    ad?.destroy()
                    runPendingClosed()
                    loadInterstitialAd_fb(context)
                }

                override fun onError(ad: Ad?, adError: AdError?) {}
                override fun onAdLoaded(ad: Ad?) {}
                override fun onAdClicked(ad: Ad?) {}
                override fun onLoggingImpression(ad: Ad?) {}
            }
            ad.loadAd(ad.buildLoadAdConfig().withAdListener(listener).build())
            fbInters = ad
        }
    }
}
