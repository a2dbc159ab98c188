/*
 * Drives a slide-in side menu: onDrag moves it with the finger, openMenu and closeMenu animate it
 * to rest, and resetState puts every view and flag back in the closed state. One value,
 * menuOffset, is the horizontal translation of the menu container. The background moves the
 * opposite way, and applyOffset turns the offset into overlay and message alpha. The dragging,
 * animating and menuOpened flags decide where an animation starts and which calls are ignored.
 * Menu buttons are looked up inside the message container, both to navigate through the listener
 * and to mark the current screen.
 */
package app.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.navigation.FormController;
import app.screens.MenuScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.ContentRelativeLayout;
import com.gardafen.members.sdk.views.MenuBackgroundView;
import com.gardafen.members.sdk.views.MenuButtonView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.resources.Dimens;
import app.resources.Ids;

public final class SideMenu {
    /**
     * Receives item selection, focus requests and the close notice. navigateToScreen and
     * notifyMenuClosed do nothing while it is null, but openMenu's screen reader branch calls it
     * directly.
     */
    private MenuScreen listener;
    
    /**
     * Factor 2 curve for the message container alpha, so the messages fade in later than the
     * linearly faded overlay.
     */
    private Interpolator accelerator = new AccelerateInterpolator(2);
    /**
     * Translation X of the menu container in pixels. It is minus menu_width when fully hidden and
     * minus menu_open_offset when resting open. While dragged past the open point, it is less than
     * 30 dp to the right of that.
     */
    private float menuOffset;
    public ViewGroup menuContainer;
    public ViewGroup messageContainer;
    public ScreenScrollView scrollView;
    private MainActivity activity;

    public ContentRelativeLayout contentLayout;
    private MenuBackgroundView background;
    private float density;
    public boolean suppressed;
    /**
     * Set true only when the open animation ends and false in resetState. Without a drag, openMenu
     * needs it false and closeMenu needs it true.
     */
    private boolean menuOpened;
    /**
     * Only one animator at a time; a new open or close cancels a running one before replacing it.
     */
    private ValueAnimator offsetAnimator;
    /**
     * Set by onDrag and setDragging; when true, openMenu and closeMenu start from the current
     * menuOffset instead of a fixed point.
     */
    private boolean dragging;
    /**
     * True from the start of an open or close animation until the end listener clears it; openMenu
     * and closeMenu both return early meanwhile.
     */
    private boolean animating;

    public SideMenu(MainActivity activity, ViewGroup screen) {
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;

        menuContainer = (ViewGroup)screen.findViewById(Ids.menu_container);
        // Starts fully hidden, shifted left by the whole menu width.
        menuContainer.setTranslationX(-activity.getResources().getDimensionPixelSize(Dimens.menu_width));
        background = (MenuBackgroundView)screen.findViewById(Ids.menu_background);

        contentLayout = (ContentRelativeLayout)this.activity.screenController.getContentView().findViewById(Ids.content_layout);
        contentLayout.attachOverlay(background, activity);

        messageContainer = (ViewGroup)screen.findViewById(Ids.message_container);
    }

    /**
     * Checks children in order and returns the first indicator found on a MenuButtonView, skipping
     * buttons without one. The first other ViewGroup met ends the search with whatever its own
     * subtree yields, null included, so later siblings are not examined.
     */
    private FormTextLabelTextView findNewMessageIndicator(ViewGroup container) {
        for (int s = 0; s < container.getChildCount(); s++) {
            View v = container.getChildAt(s);
            if (v instanceof MenuButtonView) {
                MenuButtonView b = (MenuButtonView)v;
                FormTextLabelTextView indicator = b.getNewMessageIndicator();
                if (indicator != null) return indicator;
            }
            else if (v instanceof ViewGroup) return findNewMessageIndicator((ViewGroup)v);
        }

        return null;
    }

    private void applyOffset() {
        // w is how far left of the open rest position the menu sits, as a fraction of the menu
        // width. Example: width 300 px, open offset 40 px, hidden offset -300 gives w = 260/300 ≈
        // 0.87 and overlay alpha ≈ 0.13. Offset -40 gives w = 0 and alpha 1.
        float w = -menuOffset - activity.getResources().getDimensionPixelSize(Dimens.menu_open_offset);
        w = w / activity.getResources().getDimensionPixelSize(Dimens.menu_width);

        // Dragging past the open point makes w negative; clamping at 0 keeps both alphas at most
        // 1.
        if (w < 0.f) w = 0.f;

        messageContainer.setAlpha(accelerator.getInterpolation(1.f - w));
        activity.screenController.getMenuOverlay().setAlpha(1.f - w);
    }

