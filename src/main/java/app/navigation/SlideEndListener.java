/*
 * Completes a modal presentation when its slide-in animation ends. It drops the temporary hardware
 * layer, tells the screen it was presented, notifies the caller and turns analytics back on.
 */
package app.navigation;

import android.animation.Animator;
import android.view.View;

import com.gardafen.members.sdk.SdkCore;

import analytics.MapFactory;
import analytics.ScreenEvent;
import analytics.UpdateSource;

// Finishes presenting the modal once the slide-in ends
class SlideEndListener implements Animator.AnimatorListener
{

    @Override
    public void onAnimationStart(Animator animator)
    {

    }

    final SlideInListener listener;

    SlideEndListener(SlideInListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onAnimationCancel(Animator animator)
    {
    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        // Skipped for the "VideoConsultRoom" screen and for a screen with no definition or name.
        // Any other screen has its field views made unfocusable.
        if (this.listener.screen.screen != null && this.listener.screen.screen.name != null && !this.listener.screen.screen.name.equals("VideoConsultRoom"))
        {
            //Remove focus.
            this.listener.navigator.setViewsFocusable(this.listener.navigator.screenStack.peek().fieldViews, false);
        }
        // Remove hardware acceleration
        this.listener.navigator.modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
        // Notify the screen that the modal is presented
        this.listener.screen.onScreenEntered(
                ScreenEvent.MODAL_PRESENTED,
                MapFactory.singletonMap(UpdateSource.FROM_CONTROLLER, this.listener.navigator.screenStack.peek()));

        // Notify the listener that the animation has finished
        if (this.listener.actionListener != null)
        {
            this.listener.actionListener.onFinish();
        }

        // Re-enables analytics, which SlideInListener switched off before prefilling the modal.
        SdkCore.isAnalyticsEnabled = true;

        if (SdkCore.isScreenReaderEnabled())
        {
            this.listener.navigator.setScrimClickable(true);
        }
        // On a first launch, the navigator's header bar is hidden once the modal is up.
        if (SdkCore.isFirstLaunch) {
            listener.navigator.getHeaderBar().setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {
    }
}
