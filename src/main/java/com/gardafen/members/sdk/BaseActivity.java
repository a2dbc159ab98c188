package com.gardafen.members.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import app.navigation.ScreenFactory;
import app.screens.VideoVisitScreen;

/**
 * Base of the SDK's activities: the main-thread handler, the keyboard, the slot of the running
 * video visit and the factory that makes a screen controller from a screen's osController.
 * A FragmentActivity, because BiometricPrompt needs one.
 */
public class BaseActivity extends FragmentActivity {

    public final ScreenFactory screenFactory = new ScreenFactory();
    /** The video visit on screen, kept while the navigator moves other screens. */
    public VideoVisitScreen videoScreen;
    /** Set false by text fields when they give up the keyboard. */
    public boolean isKeyboardVisible;
    /** A back press is held (see flushBack). */
    public boolean backPending;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused == null) {
            focused = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        isKeyboardVisible = false;
    }

    /**
     * Drops a back press held while input was locked (see MainActivity.onBackPressed): the
     * navigator calls this as the user starts a new back action, which takes its place.
     */
    public void flushBack() {
        backPending = false;
    }
}
