/*
 * Drives a spinner-wheel mini-game on ImageViews. initSpinner starts an endless pulse on the inner
 * image. spinnerTap spins the outer wheel and returns the final angle at once, and the View
 * callback fires only after the last animation ends. getPointsByAngle maps an angle to points, and
 * cleanUp drops the stored image references.
 */
package com.velsarix.musicplayer.allformat.videoplayer.utils

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import kotlin.random.Random

class GameUtils(private var view: View?) {
    var btnSpinner: ImageView? = null
    var btnSpinnerInner: ImageView? = null
    fun cleanUp() {
        btnSpinner = null
        btnSpinnerInner = null
    }

    fun initSpinner(spinnerInner: ImageView) {
        btnSpinnerInner = spinnerInner
        // Scales from the current size to 1.2 over one second and back, forever, because REVERSE
        // mode flips direction on each repeat.
        val anim: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
            spinnerInner,
            PropertyValuesHolder.ofFloat("scaleX", 1.2f),
            PropertyValuesHolder.ofFloat("scaleY", 1.2f)
        )
        anim.setDuration(1000);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.start();
    }

    fun spinnerTap(spinner: ImageView, random: Random): Int {
        btnSpinner = spinner
        val minRepeat = 10
        val maxRepeat = 20
        // nextInt(11) yields 0..10, so repeat is 10..20; in the same way lastDegree below falls in
        // 10..350.
        val repeat = random.nextInt(maxRepeat + 1 - minRepeat) + minRepeat
        val minDegree = 10
        val maxDegree = 350
        val lastDegree = random.nextInt(maxDegree + 1 - minDegree) + minDegree
        val rotate = RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        // Each 100 ms cycle sweeps 0 to 360 degrees and REVERSE makes the next one sweep back, so
        // 10 to 20 quick swings run before the final turn.
        rotate.setDuration(100)
        rotate.setRepeatCount(repeat)
        rotate.setInterpolator(DecelerateInterpolator())
        rotate.setRepeatMode(Animation.REVERSE)
        rotate.setFillAfter(true)
        rotate.setFillEnabled(true)
        rotate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            // The final turn starts at 0 and settles at lastDegree over two seconds; fill-after
            // keeps the wheel at that angle once it stops.
            override fun onAnimationEnd(animation: Animation) {
                val anim = RotateAnimation(
                    0f,
                    lastDegree.toFloat(),
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
                )
                anim.setDuration(2000)
                anim.setInterpolator(DecelerateInterpolator())
                anim.setRepeatMode(Animation.REVERSE)
                anim.setFillAfter(true)
                anim.setFillEnabled(true)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        anim.setAnimationListener(null)
                        view?.onSpinnerStopped()
                    }
                })
                // Relies on cleanUp not having run since spinnerTap stored the spinner, because
                // btnSpinner is read again here.
                btnSpinner!!.startAnimation(anim)
                rotate.setAnimationListener(null)
            }
        })
        btnSpinner!!.startAnimation(rotate)
        // Returned before any animation has run, so the caller knows the result while the wheel is
        // still turning.
        return lastDegree
    }

    fun getPointsByAngle(angle: Int): Int {
        // Angles 0..180 score 30, 181..225 score 0, 226..360 score 30, and anything else scores 0;
        // for example, 200 gives 0 and 300 gives 30.
        return if (angle in 0..45 || angle in 46..90 || angle in 91..135 || angle in 136..180) {
            30
        } else if (angle in 181..225) {
            0
        } else if (angle in 226..270 || angle in 271..315 || angle in 316..360) {
            30
        } else {
            0
        }
    }

    interface View {
        fun onSpinnerStopped()
    }
}
