/*
 * Builds a settings screen whose buttons toggle push notifications, open store pages, share the
 * app, show info pages, send a support message and collect a star rating. onCreateView only
 * inflates the layout. onViewCreated then creates sp and wires every click listener, so sp is
 * ready before any handler can read it. The notification switch saves its state through sp and,
 * when turned off, stops the headset and background video services. The use and terms buttons load
 * an InfoFragment into the lytInfo container, while the contact and rate buttons build
 * AlertDialogs from inflated layouts, and a rating above 4 calls rateApp.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.notifications

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.velsarix.musicplayer.allformat.videoplayer.PremiumActivity
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.ShareScreenActivity
import com.velsarix.musicplayer.allformat.videoplayer.service.BackgroundVideoService
import com.velsarix.musicplayer.allformat.videoplayer.service.HeadsetService
import com.velsarix.musicplayer.allformat.videoplayer.ui.dialogue.InfoFragment
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

/**
 * All behaviour is attached in onViewCreated, so the listeners are rebuilt each time the
 * fragment's view is recreated.
 */
class NotificationsFragment : Fragment() {

    /**
     * The preference helper is created in onViewCreated, and reading it before that would throw
     * because it is lateinit.
     */
    private lateinit var sp: SharedPrefUtils

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sp = context?.let { SharedPrefUtils(it) }!!

        val pushNSwitch = requireView().findViewById<Switch>(R.id.sWpushNotification)
        // The switch starts from the stored notification flag, so it matches the last value saved
        // by the click handler below.
        pushNSwitch.isChecked = sp.getNotification()

        requireView().findViewById<ImageView>(R.id.btnBackSetting).setOnClickListener {
            activity?.onBackPressed()
        }

