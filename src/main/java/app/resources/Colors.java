package app.resources;

import com.gardafen.members.sdk.R;

/**
 * Colour resources of the message room.
 */
public final class Colors {
    public static final int disabled = R.color.disabled;
    public static final int text_primary = R.color.text_primary;
}
