package app.ui;

import java.util.HashMap;

import app.navigation.FormController;

/**
 * Callback that receives a form controller together with an untyped map of values.
 */
public interface ResultCallback {
    void onResult(FormController formController, HashMap values);
}
