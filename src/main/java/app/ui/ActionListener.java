/*
 * Callback pair for the start and the end of an action.
 */
package app.ui;

public interface ActionListener {
	void onStart();

	void onFinish();
}
