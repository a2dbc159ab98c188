/*
 * Starts the push animation once the new screen is laid out. It sets up the views of both screens,
 * hides the new screen's rows and animates a 0 to 100 progress. ProgressUpdateListener feeds that
 * progress to the navigator, and TransitionEndListener finishes the push.
 */
package app.navigation;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

// Runs the push transition once the layout has been measured
class TransitionRunnable
        implements Runnable
{
    final LayoutChangeListener listener;

    @Override
    public void run()
    {
        // Make the anchor view visible again
        this.listener.anchorView.setAlpha(1.0f);

        // toAnimViews comes from the screen below the top, while LayoutChangeListener already read
        // fromAnimViews from the top screen.
        this.listener.navigator.toAnimViews = this.fromScreen.getAnimViews();
        this.listener.navigator.updateTransitionDuration();

        this.listener.navigator.layoutExitViews(true);
        this.listener.navigator.layoutEnterViews(true);

        this.listener.navigator.prepareTransitionViews(this.fromScreen, this.listener.toScreen);

        this.listener.toScreen.getPageView().prepareView();

        this.fromScreen.getPageView().prepareView();
        this.fromScreen.getPageView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Rows stay hidden for the whole animation; TransitionEndListener makes them visible
        // again.
        if (this.listener.toScreen.rowLayouts != null) {
            this.listener.toScreen.rowLayouts.setVisibility(View.INVISIBLE);
        }


        // Create the animator
        ValueAnimator va = ValueAnimator.ofFloat(0, 100);
        va.setInterpolator(new LinearInterpolator());
        // Progress is linear, with the duration computed by updateTransitionDuration above.
        va.setDuration(this.listener.navigator.transitionDuration);
        va.addUpdateListener(new ProgressUpdateListener(this));

        this.listener.toScreen.onScreenShown();

        this.listener.toScreen.prefillFields();

        // Start animating
        va.start();
        va.addListener(new TransitionEndListener(this));
    }

    TransitionRunnable(LayoutChangeListener listener, FormController fromScreen)
    {
        this.listener = listener;
        this.fromScreen = fromScreen;

    }

    final FormController fromScreen;
}
