package app.screens;

/**
 * A screen of rows built from its data. When the stack is refreshed, ScreenNavigator builds it
 * again only while it is the screen on top; other lists (RowAdapter's) are reloaded in place.
 */
public class ListScreen extends RowAdapter {
}
