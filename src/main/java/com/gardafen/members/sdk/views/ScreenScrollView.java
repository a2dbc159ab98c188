package com.gardafen.members.sdk.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The scrolling page of a screen (see FormController.getPageView). While the side menu's drag
 * gesture owns the touches, the page does not scroll.
 */
public class ScreenScrollView extends ScrollView {
    /** Set when the side menu takes over the gesture; the side menu clears it when it hides. */
    public boolean menuGestureActive;

    public ScreenScrollView(Context context) {
        super(context);
    }

    public ScreenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Ends the touch gesture the page is handling, so it stops dragging. */
    private void endGesture() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /** The side menu's drag takes the gesture over from the page. */
    public void cancelScroll() {
        menuGestureActive = true;
        endGesture();
    }

    /** Called before the page slides in or out. */
    public void prepareView() {
        endGesture();
    }

    public void enableFocus() {
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    /** Called once a transition has ended. */
    public void reset() {
        menuGestureActive = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !menuGestureActive && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !menuGestureActive && super.onTouchEvent(event);
    }
}
