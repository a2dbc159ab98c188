/*
 * Gives the toggle switch's styleable attribute set and two of its entries short names.
 */
package app.resources;

import com.gardafen.members.sdk.R;

/**
 * Styleable attribute sets of the app's views.
 */
public final class Styleable {
    public static final int[] toggleSwitch = R.styleable.ToggleSwitch;
    /**
     * Both ints are positions in the toggleSwitch array, used to read those attributes from a
     * TypedArray.
     */
    public static final int toggleSwitchChecked = R.styleable.ToggleSwitch_android_checked;
    public static final int toggleSwitchEnabled = R.styleable.ToggleSwitch_android_enabled;
}