    /**
     * amt is the finger offset in pixels relative to the open rest position: 0 puts the menu
     * exactly open, negative pulls it left, and positive stretches it right with damping.
     */
    public void onDrag(float amt) {
        if (!MainActivity.menuEnabled) return;

        int m = activity.getResources().getDimensionPixelSize(Dimens.menu_open_offset);
        amt = amt - m;
        dragging = true;
        // The menu and overlay become visible and focusable as soon as a drag begins, before any
        // animation.
        menuContainer.setVisibility(View.VISIBLE);
        menuContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        activity.screenController.getMenuOverlay().setVisibility(View.VISIBLE);

        // This branch is taken when the original amt was positive, that is, past the open point.
        if (amt > -m) {
            // Rubber band: the overshoot is damped in dp, so the menu moves less than 30 dp past
            // open. For example, a 30 dp overshoot moves it about 14.6 dp.
            float v = dampen((amt + m) / density) * density;
            menuOffset = -m + v;
            menuContainer.setTranslationX(menuOffset);
            background.setTranslationX(m - v);
        }
        else if (-amt >= activity.getResources().getDimensionPixelSize(Dimens.menu_width)) {
            menuOffset = -activity.getResources().getDimensionPixelSize(Dimens.menu_width);
            menuContainer.setTranslationX(menuOffset);
            background.setTranslationX(-menuOffset);
        }
        else {
            menuOffset = amt;
            menuContainer.setTranslationX(menuOffset);
            background.setTranslationX(-menuOffset);
        }

        applyOffset();
    }

    public float getMenuOffset() {
        return menuOffset;
    }

    /*
    Returns the new message indicator, or null if the menu has none.
    */
    public FormTextLabelTextView getNewMessageIndicator() {
        // Only a container whose first child is the menu header is searched; otherwise null comes
        // back at once.
        if (messageContainer.getChildCount() == 0 || messageContainer.getChildAt(0).getId() != Ids.menu_header) return null;
        return findNewMessageIndicator(messageContainer);
    }

