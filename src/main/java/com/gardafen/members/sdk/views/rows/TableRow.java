package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.TagLabel;

import app.resources.Ids;
import app.rows.ListItem;
import app.screens.RowAdapter;
import app.ui.ColorUtils;
import app.ui.FontStyles;

/**
 * A row of a list screen. A subclass inflates its content into contentView, then binds its item
 * with the bind steps below (each fills one part of the row) and ends with bindLayout, which puts
 * the row into the list: before the list's last three views (divider, footer, spacer), or into
 * the layout given, followed by a divider unless the item hides it.
 */
public class TableRow extends LinearLayout {
    /** The row's inflated content. */
    protected View contentView;
    /** The item the row shows. */
    protected ListItem rowItem;

    protected TextView nameLabelView;
    protected TextView subLabelView;
    protected TextView subLabelLowerView;
    protected TextView rightLabelView;
    /** The pharmacy badges, when the row has them. */
    protected TagLabel badgeView;

    public TableRow(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Builds the pharmacy badges and puts them into cell's tags container (R.id.tags), or at the
     * end of cell when it has none.
     */
    public static TagLabel createBadgeView(View cell, boolean is24hr, String brandColor, boolean isMailOrder) {
        TagLabel tags = new TagLabel(cell.getContext(), is24hr, brandColor, isMailOrder);
        View holder = cell.findViewById(Ids.TAGS);
        if (holder instanceof ViewGroup) {
            ((ViewGroup) holder).addView(tags);
        } else if (cell instanceof ViewGroup) {
            ((ViewGroup) cell).addView(tags);
        }
        return tags;
    }

    /** Takes the label views that the content just added has (title, sub labels, end label). */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        nameLabelView = findViewById(Ids.leadingText);
        subLabelView = findViewById(Ids.subLabel);
        subLabelLowerView = findViewById(Ids.subLabelLower);
        rightLabelView = findViewById(Ids.rightLabel);
    }

    /** Sets the fonts of the row's labels again (after a font size change). */
    public void applyFonts() {
        if (nameLabelView != null) {
            TextStyle.setFont(nameLabelView, FontStyles.listCellTitleFont());
        }
        if (subLabelView != null) {
            TextStyle.setFont(subLabelView, FontStyles.listCellSubtitleFont());
        }
        if (subLabelLowerView != null) {
            TextStyle.setFont(subLabelLowerView, FontStyles.listCellSubtitleFont());
        }
        if (rightLabelView != null) {
            TextStyle.setFont(rightLabelView, FontStyles.messageThreadDateFont());
        }
        if (badgeView != null) {
            badgeView.refresh();
        }
    }

    /** Marks the row's item as seen. */
    protected void markViewed(RowAdapter adapter) {
        rowItem.viewed = true;
    }

    /** Takes the item, sets the spoken label and the row's background. */
    protected void setupRow(RowAdapter adapter, ListItem item, View row) {
        rowItem = item;
        if (item.getAccessibilityLabel() != null && !item.getAccessibilityLabel().isEmpty()) {
            row.setContentDescription(item.getAccessibilityLabel());
        }
        updateBackground(adapter, item);
    }

    /** The row's background: the plain row with its pressed state; subclasses mark their items. */
    protected void updateBackground(RowAdapter adapter, ListItem item) {
        contentView.setBackground(createBackground(ColorUtils.resolveNamedColor(getContext(), "white")));
    }

    /** A background of the given colour, darker while pressed. */
    protected Drawable createBackground(int color) {
        StateListDrawable background = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(ColorUtils.pressedColor(color));
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(color);
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{}, normal);
        return background;
    }

    /** Whether the row takes taps and focus. */
    protected void setSelectableStatus(ListItem item) {
        setEnabled(item.enabled);
        setFocusable(item.enabled);
    }

    /** The row's icon, in the brand colour. */
    protected void bindIcon(ListItem item) {
        ImageView icon = findViewById(Ids.ICON);
        if (icon != null) {
            icon.setColorFilter(ColorUtils.primaryColor(getContext()));
        }
    }

    /** The row's image; the base row has none. */
    protected void bindImage(ListItem item) {
    }

    /** Buttons on the row; the base row has none. */
    protected void bindActionButtons(RowAdapter adapter, ListItem item) {
    }

    /** The sub label, hidden when empty; a row that already wrote its own sub label keeps it. */
    protected void bindSubLabel(ListItem item) {
        if (subLabelView != null && subLabelView.getText().length() > 0) {
            return;
        }
        bindText(subLabelView, item.subLabel);
    }

    /** Details beside the labels; the base row has none. */
    protected void bindDetails(RowAdapter adapter, ListItem item) {
    }

    /** Sets and styles the title (R.id.leading_text) and returns it. */
    protected TextView styleNameLabel(ListItem item) {
        if (nameLabelView != null) {
            nameLabelView.setText(item.nameLabel);
            TextStyle.setFont(nameLabelView, FontStyles.listCellTitleFont());
        }
        return nameLabelView;
    }

    /** The second sub label, hidden when empty. */
    protected void bindSubLabelLower(ListItem item) {
        bindText(subLabelLowerView, item.subLabelLower);
    }

    /** The text at the row's end, hidden when empty. */
    protected void bindRightLabel(ListItem item) {
        bindText(rightLabelView, item.rightLabel);
    }

    /** The date at the row's end takes the date font. */
    protected void bindTimestamp(ListItem item) {
        if (rightLabelView != null) {
            TextStyle.setFont(rightLabelView, FontStyles.messageThreadDateFont());
        }
    }

    /** An unread item's title is bold. */
    protected void bindUnreadState(ListItem item, RowAdapter adapter) {
        if (nameLabelView != null) {
            TextStyle.setFont(nameLabelView, item.viewed ? FontStyles.messageThreadNameFont() : FontStyles.boldFont());
        }
    }

    /** A tap on an enabled row hands the item's JSON to the list screen. */
    protected void bindClickHandler(RowAdapter adapter, ListItem item, int position) {
        // In this order: setting a listener, even none, makes a view clickable.
        setOnClickListener(item.enabled ? v -> adapter.onRowSelected(item.rawData) : null);
        setClickable(item.enabled);
    }

    /** Rows take no long presses. */
    protected void bindLongClickHandler(RowAdapter adapter, ListItem item) {
        setOnLongClickListener(null);
        setLongClickable(false);
    }

    /** The number of threads a message row stands for; the base row shows none. */
    protected void bindThreadInfo(ListItem item) {
    }

    /** Sets the tap handler and puts the row, with its divider, into the list. */
    protected void bindLayout(RowAdapter adapter, ListItem item, int position, LinearLayout layout) {
        bindClickHandler(adapter, item, position);
        bindRowAt(adapter, item, position, layout, null, true);
    }

    /**
     * Puts the row into layout, or into the list before its last three views, at index when one is
     * given; with withDivider a divider follows it unless the item hides it.
     */
    protected void bindRowAt(RowAdapter adapter, ListItem item, int position, LinearLayout layout,
                             Integer index, boolean withDivider) {
        ViewGroup parent = layout != null ? layout : adapter.rowLayouts;
        int at = index != null ? index : (layout != null ? parent.getChildCount() : parent.getChildCount() - 3);
        parent.addView(this, at);
        if (withDivider && !item.hideBottomDivider) {
            parent.addView(adapter.createDivider(true, adapter.isGrouped()), at + 1);
        }
    }

    private static void bindText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }
}
