/*
 * Gives the SDK's layout resources short names; each field holds an R.layout id that is handed to
 * a layout inflater to build the views of rows, fields, dialogs and screens. Field names are
 * mostly camel-cased versions of their resource names, though some keep the resource's underscores
 * and one is upper case.
 */
package app.resources;

import com.gardafen.members.sdk.R;

/**
 * Layout resources.
 */
public final class LayoutIds {
    /**
     * The document and image attachment views are separate layouts, one for each kind of
     * attachment.
     */
    public static final int attachmentDocumentView = R.layout.attachment_document_view;
    public static final int attachmentImageView = R.layout.attachment_image_view;
    public static final int avatarView = R.layout.avatar_view;
    public static final int calendarPickerField = R.layout.calendar_picker_field;
    public static final int datepicker_dialog = R.layout.datepicker_dialog;
    public static final int dropdownItem = R.layout.dropdown_item;
    public static final int dropdownListItem = R.layout.dropdown_list_item;
    public static final int error_popup = R.layout.error_popup;
    public static final int fieldRowView = R.layout.field_row_view;
    public static final int filterHeaderRow = R.layout.filter_header_row;
    public static final int form_field_time_range = R.layout.form_field_time_range;
    public static final int genericTableRow = R.layout.generic_table_row;
    /**
     * The empty inbox row and the normal inbox row are separate layouts, so each can be changed
     * without touching the other.
     */
    public static final int message_inbox_empty_row = R.layout.message_inbox_empty_row;
    public static final int message_inbox_row = R.layout.message_inbox_row;
    public static final int messageRow = R.layout.message_row;
    public static final int navigator = R.layout.navigator;
    public static final int participantJoin = R.layout.participant_join;
    /**
     * Upper case here does not mark a separate kind of value; this is an R.layout id like
     * pharmacyRow below it.
     */
    public static final int PHARMACY_SELECTED_ROW = R.layout.pharmacy_selected_row;
    public static final int pharmacyRow = R.layout.pharmacy_row;
    public static final int providerRow = R.layout.provider_row;
    public static final int providerTableRow = R.layout.provider_table_row;
    /**
     * Three screen layouts follow: the plain one, one with a sticky footer and a tablet one, each
     * its own resource.
     */
    public static final int screen = R.layout.screen;
    public static final int screen_sticky_footer = R.layout.screen_sticky_footer;
    public static final int screen_tablet = R.layout.screen_tablet;
    public static final int web_view_modal = R.layout.web_view_modal;
}
