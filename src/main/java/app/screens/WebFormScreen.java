package app.screens;

import android.view.View;

import app.navigation.FormController;

/**
 * A form shown next to a web page (ScreenNavigator.showWebViewModalFor): its fields take input
 * once the page has loaded.
 */
public class WebFormScreen extends FormController {

    public void markLoaded(boolean loaded) {
        for (View view : fieldViews.values()) {
            view.setEnabled(loaded);
        }
    }
}