    /**
     * Through the listener, selects the first button whose field action is of type "screen" with
     * exactly this value. Nothing happens without a listener or a match.
     */
    public void navigateToScreen(String screen) {
        if (listener == null) {
            return;
        }

        ViewGroup group = (ViewGroup)messageContainer.findViewById(Ids.menu_buttons);
        for (int s = 0; s < group.getChildCount(); s++) {
            View v = group.getChildAt(s);
            if (v instanceof MenuButtonView) {
                MenuButtonView b = (MenuButtonView) v;
                FormField field = b.getField();
                if (field != null) {
                    if (field.action != null && field.action.type.equals("screen") && field.action.value.equals(screen)) {
                        listener.selectMenuItem(v);
                        break;
                    }
                }
            }
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isMenuOpened() {
        return menuOpened;
    }

    public void notifyMenuClosed() {
        // The listener is read once into a local, typed as FormController, before the null check.
        FormController c = listener;

        if (c == null) return;

        c.onMenuClosed();
    }

    public void setListener(MenuScreen listener) {
        this.listener = listener;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * Saturating curve: 0 gives 0, 30 gives about 14.6, and larger inputs approach 30 without
     * reaching it.
     */
    private float dampen(float f) {
        return (float) (30.f * (1.0 - (1.0 / ((f * 0.95) / 30.0 + 1.0))));
    }

    /**
     * Closes without animation: clears the flags, re-enables analytics, and makes the main content
     * accessible and focusable again. It also hides the menu off-screen and unfocusable, makes the
     * overlay transparent and gone, tells the screen controller, and clears the scroll view's menu
     * gesture flag. closeMenu calls it when its slide ends.
     */
    public void resetState() {
        animating = false;
        dragging = false;
        SdkCore.isAnalyticsEnabled = true;
        activity.mainContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        activity.mainContent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        menuOpened = false;
        int m = activity.getResources().getDimensionPixelSize(Dimens.menu_width);
        menuContainer.setTranslationX(-m);
        background.setTranslationX(m);
        activity.screenController.getMenuOverlay().setAlpha(0);
        menuContainer.setVisibility(View.INVISIBLE);
        menuContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        activity.screenController.getMenuOverlay().setVisibility(View.GONE);

        activity.screenController.onSideMenuHidden();

        if (scrollView != null) {
            scrollView.menuGestureActive = false;
        }
    }

    /**
     * Returns false without effect while animating, locked or disabled, or when already open with
     * no drag under way. Otherwise it starts a 250 ms decelerating slide to the open rest position
     * and returns true.
     */
    public boolean openMenu() {
        if (animating || activity.screenController.menuLocked || !MainActivity.menuEnabled) return false;

        int m = activity.getResources().getDimensionPixelSize(Dimens.menu_start_offset);
        float start;

        // A drag hands over by starting at the current offset; otherwise the slide starts at minus
        // menu_start_offset.
        if (dragging) {
            start = menuOffset;
        }
        else {
            if (menuOpened) return false;
            start = -m;
        }
        dragging = false;

        menuContainer.setTranslationX(-m);
        menuContainer.setVisibility(View.VISIBLE);
        menuContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        activity.screenController.getMenuOverlay().setVisibility(View.VISIBLE);

        // Stops any scroll of the active page before the menu slides over it.
        activity.screenController.getActiveScreen().getPageView().cancelScroll();

        // Cancelling before replacing keeps two animators from writing menuOffset at the same
        // time.
        if (offsetAnimator != null && offsetAnimator.isRunning()) {
            offsetAnimator.cancel();
            offsetAnimator = null;
        }
        offsetAnimator = ValueAnimator.ofFloat(start, -activity.getResources().getDimensionPixelSize(Dimens.menu_open_offset));
        offsetAnimator.setInterpolator(new DecelerateInterpolator());
        offsetAnimator.setDuration(250);
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                menuOffset = (float)animation.getAnimatedValue();
                applyOffset();
                menuContainer.setTranslationX(menuOffset);
                background.setTranslationX(-menuOffset);
            }
        });
        offsetAnimator.start();

        animating = true;

        // Analytics stay off during the slide; the end listener turns them back on.
        SdkCore.isAnalyticsEnabled = false;
        offsetAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                SdkCore.isAnalyticsEnabled = true;
                menuOpened = true;
                // Hides the main content from accessibility and blocks its focus, so screen
                // readers and key focus stay inside the open menu.
                activity.mainContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                activity.mainContent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                activity.screenController.onSideMenuShown();

                // Skipped on first launch. With a screen reader on, the menu is announced and
                // focus is requested now and once more 700 ms later.
                if (!SdkCore.isFirstLaunch && SdkCore.isScreenReaderEnabled()) {
                    menuContainer.announceForAccessibility("Menu Open");
                    listener.requestMenuFocus();
                    activity.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.requestMenuFocus();
                        }
                    }, 700);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Opening also dismisses a visible loading view.
        if (activity.loadingView.getVisibility() == View.VISIBLE) {
            activity.loadingView.hide();
        }

        return true;
    }

    /**
     * Slides the menu to fully hidden over 250 ms, then runs resetState and the callback. When it
     * returns early (already animating, or not open and not being dragged), the callback is never
     * run.
     */
    public void closeMenu(final MainActivity.Callback callback) {
        int m = activity.getResources().getDimensionPixelSize(Dimens.menu_width);
        if (animating) {
            return;
        }

        float start;

        // From a drag the slide starts at the current offset; otherwise it starts at the open rest
        // position.
        if (dragging) {
            start = menuOffset;
        }
        else {
            if (!menuOpened) return;
            start = -activity.getResources().getDimensionPixelSize(Dimens.menu_open_offset);
        }
        dragging = false;

        if (offsetAnimator != null && offsetAnimator.isRunning()) {
            offsetAnimator.cancel();
            offsetAnimator = null;
        }
        offsetAnimator = ValueAnimator.ofFloat(start, -m);
        offsetAnimator.setDuration(250);
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                menuOffset = (float)animation.getAnimatedValue();
                applyOffset();
                menuContainer.setTranslationX(menuOffset);
                background.setTranslationX(-menuOffset);
            }
        });
        offsetAnimator.start();
        animating = true;

        SdkCore.isAnalyticsEnabled = false;
        offsetAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // resetState runs first, so the callback sees the menu fully closed.
                resetState();

                if (callback != null) callback.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /** A locked menu does not open (see openMenu), and counts as a transition in ScreenNavigator. */
    public boolean isLocked() {
        return activity.screenController.menuLocked;
    }

    /**
     * Marks the menu button whose screen action shows this screen as the selected one, and
     * clears the mark on the others.
     */
    public void setScreenName(String screen) {
        ViewGroup group = (ViewGroup)messageContainer.findViewById(Ids.menu_buttons);
        if (group == null) return;

        for (int s = 0; s < group.getChildCount(); s++) {
            View v = group.getChildAt(s);
            if (v instanceof MenuButtonView) {
                FormField field = ((MenuButtonView) v).getField();
                ((MenuButtonView) v).setActive(field != null && field.action != null && field.action.type.equals("screen") && field.action.value.equals(screen));
            }
        }
    }
}
