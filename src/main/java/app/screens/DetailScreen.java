package app.screens;

/** A list screen that shows the details of one item; a stack refresh leaves it as it is. */
public class DetailScreen extends ListScreen {
}
