package app.navigation;

import android.view.View;

import java.util.HashMap;

import app.ui.ActionListener;

// Starts the push transition once the new screen has been laid out
class LayoutChangeListener
        implements View.OnLayoutChangeListener
{

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Record the hit rects of the top screen and the one below it
        this.navigator.screenStack.peek().contentLayout.getHitRect(this.navigator.screenStack.peek().hitRect);
        // Needs at least two screens on the stack. The one below the top is the screen being left.
        FormController previousScreen = this.navigator.screenStack.get(this.navigator.screenStack.size() - 2);
        previousScreen.contentLayout.getHitRect(this.navigator.screenStack.get(this.navigator.screenStack.size() - 2).hitRect);

        // While getAnimViews() returns null the listener stays registered and tries again on the
        // next layout change.
        this.navigator.fromAnimViews = this.navigator.screenStack.peek().getAnimViews();
        // Not ready yet; wait for the next layout pass
        if (this.navigator.fromAnimViews == null)
        {
            return;
        }

        // Post the animation runnable instead of calling it directly.
        anchorView.removeOnLayoutChangeListener(this);
        // Removed first so the transition starts only once. The anchor stays hidden until
        // TransitionRunnable sets its alpha back to 1.
        anchorView.setAlpha(0);
        // Posting defers the work until after the current layout pass.
        this.navigator.getRootView().post(new TransitionRunnable(this, previousScreen));
    }

    final Runnable completion;

    final View anchorView;

    final FormController toScreen;

    final ScreenNavigator navigator;

    final HashMap focusMap;

    final ActionListener actionListener;

    LayoutChangeListener(ScreenNavigator navigator, View view, FormController toScreen, Runnable callback, HashMap map, ActionListener listener)
    {
        this.navigator = navigator;
        this.anchorView = view;
        this.toScreen = toScreen;
        this.completion = callback;
        this.focusMap = map;
        this.actionListener = listener;
    }

}
