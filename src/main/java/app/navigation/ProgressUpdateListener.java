/*
 * Feeds each frame of the push animator to the navigator, which redraws the forward transition and
 * the background of the two screens.
 */
package app.navigation;

import android.animation.ValueAnimator;

// Updates the transition progress on each animation frame
class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    final TransitionRunnable runnable;

    ProgressUpdateListener(TransitionRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator)
    {
        // The animator runs from 0 to 100, so transitionPercent holds a percentage.
        this.runnable.listener.navigator.transitionPercent = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.runnable.listener.navigator.updateForwardTransition();
        this.runnable.listener.navigator.updateBackgroundTransition(this.runnable.fromScreen, this.runnable.listener.toScreen);
    }
}
