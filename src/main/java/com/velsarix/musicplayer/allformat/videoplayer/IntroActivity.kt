/*
 * Shows a three-page intro slider whose Next button steps through the pages and then opens
 * PermissionsActivity. When the product isn't purchased and the device is online, it also shows a
 * native ad from AdMob or Facebook, chosen by the stored ad type. An ad already cached in AdUtil
 * is drawn at once. Otherwise the ad area is hidden, a request starts, and the EventBus
 * subscribers later show the area again and draw the posted ad or clear the placeholder. Each draw
 * uses a new AdUtils.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.velsarix.musicplayer.allformat.videoplayer.utils.AdUtil
import com.velsarix.musicplayer.allformat.videoplayer.utils.AdUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IntroActivity : AppCompatActivity() {
    var sp: SharedPrefUtils? = null

    private var layouts: IntArray? = null

    private var mAdapter: ViewsSliderAdapter? = null

    override fun onStart() {
        // Registering here and unregistering in onStop means ad events are received only while the
        // activity is started, so an event posted while it is stopped never reaches this screen.
        EventBus.getDefault().register(this)
        super.onStart()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        sp = SharedPrefUtils(this)

        // Purchased users, offline devices and ad types other than 1 or 2 all go to onAdFailed.
        // For example, type 2 while online picks Facebook, and type 0 clears the placeholder.
        if (!sp!!.isPurchasedProduct()) {
            val util = Util()
            if (util.isOnline(applicationContext)) {
                when (sp!!.getAdType(9)) {
                    1 -> initAd()
                    2 -> initFBAd()
                    else -> onAdFailed()
                }
            } else {
                onAdFailed()
            }
        } else {
            onAdFailed()
        }
        // Runs after the ad branch in every case, so the slider is set up whatever happens with
        // the ad.
        init()
    }

    private fun initFBAd() {
        val adLayout = findViewById<ConstraintLayout>(R.id.adLayout123)
        adLayout!!.visibility = View.VISIBLE
        // The cached ad is drawn only if it has a headline. A cached ad without one leaves the
        // area visible with nothing drawn and starts no request.
        if (AdUtil.nativeAd != null) {
            if (AdUtil.nativeAd!!.adHeadline != null) {
                val nativeAd = AdUtil.nativeAd
                val adUtils = AdUtils()
                adUtils.isSplashNativeCtr = true
                // True only when the stored splash CTR value is exactly "high". A null sp or any
                // other value gives false.
                adUtils.isHigh = sp?.isSplashNativeCtr() == "high"
                adUtils.onFBAdLoaded(nativeAd, findViewById(R.id.adLoadingIntro), layoutInflater, findViewById(R.id.ad_frame_fb2), applicationContext)
            }
        } else {
            // The area stays hidden until onMessageAd2 makes it visible, and a request starts only
            // if a Facebook native id is stored.
            findViewById<ConstraintLayout>(R.id.adLayout123)!!.visibility = View.GONE
            val fbNativeId = sp?.getId("fbnativeid")
            if (fbNativeId != null) AdUtil.refreshFbAd(this, fbNativeId)
        }
    }

    private fun initAd() {
        val adLayout = findViewById<ConstraintLayout>(R.id.adLayout123)
        adLayout!!.visibility = View.VISIBLE
        // Same flow as initFBAd for AdMob: a cached ad with a headline goes into ad_frame,
        // otherwise the area is hidden and a request starts if an id is stored.
        if (AdUtil.currentNativeAd != null) {
            if (AdUtil.currentNativeAd!!.headline != null) {
                val nativeAd = AdUtil.currentNativeAd
                val adUtils = AdUtils()
                adUtils.onAdLoaded(nativeAd, findViewById(R.id.adLoadingIntro), layoutInflater, findViewById(R.id.ad_frame))
            }
        } else {
            findViewById<ConstraintLayout>(R.id.adLayout123)!!.visibility = View.GONE
            val admobNativeId = sp?.getId("admobnativeid")
            if (admobNativeId != null) AdUtil.refreshAd(this, admobNativeId)
        }
    }

    private fun init() {
        // Each entry is a layout resource id, which the adapter uses both as the page's view type
        // and as the layout to inflate.
        layouts = intArrayOf(
            R.layout.info_final_main,
            R.layout.movies_latest_main,
            R.layout.info_music_player_main
        )
        mAdapter = ViewsSliderAdapter(layouts)
        val introViewPager = findViewById<ViewPager2>(R.id.intro_view_pager)
        introViewPager!!.adapter = mAdapter

        // Ties the dot tabs to the pager so there is one dot per page.
        TabLayoutMediator(findViewById<View>(R.id.tabDots) as TabLayout, findViewById(R.id.intro_view_pager)) { tab, position -> findViewById<ViewPager2>(R.id.intro_view_pager).setCurrentItem(tab.position, true) }.attach()
        // Next moves page 0 to 1 and page 1 to 2, and on page 2 leaves for the permissions screen.
        // Any other position does nothing.
        findViewById<ConstraintLayout>(R.id.btnNext)!!.setOnClickListener { if (findViewById<ViewPager2>(R.id.intro_view_pager) != null) {
            when (findViewById<ViewPager2>(R.id.intro_view_pager)!!.currentItem) {
                0 -> {
                    findViewById<ViewPager2>(R.id.intro_view_pager)!!
                            .setCurrentItem(1)
                }
                1 -> {
                    findViewById<ViewPager2>(R.id.intro_view_pager)!!
                            .setCurrentItem(2)
                }
                2 -> {
                    startApplication()
                }
            }
        } }
    }

    private fun startApplication() {
        val intent = Intent(this, PermissionsActivity::class.java)
        // CLEAR_TASK with NEW_TASK makes PermissionsActivity start a fresh task with no activities
        // below it, so Back cannot return to the intro.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * AdMob ads go into ad_frame, while Facebook ads go into ad_frame_fb2.
     */
    fun onAdLoaded(currentNativeAd: UnifiedNativeAd?) {
        val adUtils = AdUtils()
        adUtils.onAdLoaded(currentNativeAd, findViewById(R.id.adLoadingIntro), layoutInflater, findViewById(R.id.ad_frame))
    }

    fun onAdFailed() {
        val adUtils = AdUtils()
        adUtils.onAdFailed(findViewById<ConstraintLayout>(R.id.adLoadingIntro), findViewById<FrameLayout>(R.id.ad_frame))
    }

    fun onFBAdLoaded(currentNativeAd: NativeAd?) {
        val adUtils = AdUtils()
        // Unlike initFBAd, this uses the general native CTR setting rather than the splash one.
        adUtils.isNativeCtr = true
        adUtils.isHigh = sp?.isNativeCtr() == "high"
        adUtils.onFBAdLoaded(currentNativeAd, findViewById(R.id.adLoadingIntro), layoutInflater, findViewById(R.id.ad_frame_fb2), applicationContext)
    }

    /**
     * Delivered on the main thread. It shows the area first because initAd may have hidden it
     * while waiting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageAd(currentNativeAd: UnifiedNativeAd?) {
        if (findViewById<ConstraintLayout>(R.id.adLayout123) != null) findViewById<ConstraintLayout>(R.id.adLayout123)!!.visibility = View.VISIBLE
        onAdLoaded(currentNativeAd)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageAd2(currentNativeAd: NativeAd?) {
        if (findViewById<ConstraintLayout>(R.id.adLayout123) != null) findViewById<ConstraintLayout>(R.id.adLayout123)!!.visibility = View.VISIBLE
        onFBAdLoaded(currentNativeAd)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageFailed(failed: Boolean?) {
        onAdFailed()
    }

    /**
     * Static pages: the view type is the layout id itself, so onCreateViewHolder inflates it
     * directly and there is nothing to bind.
     */
    class ViewsSliderAdapter(private val layouts: IntArray?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)
            return SliderViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            // layouts must be non-null here, or the !! throws.
            return layouts!![position]
        }

        override fun getItemCount(): Int {
            return layouts!!.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        }

        inner class SliderViewHolder(view: View?) : RecyclerView.ViewHolder(view!!) {
            var title: TextView? = null
        }
    }
}
