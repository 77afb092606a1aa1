/*
 * Shows a three-page intro dialog whose pages, lytOne, lytTwo and lytThree, are switched by
 * horizontal swipes. Left swipes move forward, right swipes move back, and the continue button is
 * shown only while the third page is visible. Skip and continue both go through showIntersAds.
 * That method either hands off to an interstitial ad, chosen by a stored ad type, or dismisses the
 * dialog and opens the system cast settings. The ad path runs only for users who have not
 * purchased and are online.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.dialogue

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast

import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd
import com.velsarix.musicplayer.allformat.videoplayer.utils.OnSlideViewListener
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

import kotlinx.android.synthetic.main.info_dialog.*

class InfoDialog(private val _activity: Activity) :
    Dialog(_activity) {

    // Set in onCreate, so showIntersAds must not be reached before the dialog is created.
    private lateinit var sp: SharedPrefUtils
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_dialog)
        sp = SharedPrefUtils(context)
        // Hidden on the first page and revealed only by the swipe into the third page.
        btnContinueNow.visibility = View.GONE
        btnContinueNow.setOnClickListener { showIntersAds() }
        btnSkip.setOnClickListener { showIntersAds() }
        btnSkip.visibility = View.VISIBLE

        // First page: a right swipe has nowhere to go, so it does nothing.
        lytOne.setOnTouchListener(object : OnSlideViewListener(_activity) {
            override fun onSlideLeft() {
                lytOne.visibility = View.GONE
                lytTwo.visibility = View.VISIBLE
            }

            override fun onSlideRight() {

            }

        })
        lytTwo.setOnTouchListener(object : OnSlideViewListener(_activity) {
            override fun onSlideLeft() {
                lytOne.visibility = View.GONE
                lytTwo.visibility = View.GONE
                // Moving to the last page is what makes continue available.
                lytThree.visibility = View.VISIBLE
                btnContinueNow.visibility = View.VISIBLE
            }

            override fun onSlideRight() {
                lytOne.visibility = View.VISIBLE
                lytTwo.visibility = View.GONE
            }

        })
        lytThree.setOnTouchListener(object : OnSlideViewListener(_activity) {
            // A left swipe on the last page leaves it shown, keeping continue visible.
            override fun onSlideLeft() {
                lytOne.visibility = View.GONE
                lytTwo.visibility = View.GONE
                lytThree.visibility = View.VISIBLE
            }

            override fun onSlideRight() {
                lytOne.visibility = View.GONE
                lytTwo.visibility = View.VISIBLE
                lytThree.visibility = View.GONE
                // Leaving the third page hides continue again, restoring the second-page state.
                btnContinueNow.visibility = View.GONE
            }

        })
    }

    private fun showIntersAds() {
        // Purchasers, or a device found offline, skip the ad and go straight to cast settings.
        if (!sp.isPurchasedProduct() && Util().isOnline(_activity)) {
            val ad = InterstitialAd()
            // Types 1 and 2 set a network priority before showing the ad, while 3 and 4 show it
            // without setting one; the dialog is passed along to each ad call.
            when (sp.getAdTypeIntrs(32)) {
                1 -> {
                    ad.setPriority("admob")
                    ad.adMobShowCasting(_activity, this)
                }

                2 -> {
                    ad.setPriority("fb")
                    ad.showFBCastin(_activity, this)
                }

                3 -> {
                    ad.adMobShowCasting(_activity, this)
                }

                4 -> {
                    ad.showFBCastin(_activity, this)
                }

                else -> try {
                    // Dismisses before launching, so the dialog is closed even when startActivity
                    // fails.
                    dismiss()
                    val i = Intent(
                        Settings.ACTION_CAST_SETTINGS
                    )
                    context.startActivity(i)
                } catch (e: Exception) {
                    // Shown when startActivity throws, for example when no activity handles the
                    // cast settings action.
                    Toast.makeText(
                        context,
                        "Device not supported",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            try {
                dismiss()
                val i = Intent(
                    Settings.ACTION_CAST_SETTINGS
                )
                context.startActivity(i)
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    "Device not supported",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
