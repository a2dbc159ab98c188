package app.screens;

import app.navigation.FormController;

/**
 * A screen of rows built from its data. When the stack is refreshed, ScreenNavigator builds it
 * again only while it is the screen on top.
 */
public class ListScreen extends FormController {
}
