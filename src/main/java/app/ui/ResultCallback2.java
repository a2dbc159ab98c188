/*
 * Reports an outcome as two flags, shouldRetry and showError.
 */
package app.ui;

@FunctionalInterface
public interface ResultCallback2 {
	void onResult(boolean shouldRetry, boolean showError);
}
