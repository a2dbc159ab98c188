/*
 * Finishes a push transition when its animator ends, shows the new screen's rows again and then
 * notifies the caller.
 */
package app.navigation;

import android.animation.Animator;

class TransitionEndListener implements Animator.AnimatorListener
{
    final TransitionRunnable runnable;

    @Override
    public void onAnimationCancel(Animator animator)
    {

    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        // finishPush runs before the rows are shown and before the action listener's onFinish, so
        // onFinish fires only after the push has been completed.
        this.runnable.listener.navigator.finishPush(this.runnable.fromScreen, this.runnable.listener.completion, true, this.runnable.listener.focusMap);
        // The new screen's rows, hidden while it slid in, show again.
        if (this.runnable.listener.toScreen.rowLayouts != null) {
            this.runnable.listener.toScreen.rowLayouts.setVisibility(android.view.View.VISIBLE);
        }
        if (this.runnable.listener.actionListener != null)
        {
            this.runnable.listener.actionListener.onFinish();
        }

    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {

    }

    @Override
    public void onAnimationStart(Animator animator)
    {

    }

    TransitionEndListener(TransitionRunnable runnable)
    {
        this.runnable = runnable;
    }
}
