/*
 * Binds loaded native ads, either Google's UnifiedNativeAd or Facebook's NativeAd, into inflated
 * layouts and shows them inside a host frame in place of a loading placeholder. Each public load
 * handler makes the frame visible, hides the loader, inflates a screen-specific layout, fills it
 * through one of two private populate helpers and then replaces the frame's children with it. The
 * three boolean flags are shared instance state read only by populateFBNativeAdView, so callers
 * must set them on the same instance before calling a Facebook handler that uses it. The failure
 * handlers hide both views, and getRoundedCornerImage is a standalone bitmap helper.
 */
package com.velsarix.musicplayer.allformat.videoplayer.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.velsarix.musicplayer.allformat.videoplayer.R

import java.util.ArrayList

public class AdUtils {

    /**
     * Flags that select which Facebook ad views accept clicks; they default to false, which leaves
     * only the call-to-action button clickable.
     */
    var isNativeCtr = false
    var isHigh = false
    var isSplashNativeCtr = false

    /**
     * Assigns views from the layout to the ad view's asset slots by id, fills them from the ad and
     * hides missing assets. Callers ignore the returned view because it is the same adView they
     * passed in.
     */
    private fun populateUnifiedNativeAdView(
        nativeAd: UnifiedNativeAd,
        adView: UnifiedNativeAdView
    ): UnifiedNativeAdView {
        val adMedia: MediaView = adView.findViewById<MediaView>(R.id.ad_media)
        // FIT_XY stretches the media image to the view bounds without keeping its aspect ratio.
        adMedia.setImageScaleType(ImageView.ScaleType.FIT_XY)

        adView.setMediaView(adMedia)

        adView.headlineView = adView.findViewById<View>(R.id.ad_headline)
        adView.bodyView = adView.findViewById<View>(R.id.txtbody)
        adView.callToActionView = adView.findViewById<View>(R.id.btn_install)
        adView.iconView = adView.findViewById<View>(R.id.ad_icon)
        adView.advertiserView = adView.findViewById<View>(R.id.tv_sponsored)

        (adView.headlineView as TextView).text = nativeAd.headline

        // A missing call to action or body uses INVISIBLE, which keeps its layout space, while a
        // missing icon below uses GONE, which collapses it.
        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable
            )
            adView.iconView.visibility = View.VISIBLE
        }

        // The advertiser view is hidden for every ad, even when the ad supplies an advertiser.
        adView.advertiserView.visibility = View.GONE

        if (nativeAd.body == null) {
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            (adView.bodyView as TextView).text = nativeAd.body
            adView.bodyView.visibility = View.VISIBLE
        }
        // Called last, once every asset view has been assigned and filled.
        adView.setNativeAd(nativeAd)

        return adView
    }

    //Create Custom Rounded Bitmap
    fun getRoundedCornerImage(bitmap: Bitmap, pixels: Int): Bitmap {
        val output: Bitmap = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        // The mask colour itself does not reach the output, because the SRC_IN draw below replaces
        // it with bitmap pixels and keeps only the mask's coverage.
        val color = -0xbdbdbe
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        // The same radius is used for x and y, so a 100x100 bitmap with pixels = 10 loses a
        // quarter circle of radius 10 at each corner.
        val roundPx = pixels.toFloat()
        paint.isAntiAlias = true
        // Clears the canvas to fully transparent, so the pixels outside the rounded rectangle stay
        // transparent after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Source and destination rects are the same, so the bitmap is copied at its own size
        // without scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    private fun populateFBNativeAdView(nativeAd: NativeAd, adView: View) {
        // Bound by id: nativeAdMedia holds the ad_media view and nativeAdIcon holds ad_icon. They
        // are passed to registerViewForInteraction in that order.
        val nativeAdMedia: com.facebook.ads.MediaView = adView.findViewById(R.id.ad_media)
        val nativeAdTitle: TextView = adView.findViewById(R.id.ad_headline)
        val nativeAdCallToAction: Button = adView.findViewById(R.id.btn_install)
        val nativeAdIcon: com.facebook.ads.MediaView = adView.findViewById(R.id.ad_icon)
        val sponsoredTxt: TextView = adView.findViewById(R.id.tv_sponsored)
        val bodyTxt: TextView = adView.findViewById(R.id.txtbody)

        // The sponsored label is hidden for every Facebook ad.
        sponsoredTxt.visibility = View.GONE

        if (nativeAd.adCallToAction == null) {
            nativeAdCallToAction.visibility = View.INVISIBLE
        } else {
            nativeAdCallToAction.visibility = View.VISIBLE
            nativeAdCallToAction.text = nativeAd.adCallToAction
        }

        if (nativeAd.adHeadline == null) {
            nativeAdTitle.visibility = View.INVISIBLE
        } else {
            nativeAdTitle.text = nativeAd.adHeadline
            nativeAdTitle.visibility = View.VISIBLE
        }

        if (nativeAd.adBodyText == null) {
            bodyTxt.visibility = View.INVISIBLE
        } else {
            bodyTxt.text = nativeAd.adBodyText
            bodyTxt.visibility = View.VISIBLE
        }

        // The button is always clickable, and media and icon are added only when isHigh is true
        // together with either isSplashNativeCtr or isNativeCtr. For example, isHigh = true with
        // both other flags false still gives just the button.
        val clickableViews: MutableList<View> = ArrayList()
        if (isSplashNativeCtr) {
            if (isHigh) {
                clickableViews.add(nativeAdCallToAction)
                clickableViews.add(nativeAdMedia)
                clickableViews.add(nativeAdIcon)
            } else {
                clickableViews.add(nativeAdCallToAction)
            }
        } else if (isNativeCtr) {
            if (isHigh) {
                clickableViews.add(nativeAdCallToAction)
                clickableViews.add(nativeAdMedia)
                clickableViews.add(nativeAdIcon)
            } else {
                clickableViews.add(nativeAdCallToAction)
            }
        } else {
            clickableViews.add(nativeAdCallToAction)
        }

        // The whole adView is registered along with the media and icon views, but only the views
        // in clickableViews are passed as click targets.
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews)
    }

    fun onAdLoaded(
        currentNativeAd: UnifiedNativeAd?,
        adLoading: ConstraintLayout?,
        layoutInflater: LayoutInflater,
        ad_frame: FrameLayout?
    ) {
        // The loader is hidden and the frame shown before any null checks, so a null frame still
        // hides the loader.
        ad_frame?.visibility = View.VISIBLE
        adLoading?.visibility = View.GONE

        if (ad_frame != null) {
            // Inflating with a null parent drops the root layout params from the XML, and the
            // frame applies its own defaults when the view is added.
            val adView: UnifiedNativeAdView = layoutInflater
                .inflate(R.layout.native_ad_layout, null) as UnifiedNativeAdView

            // A null ad still results in an empty ad layout replacing the frame's contents.
            if (currentNativeAd != null) {
                populateUnifiedNativeAdView(currentNativeAd, adView)
            }
            ad_frame.removeAllViews()
            ad_frame.addView(adView)
        }
    }

    fun onAdLoadedVideo(
        currentNativeAd: UnifiedNativeAd?,
        adLoading: ConstraintLayout?,
        layoutInflater: LayoutInflater,
        ad_frame: FrameLayout?
    ) {

        ad_frame?.visibility = View.VISIBLE
        adLoading?.visibility = View.GONE

        // Unlike onAdLoaded, a null ad leaves the frame visible with whatever children it already
        // had.
        if (currentNativeAd != null && ad_frame != null) {
            val adView: UnifiedNativeAdView =
                layoutInflater.inflate(R.layout.native_ad_video_layout, null)
                        as UnifiedNativeAdView
            populateUnifiedNativeAdView(currentNativeAd, adView)
            ad_frame.removeAllViews()
            ad_frame.addView(adView)
        }
    }

    fun onAdLoadedMovie(
        currentNativeAd: UnifiedNativeAd?,
        adLoading: ConstraintLayout?,
        layoutInflater: LayoutInflater,
        ad_frame: FrameLayout?
    ) {
        ad_frame?.visibility = View.VISIBLE
        adLoading?.visibility = View.GONE

        // Same flow as onAdLoaded but with the movie layout.
        if (ad_frame != null) {
            val adView: UnifiedNativeAdView = layoutInflater
                .inflate(R.layout.native_ad_movie_layout, null) as UnifiedNativeAdView

            if (currentNativeAd != null) {
                populateUnifiedNativeAdView(currentNativeAd, adView)
            }
            ad_frame.removeAllViews()
            ad_frame.addView(adView)
        }
    }

    /**
     * The overload for a plain FrameLayout host serves the Google handlers.
     */
    fun onAdFailed(adLoading: ConstraintLayout?, ad_frame: FrameLayout?) {
        adLoading?.visibility = View.GONE
        ad_frame?.visibility = View.GONE
    }

    /**
     * The overload for Facebook's NativeAdLayout host.
     */
    fun onAdFailed(adLoading: ConstraintLayout?, ad_frame: NativeAdLayout?) {
        adLoading?.visibility = View.GONE
        ad_frame?.visibility = View.GONE
    }

    fun onAdFBLoadedMovie(
        currentNativeAd: NativeAd?,
        adLoading: ConstraintLayout?,
        layoutInflater: LayoutInflater,
        ad_frame: FrameLayout?
    ) {
        ad_frame?.visibility = View.VISIBLE
        adLoading?.visibility = View.GONE

        if (ad_frame != null) {
            // This layout is hosted in a plain FrameLayout, and no AdOptionsView is added.
            val adView = layoutInflater.inflate(R.layout.native_movie_ad_fb_lyt, null)

            // A fresh instance is used, so the CTR flags keep their default values here
            currentNativeAd?.let { AdUtils().populateFBNativeAdView(it, adView) }
            ad_frame.removeAllViews()
            ad_frame.addView(adView)
        }
    }

    fun onAdFBLoadedVideo(
        currentNativeAd: NativeAd?,
        adLoading: ConstraintLayout?,
        layoutInflater: LayoutInflater,
        ad_frame: NativeAdLayout?,
        context: Context
    ) {
        ad_frame?.visibility = View.VISIBLE
        adLoading?.visibility = View.GONE

        if (ad_frame != null) {

            // The options view is added only when an ad is present. A null ad still swaps in the
            // bare layout.
            val adView = layoutInflater.inflate(R.layout.native_ad_fb_video_lyt, null)

            currentNativeAd?.let {
                val adChoicesContainer = adView.findViewById<LinearLayout>(R.id.ad_choices_container)
                val adOptionsView: AdOptionsView =
                    AdOptionsView(context, it, ad_frame)
                adOptionsView.setIconColor(Color.parseColor("#000000"))
                // The container is cleared before the options view is inserted at index 0, so
                // calling this again does not stack options views.
                adChoicesContainer.removeAllViews()
                adChoicesContainer.addView(adOptionsView, 0)
                // Uses this instance's flags, unlike onAdFBLoadedMovie.
                populateFBNativeAdView(it, adView)
            }
            ad_frame.removeAllViews()
            ad_frame.addView(adView)
        }
    }

    fun onFBAdLoaded(
        currentNativeAd: NativeAd?,
        adLoading: ConstraintLayout?,
        layoutInflater: LayoutInflater,
        ad_frame: NativeAdLayout?,
        context: Context
    ) {
        ad_frame?.visibility = View.VISIBLE
        adLoading?.visibility = View.GONE

        if (ad_frame != null) {
            // Same flow as onAdFBLoadedVideo but inflates the fb_native_ad layout.
            val adView = layoutInflater.inflate(R.layout.fb_native_ad, null)

            currentNativeAd?.let {
                val adChoicesContainer =
                    adView.findViewById<LinearLayout>(R.id.ad_choices_container)
                val adOptionsView: AdOptionsView =
                    AdOptionsView(context, it, ad_frame)
                // The options icon is tinted black here as well.
                adOptionsView.setIconColor(Color.parseColor("#000000"))
                adChoicesContainer.removeAllViews()
                adChoicesContainer.addView(adOptionsView, 0)
                populateFBNativeAdView(it, adView)
            }
            ad_frame.removeAllViews()
            ad_frame.addView(adView)
        }
    }
}
