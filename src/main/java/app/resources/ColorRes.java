/*
 * Gives the SDK's colour resources short names; each field holds an R.color id, which still has to
 * be resolved, for example with ContextCompat.getColor, before it can be drawn. The field names
 * mix camel case, upper case and underscores, and mostly follow the resource name they point at.
 */
package app.resources;

import com.gardafen.members.sdk.R;

/**
 * Colour resources.
 */
public final class ColorRes {
    public static final int accessoryTint = R.color.accessory_tint;
    /**
     * Upper case here does not mark a separate kind of value; ACTIVE_DOT is an R.color id like its
     * neighbours.
     */
    public static final int ACTIVE_DOT = R.color.active_dot;
    public static final int avatarDefault = R.color.avatar_default;
    public static final int carrotColor = R.color.carrot_color;
    public static final int cvsRed = R.color.cvs_red;
    public static final int darkGray = R.color.dark_gray;
    /**
     * DEFAULT_DIVIDER, DIVIDER_COLOR and divider are three separate colour resources, so setting
     * one leaves the other two unchanged.
     */
    public static final int DEFAULT_DIVIDER = R.color.default_divider;
    public static final int defaultTextColor = R.color.default_text_color;
    public static final int disabledOverlay = R.color.disabled_overlay;
    /**
     * DIVIDER and the next field both hold R.color.divider, so code that uses either name gets the
     * same colour, and changing that resource changes both.
     */
    public static final int DIVIDER = R.color.divider;
    public static final int divider = R.color.divider;
    public static final int DIVIDER_COLOR = R.color.divider_color;
    public static final int error = R.color.error;
    public static final int errorText = R.color.error_text;
    public static final int FIELD_BACKGROUND = R.color.field_background;
    public static final int fieldTitleLabelTextColor = R.color.field_title_label_text_color;
    public static final int fileIconBackground = R.color.file_icon_background;
    public static final int focus_highlight = R.color.focus_highlight;
    public static final int gray = R.color.gray;
    public static final int greenAccessible = R.color.green_accessible;
    public static final int highlight = R.color.highlight;
    public static final int inputHint = R.color.input_hint;
    public static final int lighterGray = R.color.lighter_gray;
    public static final int lightGray = R.color.light_gray;
    public static final int messageCellGray = R.color.message_cell_gray;
    public static final int neutral = R.color.neutral;
    public static final int noOptionColor = R.color.no_option_color;
    public static final int notAcceptingPatients = R.color.not_accepting_patients;
    public static final int option_text = R.color.option_text;
    public static final int primary = R.color.primary;
    public static final int secondary = R.color.secondary;
    /**
     * The field keeps its resource's name exactly, so a renamed resource must be renamed here too.
     */
    public static final int td_wdith_divider = R.color.td_wdith_divider;
    public static final int vpcpTint = R.color.vpcp_tint;
    public static final int yesOptionColor = R.color.yes_option_color;
}
