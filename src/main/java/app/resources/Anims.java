/*
 * Gives each of three animation resource ids from the SDK's R class a short name.
 */
package app.resources;

import com.gardafen.members.sdk.R;

/**
 * Animation resources.
 */
public final class Anims {
    public static final int close_enter = R.anim.close_enter;
    public static final int close_exit = R.anim.close_exit;
    public static final int none = R.anim.none;
}
