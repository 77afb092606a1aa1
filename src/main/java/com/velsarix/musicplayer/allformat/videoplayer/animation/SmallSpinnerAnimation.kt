/*
 * Builds view animations for a small spinner: a 359-degree turn about the view's centre,
 * optionally paired with a short grow-in scale. The end listeners restart their animations after a
 * one-second start offset, and rotation passes alternate between 500 ms and 1000 ms lengths. The
 * count field drives that alternation and is shared, so every listener created by one instance
 * advances the same counter.
 */
package com.velsarix.musicplayer.allformat.videoplayer.animation

import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation

class SmallSpinnerAnimation {
    /**
     * Hold the children of the latest set built by animate, so that set's end listener can restart
     * the rotation child.
     */
    var scale: ScaleAnimation? = null
    var rotate: RotateAnimation? = null
    /**
     * Counts finished rotation passes for the listeners in rotate, animate and scaleRotate, and
     * goes back to 0 when it reaches 2.
     */
    var count = 0
    fun rotate(): RotateAnimation {
        // Turns from 0 to 359 degrees around the view's own centre (0.5, 0.5 relative to self).
        val rotateAnimation = RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        rotateAnimation.duration = 500
        rotateAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            // Worked cycle: count goes from 0 to 1, so the next pass lasts 500 ms after a 1000 ms
            // offset; at the following end count reaches 2 and is reset to 0, and that pass lasts
            // 1000 ms, so the lengths alternate.
            override fun onAnimationEnd(animation: Animation) {
                count++
                rotateAnimation.reset()
                if (count == 2) {
                    count = 0
                    rotateAnimation.start()
                    rotateAnimation.duration = 1000
                    rotateAnimation.startOffset = 1000
                    return
                }
                rotateAnimation.start()
                rotateAnimation.duration = 500
                rotateAnimation.startOffset = 1000
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        return rotateAnimation
    }

    private fun scale(): ScaleAnimation {
        // Grows from 80% to full size around the centre in 200 ms.
        val scaleAnimation = ScaleAnimation(.8f, 1f, .8f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        scaleAnimation.duration = 200
        return scaleAnimation
    }

    fun animate(): AnimationSet {
        scale = scale()
        rotate = rotate()
        // Passing false lets the scale and rotation keep their own interpolators.
        val set = AnimationSet(false)
        set.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            // Runs when the whole set ends and restarts only the rotation held in the rotate
            // field, using the same alternating lengths as the listener in rotate.
            override fun onAnimationEnd(animation: Animation?) {
                count++
                rotate?.reset()
                if (count == 2) {
                    count = 0
                    rotate?.start()
                    rotate?.duration = 1000
                    rotate?.startOffset = 1000
                    return
                }
                rotate?.start()
                rotate?.duration = 500
                rotate?.startOffset = 1000
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        set.addAnimation(scale)
        set.addAnimation(rotate)
        return set
    }

    fun scaleRotate(width: Int, height: Int, context: Context): AnimationSet {
        // Grows from 90% to full size over 2 s; the fill flags keep the transform applied both
        // before the animation starts and after it ends.
        val scaleAnimation = ScaleAnimation(.9f, 1f, .9f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        scaleAnimation.fillAfter = true
        scaleAnimation.fillBefore = true
        scaleAnimation.isFillEnabled = true
        scaleAnimation.duration = 2000
        scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Replays the pulse after a one-second gap on every end, so it never stops by
                // itself.
                scaleAnimation.reset()
                scaleAnimation.startOffset = 1000
                scaleAnimation.start()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        val wheelRotation = RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        // One slow 5 s turn that eases in and out; later passes take the alternating lengths set
        // by its listener.
        wheelRotation.duration = 5000
        wheelRotation.setInterpolator(context, android.R.interpolator.accelerate_decelerate)
        wheelRotation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                count++
                wheelRotation.reset()
                if (count == 2) {
                    count = 0
                    wheelRotation.start()
                    wheelRotation.duration = 1000
                    wheelRotation.startOffset = 1000
                    return
                }
                wheelRotation.start()
                wheelRotation.duration = 500
                wheelRotation.startOffset = 1000
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        // Passing true makes the children share the set's interpolator, and fillAfter keeps the
        // final frame once the set ends.
        val set = AnimationSet(true)
        set.addAnimation(wheelRotation)
        set.addAnimation(scaleAnimation)
        set.fillAfter = true
        return set
    }
}
