package app.resources;

import com.gardafen.members.sdk.R;

/**
 * Drawable state attributes: the framework's pressed and focused states, and the app's own.
 */
public final class StateAttrs {
    public static final int PRESSED = android.R.attr.state_pressed;
    public static final int state_disabled = R.attr.state_disabled;
    public static final int state_focused = android.R.attr.state_focused;
    public static final int state_has_error = R.attr.state_has_error;
    public static final int state_has_lock = R.attr.state_has_lock;
    public static final int state_has_warning = R.attr.state_has_warning;
}
