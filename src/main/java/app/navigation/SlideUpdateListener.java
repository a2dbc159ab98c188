package app.navigation;

import android.animation.ValueAnimator;

// Updates the modal slide on each animation frame
class SlideUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    final SlideInListener listener;

    SlideUpdateListener(SlideInListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator)
    {
        // The slide goes from the modal's height to 0. With a height of 800 the translation is 400
        // when the fraction is 0.5, and the scrim alpha is then 0.5.
        this.listener.navigator.modalContainer.setTranslationY(((Float) valueAnimator.getAnimatedValue()).floatValue());
        // Fade the scrim in along with the slide
        this.listener.navigator.scrim.setAlpha(valueAnimator.getAnimatedFraction());
    }
}
