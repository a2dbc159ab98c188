package app.api;

import java.util.HashMap;

/** The form values a flow carries from screen to screen, by field name. */
public final class ScreenState {
	public final HashMap<String, Object> values = new HashMap<>();

	/** Adds the other state's values, replacing values of the same name. A null state adds none. */
	public void mergeFrom(ScreenState other) {
		if (other != null) {
			values.putAll(other.values);
		}
	}
}