        // A click listener, unlike a checked-change listener, runs only on user taps, and by the
        // time it fires the switch has already toggled, so isChecked is the new state. Example:
        // the switch was on and the user taps it, so isChecked is false, false is saved and both
        // services are stopped.
        requireView().findViewById<Switch>(R.id.sWpushNotification).setOnClickListener {
            val pNSwitch = requireView().findViewById<Switch>(R.id.sWpushNotification)
            val isChecked = pNSwitch.isChecked

            sp.saveNoti(isChecked)
            // Only the off path acts on services; turning the switch on just saves true and starts
            // nothing here.
            if (!isChecked) {
                requireActivity().stopService(Intent(context, HeadsetService::class.java))
                requireActivity().stopService(
                    Intent(
                        context,
                        BackgroundVideoService::class.java
                    )
                )
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.btnMore).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/collection/cluster?clp=igNWChkKEzUwMzAxNzUyNjY0Mzg5NjMzOTYQCBgDEjcKMWNvbS5tZWRpYXBsYXllci5tdXNpY3BsYXllci5hbGxmb3JtYXQudmlkZW9wbGF5ZXIQARgDGAE%3D:S:ANO1ljKOjHM&gsr=ClmKA1YKGQoTNTAzMDE3NTI2NjQzODk2MzM5NhAIGAMSNwoxY29tLm1lZGlhcGxheWVyLm11c2ljcGxheWVyLmFsbGZvcm1hdC52aWRlb3BsYXllchABGAMYAQ%3D%3D:S:ANO1ljI7dsY")
                )
            )
        }

        requireView().findViewById<ConstraintLayout>(R.id.btnUpgrade).setOnClickListener {
            startActivity(Intent(context, PremiumActivity::class.java).putExtra("from","home"))
        }

        requireView().findViewById<ConstraintLayout>(R.id.btnShareApp).setOnClickListener {
            // The share text, including the app's store link, is passed under the "app" extra to
            // ShareScreenActivity.
            startActivity(Intent(context, ShareScreenActivity::class.java).apply {
                putExtra(
                    "app",
                    "Hey check out this app at: https://play.google.com/store/apps/details?id=com.velsarix.musicplayer.allformat.videoplayer"
                )
            })
        }

        requireView().findViewById<ConstraintLayout>(R.id.btnUse).setOnClickListener {
            val infoFragment = InfoFragment()
            val bundle = Bundle()
            // The argument under key param1 picks the page: this button passes "use", while the
            // terms button below passes "term" with the same container and tag.
            bundle.putString("param1", "use")
            infoFragment.arguments = bundle
            val lyt = requireView().findViewById<ConstraintLayout>(R.id.lytInfo)
            // lytInfo is made visible before the transaction so the replaced fragment has a shown
            // container, and addToBackStack(null) lets a back press pop the InfoFragment off
            // again.
            lyt.visibility = View.VISIBLE
            val fragmentManager = (requireActivity()).supportFragmentManager
            fragmentManager.beginTransaction()
                .replace(R.id.lytInfo, infoFragment, "InfoFragment")
                .addToBackStack(null)
                .commit()
        }

        requireView().findViewById<ConstraintLayout>(R.id.btnContactUs).setOnClickListener {

            val mBuilder = AlertDialog.Builder(context)

            // The activity's content view serves only as the parent for resolving layout
            // parameters; attachToRoot is false, so the dialog, not the activity, holds the
            // inflated view.
            val viewGroup: ViewGroup? = activity?.findViewById(android.R.id.content)
            val dialogView: View = LayoutInflater.from(context)
                .inflate(R.layout.contact_us, viewGroup, false)

            mBuilder.setView(dialogView)
            val pwDialog = mBuilder.create()
            pwDialog?.show()

            // These views live in dialogView, which already exists after inflation, so looking
            // them up after show() works.
            val okView = dialogView.findViewById<TextView>(R.id.applyTv)
            val editText = dialogView.findViewById<EditText>(R.id.txtMessage)

            // Bring up the soft keyboard whenever the message field's focus changes
            editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                editText.post {
                    val imm =
                        activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                }
            }

            // Requesting focus fires the listener above, and posting the keyboard call delays it
            // until the dialog window is attached, where showSoftInput can take effect.
            editText.requestFocus()

            okView.setOnClickListener {
                // Null or empty text sends nothing, but the dialog is still cancelled below, so
                // tapping OK with no message just closes it.
                val text = if (null != editText.text) editText.text.toString() else ""
                if (text != "") {

                    val email = Intent(Intent.ACTION_SEND)
                    email.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                    email.putExtra(Intent.EXTRA_SUBJECT, "Tube it")
                    email.putExtra(Intent.EXTRA_TEXT, text)
                    // The message/rfc822 type limits handlers to email apps, and setPackage then
                    // narrows the target to the Gmail package, so no chooser is shown. Without
                    // that app, the user picks another mail app from a chooser.
                    email.type = "message/rfc822"
                    email.setPackage("com.google.android.gm")
                    try {
                        startActivity(email)
                    } catch (e: ActivityNotFoundException) {
                        // setPackage(null) removes the package restriction, so the chooser lists
                        // every app that handles message/rfc822, and the null title leaves the
                        // system's default heading.
                        startActivity(Intent.createChooser(email.setPackage(null), null))
                    }
                }
                // Runs for both sent and empty messages, closing the contact dialog after any
                // intent has been started.
                pwDialog?.cancel()
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.btnTerms).setOnClickListener {
            val infoFragment = InfoFragment()
            val bundle = Bundle()
            bundle.putString("param1", "term")
            infoFragment.arguments = bundle
            val lyt = requireView().findViewById<ConstraintLayout>(R.id.lytInfo)
            lyt.visibility = View.VISIBLE
            val fragmentManager = (requireActivity()).supportFragmentManager
            fragmentManager.beginTransaction()
                .replace(R.id.lytInfo, infoFragment, "InfoFragment")
                .addToBackStack(null)
                .commit()
        }
        requireView().findViewById<ImageView>(R.id.imageView9).setOnClickListener {

            activity?.let {
                // Runs only while the fragment is attached to an activity, which is passed to
                // Util.viewApp.
                Util().viewApp(it)
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.btnRate).setOnClickListener {

            val mBuilder = AlertDialog.Builder(context)

            val viewGroup: ViewGroup? = activity?.findViewById(android.R.id.content)
            val dialogView: View = LayoutInflater.from(context)
                .inflate(R.layout.rate_dialogue, viewGroup, false)

            mBuilder.setView(dialogView)
            val pwDialog = mBuilder.create()
            pwDialog?.show()

            val applyTv = dialogView.findViewById<TextView>(R.id.applyTv)
            val ratingBar = dialogView.findViewById<RatingBar>(R.id.ratingBar)

            applyTv.setOnClickListener {
                // The two checks below are separate ifs, so a high rating passes through the first
                // if and then the else of the second.
                val rate = ratingBar.rating
                // Example: 5 stars cancels the rating dialog and opens the market through rateApp,
                // then also falls into the else branch below and shows the thank-you dialog. The
                // test is strictly above 4, so 4.5 would count too if the bar allows half stars.
                if (rate > 4) {
                    pwDialog?.cancel()
                    rateApp()
                }
                // Zero stars leaves the rating dialog open and stacks a message on top asking for
                // at least one star, and closing that message returns the user to the rating.
                if (rate <= 0) {

                    val messageBuilder = AlertDialog.Builder(context)

                    val messageParent: ViewGroup? = activity?.findViewById(android.R.id.content)
                    val messageView: View = LayoutInflater.from(context)
                        .inflate(R.layout.custom_dialogue_view, messageParent, false)

                    messageBuilder.setView(messageView)
                    val messageDialog = messageBuilder.create()
                    messageDialog?.show()
                    messageView.findViewById<ImageView>(R.id.imageView12)
                        .setImageResource(R.drawable.help_s)
                    val applyTv = messageView.findViewById<TextView>(R.id.applyTv)
                    val middleView = messageView.findViewById<TextView>(R.id.middleView)
                    val header = messageView.findViewById<TextView>(R.id.header)
                    val applyTvCancel = messageView.findViewById<TextView>(R.id.applyTvCancel)
                    // INVISIBLE rather than GONE hides the cancel button but keeps its space in
                    // the layout, so the single OK button stays in place.
                    applyTvCancel.visibility = View.INVISIBLE
                    middleView.setText("Please select at least one star.")
                    header.setText("Rate")
                    applyTv.setOnClickListener {
                        messageDialog?.cancel()
                    }

                } else {
                    // Every rating above 0 lands here, where the rating dialog closes and a
                    // thank-you message appears. For 1 to 4 stars this is the whole outcome and no
                    // store page opens.
                    pwDialog?.cancel()
                    val messageBuilder = AlertDialog.Builder(context)

                    val messageParent: ViewGroup? = activity?.findViewById(android.R.id.content)
                    val messageView: View = LayoutInflater.from(context)
                        .inflate(R.layout.custom_dialogue_view, messageParent, false)

                    messageBuilder.setView(messageView)
                    val messageDialog = messageBuilder.create()
                    messageDialog?.show()
                    messageView.findViewById<ImageView>(R.id.imageView12)
                        .setImageResource(R.drawable.help_s)
                    val applyTv = messageView.findViewById<TextView>(R.id.applyTv)
                    val middleView = messageView.findViewById<TextView>(R.id.middleView)
                    val header = messageView.findViewById<TextView>(R.id.header)
                    val applyTvCancel = messageView.findViewById<TextView>(R.id.applyTvCancel)
                    applyTvCancel.visibility = View.INVISIBLE
                    middleView.setText("Thank you for rating the app.")
                    header.setText("Thank you")
                    applyTv.setOnClickListener {
                        messageDialog?.cancel()
                    }
                }

            }
        }
    }

    fun rateApp() {
        try {
            val uri: Uri = Uri.parse("market://details?id=" + requireActivity().packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    requireActivity(),
                    " unable to find market app",
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: ActivityNotFoundException) {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

}
