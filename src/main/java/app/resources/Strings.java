/*
 * Gives three description strings from the SDK short names; each field holds an R.string id and
 * keeps its resource's name.
 */
package app.resources;

import com.gardafen.members.sdk.R;

/**
 * String resources.
 */
public final class Strings {
    public static final int nav_bar_description = R.string.nav_bar_description;
    public static final int page_description = R.string.page_description;
    public static final int screen_description = R.string.screen_description;
}
