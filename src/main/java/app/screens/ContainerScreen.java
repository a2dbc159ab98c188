package app.screens;

import android.view.View;

import app.navigation.FormController;
import app.navigation.ScreenNavigator;

/**
 * A screen drawn without the nav bar's space, whose whole view moves as one piece: ScreenNavigator
 * hands the transition tag of its content to the container, and refreshes the screen in place.
 */
public class ContainerScreen extends FormController {

    /** The view that holds the screen's content: the screen's own view. */
    public View container;

    @Override
    public void attachTo(ScreenNavigator navigator, View view) {
        super.attachTo(navigator, view);
        container = view;
    }

    /** The screen's definition was replaced by a refreshed one: its views are built again. */
    public void onScreenUpdated() {
        reload();
    }
}
