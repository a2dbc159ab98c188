package app.screens;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import app.navigation.FormController;

/** The screen shown in the side menu (see app.ui.SideMenu), whose fields are the menu buttons. */
public class MenuScreen extends FormController {

    /** Selects a menu button, as a tap on it does. */
    public void selectMenuItem(View item) {
        item.performClick();
    }

    /** Moves screen-reader focus onto the first menu button once the menu is open. */
    public void requestMenuFocus() {
        ViewGroup content = contentLayout;
        if (content != null && content.getChildCount() > 0) {
            content.getChildAt(0).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }
}
