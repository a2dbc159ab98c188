/*
 * Gives eight of the SDK's boolean resources short names here; each field holds an R.bool id, not
 * the boolean value, which must still be read through the app's resources.
 */
package app.resources;

import com.gardafen.members.sdk.R;

/**
 * Boolean resources.
 */
public final class BoolResources {
    /**
     * The field and resource names differ in word order and form: demoModeDisabled holds
     * R.bool.disable_demo_mode.
     */
    public static final int demoModeDisabled = R.bool.disable_demo_mode;
    public static final int isInBackground = R.bool.is_in_background;
    public static final int largeLayout = R.bool.large_layout;
    public static final int logoGestureDisabled = R.bool.logo_gesture_disabled;
    public static final int pinCertificates = R.bool.pin_certificates;
    public static final int rootCheckEnabled = R.bool.root_check_enabled;
    public static final int useShortTimeout = R.bool.use_short_timeout;
    public static final int wideLayout = R.bool.wide_layout;
}
