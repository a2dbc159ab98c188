package app.screens;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import app.navigation.FormController;
import app.navigation.ScreenNavigator;
import app.ui.SideMenu;

/** The screen shown in the side menu (see app.ui.SideMenu), whose fields are the menu buttons. */
public class MenuScreen extends FormController {

    /**
     * Lays the menu screen's rows into the side menu (its header, then the rows under menu_buttons)
     * and has the menu tell this screen of its selections; the rows open their screens in navigator.
     */
    public void showIn(ScreenNavigator navigator, SideMenu menu, Screen screen) {
        navigator.getActivity().getLayoutInflater().inflate(R.layout.side_menu, menu.messageContainer, true);
        attachTo(navigator, menu.messageContainer);
        contentLayout = menu.messageContainer.findViewById(R.id.menu_buttons);
        loadScreen(screen);
        menu.setListener(this);
    }

    /** A row's action runs once the menu has closed. */
    @Override
    public void onAction(Action action, FormField field) {
        mainActivity.drawer.closeMenu(() -> super.onAction(action, field));
    }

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
