package app.api;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.ui.ActionListener;

/**
 * A request to the app server on its way from screen to screen: the params to send, the listener
 * to tell when the screen it opens starts and finishes, and the flow state to restore there.
 */
public final class ApiRequest {
	public WeakReference<ActionListener> listenerRef = new WeakReference<>(null);
	public HashMap<String, Object> params = new HashMap<>();
	public ScreenState state;

	/** A copy with its own params map; the listener and state are shared. */
	public ApiRequest copy() {
		ApiRequest copy = new ApiRequest();
		copy.params.putAll(params);
		copy.listenerRef = listenerRef;
		copy.state = state;
		return copy;
	}

	/**
	 * Adds what the screen vc sends with a request: the values of its fields as params, and its
	 * flow values as the state to restore on the screen the request opens.
	 */
	public void addViewController(app.navigation.FormController vc) {
		params.putAll(vc.collectFieldValues());
		state = vc.copyState();
	}
}
