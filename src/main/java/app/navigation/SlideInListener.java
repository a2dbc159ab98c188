package app.navigation;

import android.animation.ValueAnimator;
import android.view.View;

import com.gardafen.members.sdk.SdkCore;

import app.ui.ActionListener;

// Slides the modal in once it has been laid out
class SlideInListener implements View.OnLayoutChangeListener
{
    final FormController screen;

    final ActionListener actionListener;

    final ScreenNavigator navigator;

    SlideInListener(ScreenNavigator navigator, FormController screen, ActionListener listener)
    {
        this.navigator = navigator;
        this.screen = screen;
        this.actionListener = listener;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Animate the modal up from below its own height
        ValueAnimator va = ValueAnimator.ofFloat((float) navigator.modalContainer.getHeight(), 0.0F);
        // The modal starts one full height below its resting place and slides up over 250 ms.
        va.setDuration(250L);
        va.addUpdateListener(new SlideUpdateListener(this));

        // Analytics stays off through the prefill and the slide until SlideEndListener turns it
        // back on.
        SdkCore.isAnalyticsEnabled = false;

        // Prefill the field values from memory
        screen.prefillFields();

        // Begin animation
        va.start();
        // The listener is removed after the first layout change, so the slide runs only once.
        va.addListener(new SlideEndListener(this));

        // Remove the layout listener
        this.navigator.modalContainer.removeOnLayoutChangeListener(this);
    }
}
