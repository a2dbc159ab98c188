/*
 * A ValueAnimator that runs for 200 ms and turns SdkState.isAnalyticsEnabled off while it runs,
 * turning it back on when the animation ends. attach() puts off setup: it registers a one-shot
 * layout listener on a view. On the view's next layout, that listener applies the caller's
 * configuration and then calls startAnimation(). addUpdateAction() passes each frame's animated
 * value and fraction to a plain lambda.
 */
package app.dialog

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import com.gardafen.members.sdk.SdkCore as SdkState

class FloatAnimator : ValueAnimator() {

    init {
        duration = 200
    }

    /**
     * Analytics is switched off before start(), so no frame runs with it on; each call adds
     * another end listener.
     */
    fun startAnimation() {
        SdkState.isAnalyticsEnabled = false
        addListener(AnimationEndListener())
        start()
    }

    class AnimationEndListener : Animator.AnimatorListener {

        override fun onAnimationStart(animator: Animator) {
            // NOP
        }

        /**
         * ValueAnimator also calls onAnimationEnd after onAnimationCancel, so a cancelled run
         * re-enables analytics here too.
         */
        override fun onAnimationEnd(animator: Animator) {
            SdkState.isAnalyticsEnabled = true
        }

        override fun onAnimationCancel(animator: Animator) {
            // NOP
        }

        override fun onAnimationRepeat(animator: Animator) {
            // NOP
        }
    }

    fun addUpdateAction(action: (Float, Float) -> Unit) {
        // The cast requires float values to be set, for example with setFloatValues; with other
        // value types this throws ClassCastException.
        addUpdateListener { action(it.animatedValue as Float, it.animatedFraction) }
    }

    companion object {
        /**
         * Waits for the next layout of [view], then applies [config] to the animator and starts it.
         * The animator is returned right away.
         */
        fun attach(view: View, config: FloatAnimator.() -> Unit): FloatAnimator {
            val animator = FloatAnimator()
            view.addOnLayoutChangeListener(LayoutOnceListener(view, animator, config))
            return animator
        }

        class LayoutOnceListener internal constructor(
            private val view: View,
            private val animator: FloatAnimator,
            private val config: (FloatAnimator) -> Unit,
        ) : View.OnLayoutChangeListener {

            /**
             * The listener removes itself first, so later layouts neither reconfigure nor restart
             * the animator; if the view never lays out again, the animator never starts.
             */
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Stop listening for changes
                view.removeOnLayoutChangeListener(this)

                // Configure the animator
                config(animator)

                // Start the animation
                animator.startAnimation()
            }

        }
    }
}
