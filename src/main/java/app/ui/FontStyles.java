/*
 * Builds the app's TextStyle values from the SDK's four font faces and size resources in Dimens.
 * Base styles pair a face with bodyTextSize or largeTextSize. Named styles derive from them
 * through the TextStyle size and weight helpers. fontForKey maps string keys to these styles. Each
 * call resolves the size through SdkCore's context and returns a new TextStyle.
 */
package app.ui;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;

import app.resources.Dimens;

/*
 * Font styles used throughout the app are defined here.
 */
public final class FontStyles {

    /*
     * Fonts
     */
    public static TextStyle regularFont() {
        // Many named styles chain back to this method, so changing its face or size changes them
        // as well.
        return new TextStyle(SdkCore.fontRegular, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.bodyTextSize));
    }

    public static TextStyle lightFont() {
        return new TextStyle(SdkCore.fontLight, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.bodyTextSize));
    }

    public static TextStyle mediumFont() {
        return new TextStyle(SdkCore.fontMedium, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.bodyTextSize));
    }

    public static TextStyle boldFont() {
        return new TextStyle(SdkCore.fontBold, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.bodyTextSize));
    }

    /*
     * Font styles
     */
    public static TextStyle regularBodyFont() {
        return regularFont();
    }

    public static TextStyle messageBodyFont() {
        return regularBodyFont();
    }

    public static TextStyle messageTitleFont() {
        return regularFont();
    }

    public static TextStyle messageSubtitleFont() {
        return regularFont();
    }

    public static TextStyle messageHeaderTitleFont() {
        // Chains of aliases such as messageBodyFont to regularBodyFont to regularFont mean one
        // change to a base style changes every alias built on it.
        return mediumFont().withMediumBodySize(SdkCore.getContext());
    }

    public static TextStyle messageThreadDateFont() {
        return regularFont().withSmallBodySize(SdkCore.getContext());
    }

    public static TextStyle messageThreadNameFont() {
        return regularFont();
    }

    public static TextStyle messageThreadSublabelFont() {
        return regularFont().withSmallBodySize(SdkCore.getContext());
    }

    public static TextStyle boldLargeFont() {
        return new TextStyle(SdkCore.fontBold, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.largeTextSize));
    }

    public static TextStyle regularLargeFont() {
        return new TextStyle(SdkCore.fontRegular, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.largeTextSize));
    }

    public static TextStyle fieldHeaderFont() {
        return regularFont().withHeaderSize(SdkCore.getContext());
    }

    public static TextStyle formCellSubtitleFont() {
        return lightFont();
    }

    public static TextStyle listCellTitleFont() {
        return mediumFont().withMediumBodySize(SdkCore.getContext());
    }

    public static TextStyle listCellSubtitleFont() {
        return regularFont().withMediumBodySize(SdkCore.getContext());
    }

    public static TextStyle initialsFont() {
        return boldFont();
    }

    public static TextStyle tagLabelFont() {
        // Takes the size from the tagTextSize dimension instead of the body size.
        return mediumFont().fontWithSize(SdkCore.getContext(), Dimens.tagTextSize);
    }

    public static TextStyle fieldTitleLabelFont() {
        return regularFont();
    }

    public static TextStyle sliderOptionFont() {
        return regularFont().withSmallBodySize(SdkCore.getContext());
    }

    /**
     * Looks up a style by its string key, and any unknown key falls back to the regular body font.
     * Switching on a String throws NullPointerException for a null key. Some keys reach styles
     * that exist only inside this class, such as the dialog fonts.
     */
    public static TextStyle fontForKey(String key) {
        switch (key) {
            case "regular_font":
                return regularFont();
            case "medium_font":
                return mediumFont();
            case "bold_font":
                return boldFont();
            case "light_font":
                return lightFont();
            case "field_body_font_in_bold":
                // The only key that applies inBold, to the body font.
                return regularBodyFont().inBold();
            case "field_title_label_font":
                return fieldTitleLabelFont();
            case "tag_label_font":
                return tagLabelFont();
            case "initials_font":
                return initialsFont();
            case "list_cell_title_font":
                return listCellTitleFont();
            case "list_cell_subtitle_font":
                return listCellSubtitleFont();
            case "form_cell_subtitle_font":
                return formCellSubtitleFont();
            case "field_header_font":
                return fieldHeaderFont();
            case "field_body_font":
                return regularBodyFont();
            case "message_body_font":
                return messageBodyFont();
            case "slider_option_font":
                return sliderOptionFont();
            case "message_title_font":
                return messageTitleFont();
            case "message_subtitle_font":
                return messageSubtitleFont();
            case "message_header_title_font":
                return messageHeaderTitleFont();
            case "message_thread_date_font":
                return messageThreadDateFont();
            case "message_thread_name_font":
                return messageThreadNameFont();
            case "message_thread_sublabel_font":
                return messageThreadSublabelFont();
            case "medium_font_medium_size":
                // These three keys build their styles inline and have no named method of their
                // own.
                return mediumFont().withMediumBodySize(SdkCore.getContext());
            case "light_font_medium_size":
                return lightFont().withMediumBodySize(SdkCore.getContext());
            case "regular_font_medium_size":
                return regularFont().withMediumBodySize(SdkCore.getContext());
            case "cell_to_action_button_font":
                return mediumSmallBodyFont();
            case "error_font":
                return errorFont();
            case "dialog_button_font":
                return dialogButtonFont();
            case "dialog_text_font":
                return dialogTextFont();
            case "dialog_title_font":
                return dialogTitleFont();
            case "pin_button_font":
                return pinButtonFont();
            default:
                return regularFont();
        }
    }

    public static TextStyle mediumSmallBodyFont() {
        return mediumFont().withSmallBodySize(SdkCore.getContext());
    }

    public static TextStyle errorFont() {
        return mediumFont();
    }

    /**
     * The dialog styles are private and reachable only through fontForKey.
     */
    private static TextStyle dialogButtonFont() {
        return boldFont().fontWithSize(SdkCore.getContext(), Dimens.dialogTextSize);
    }

    private static TextStyle dialogTextFont() {
        return regularFont().fontWithSize(SdkCore.getContext(), Dimens.dialogTextSize);
    }

    private static TextStyle dialogTitleFont() {
        return mediumFont().fontWithSize(SdkCore.getContext(), Dimens.dialogTitleTextSize);
    }

    public static TextStyle regularSmallFont() {
        return regularFont().fontWithSize(SdkCore.getContext(), Dimens.smallTextSize);
    }

    public static TextStyle regularTinyFont() {
        return regularFont().fontWithSize(SdkCore.getContext(), Dimens.tinyTextSize);
    }

    public static TextStyle pinButtonFont() {
        // Uses the light face at the pinButtonTextSize dimension.
        return lightFont().fontWithSize(SdkCore.getContext(), Dimens.pinButtonTextSize);
    }
}
