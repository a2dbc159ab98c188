package app.resources;

import com.gardafen.members.sdk.R;

/**
 * Drawable resources.
 */
public final class Drawables {
    public static final int activateButtonIcon = R.drawable.activate_button_icon;
    public static final int ARROW_BACK = R.drawable.arrow_back;
    public static final int attachmentIcon = R.drawable.attachment_icon;
    public static final int attachmentIconBackground = R.drawable.attachment_icon_background;
    public static final int avatarBackground = R.drawable.avatar_background;
    public static final int avatarPlaceholder = R.drawable.avatar_placeholder;
    public static final int bg_scroll_down = R.drawable.bg_scroll_down;
    public static final int BUTTON_BACKGROUND = R.drawable.button_background;
    public static final int CALL_ICON = R.drawable.call_icon;
    public static final int cardFirst = R.drawable.card_first;
    public static final int cardFourth = R.drawable.card_fourth;
    public static final int cardSecond = R.drawable.card_second;
    public static final int cardThird = R.drawable.card_third;
    public static final int caret = R.drawable.caret;
    public static final int cell_background = R.drawable.cell_background;
    public static final int check_mark = R.drawable.check_mark;
    public static final int checkmark = R.drawable.check_mark;
    public static final int CLEAR_ICON = R.drawable.clear_icon;
    public static final int composerButtonBackground = R.drawable.composer_button_background;
    public static final int containerOverlayBackground = R.drawable.container_overlay_background;
    public static final int defaultCursorDrawable = R.drawable.default_cursor_drawable;
    public static final int dismissIcon = R.drawable.dismiss_icon;
    public static final int error_popup_background = R.drawable.error_popup_background;
    public static final int errorIcon = R.drawable.error_icon;
    public static final int FAX_ICON = R.drawable.fax_icon;
    public static final int focusable_background = R.drawable.focusable_background;
    public static final int focusBackground = R.drawable.focus_background;
    public static final int footerButtonBackground = R.drawable.footer_button_background;
    public static final int form_label_background = R.drawable.form_label_background;
    public static final int greenCursorDrawable = R.drawable.green_cursor_drawable;
    public static final int ic_attachment = R.drawable.ic_attachment;
    public static final int ic_back = R.drawable.ic_back;
    public static final int ic_close = R.drawable.ic_close;
    public static final int ic_close_alt = R.drawable.ic_close_alt;
    public static final int ic_file_doc = R.drawable.ic_file_doc;
    public static final int ic_file_docx = R.drawable.ic_file_docx;
    public static final int ic_file_generic = R.drawable.ic_file_generic;
    public static final int ic_file_gif = R.drawable.ic_file_gif;
    public static final int ic_file_pdf = R.drawable.ic_file_pdf;
    public static final int ic_file_xls = R.drawable.ic_file_xls;
    public static final int ic_file_xlsx = R.drawable.ic_file_xlsx;
    public static final int ic_menu = R.drawable.ic_menu;
    public static final int ic_scroll_down = R.drawable.ic_scroll_down;
    public static final int labelBackground = R.drawable.label_background;
    public static final int loginButtonIcon = R.drawable.login_button_icon;
    public static final int MENU_BUTTON_BACKGROUND = R.drawable.menu_button_background;
    public static final int MIC_OFF = R.drawable.mic_off;
    public static final int MIC_ON = R.drawable.mic_on;
    public static final int navButtonBackground = R.drawable.nav_button_background;
    public static final int new_message_indicator = R.drawable.new_message_indicator;
    public static final int NEW_MESSAGE_INDICATOR_BACKGROUND = R.drawable.new_message_indicator_background;
    public static final int notificationIcon = R.drawable.notification_icon;
    public static final int PEOPLE_ICON = R.drawable.people_icon;
    public static final int placeholderIcon = R.drawable.placeholder_icon;
    public static final int purpleCursorDrawable = R.drawable.purple_cursor_drawable;
    public static final int ratingStar = R.drawable.rating_star;
    public static final int ratingStarSelected = R.drawable.rating_star_selected;
    public static final int sendIcon = R.drawable.send_icon;
    public static final int SETTINGS_BUTTON_BACKGROUND = R.drawable.settings_button_background;
    public static final int td_field_eye = R.drawable.td_field_eye;
    public static final int td_field_image = R.drawable.td_field_image;
    public static final int td_field_menu = R.drawable.td_field_menu;
    public static final int td_field_pass = R.drawable.td_field_pass;
    public static final int td_field_pass_lvs = R.drawable.td_field_pass_lvs;
    public static final int td_field_start_icon = R.drawable.td_field_start_icon;
    public static final int td_field_upload = R.drawable.td_field_upload;
    public static final int td_field_x = R.drawable.td_field_x;
    public static final int testImage = R.drawable.test_image;
}
