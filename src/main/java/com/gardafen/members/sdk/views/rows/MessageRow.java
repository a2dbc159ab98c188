/*
 * Shows one message-thread entry in a list by inflating its own layout into a TableRow and filling
 * it through the inherited bind methods. The constructor stores the item, adapter, layout and
 * position, then inflates the content. It marks unread items through markViewed and runs bindAll
 * in a fixed order. When a screen reader moves accessibility focus onto the row, the row announces
 * a spoken summary built from the item instead of sending the normal event. The name label gets a
 * gray centered style for forced-visible rows and for the no-messages entry.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rows.ListItem;
import app.screens.RowAdapter;
import app.ui.FontStyles;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;

import app.resources.Ids;
import app.resources.LayoutIds;

@SuppressWarnings("ViewConstructor")
public class MessageRow extends TableRow {
    protected RowAdapter adapter;
    protected MainActivity activity;
    protected LinearLayout layout;
    protected int position;

    /**
     * When true, styleNameLabel gives the name label the placeholder style whatever its text.
     */
    protected boolean forceVisible;

    /**
     * All four text views share the thread sublabel font, and each is skipped while null.
     */
    @Override
    public void applyFonts() {
        if (subLabelView != null) {
            TextStyle.setFont(subLabelView, FontStyles.messageThreadSublabelFont());
        }
        if (subLabelLowerView != null) {
            TextStyle.setFont(subLabelLowerView, FontStyles.messageThreadSublabelFont());
        }
        if (rightLabelView != null) {
            TextStyle.setFont(rightLabelView, FontStyles.messageThreadSublabelFont());
        }
        if (nameLabelView != null) {
            TextStyle.setFont(nameLabelView, FontStyles.messageThreadSublabelFont());
        }
    }

    protected void inflateContent() {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added, so the layout file's root layout params are not
        // applied; duplicate-parent-state makes the content mirror the row's pressed and selected
        // state.
        contentView = inflater.inflate(LayoutIds.messageRow, null);
        contentView.setDuplicateParentStateEnabled(true);

        this.addView(contentView);
    }

    public MessageRow(MainActivity activity, ListItem item, RowAdapter adapter, LinearLayout layout,
                      int position, boolean forceVisible) {
        super(activity);

        this.rowItem = item;
        this.activity = activity;
        this.adapter = adapter;
        this.layout = layout;
        this.position = position;
        this.forceVisible = forceVisible;
        // The fields must be assigned before this call and before bindAll, since both read
        // activity, adapter and the other stored values.
        this.inflateContent();

        if (!item.viewed) {
            markViewed(adapter);
        }

        this.setTag(Ids.rowItemTag, rowItem);
        this.bindAll();
    }

    protected boolean isViewed() {
        return rowItem.viewed;
    }

    protected void bindAll() {
        setupRow(adapter, rowItem, this);
        bindSubLabel(rowItem);
        styleNameLabel(rowItem);
        bindSubLabelLower(rowItem);
        bindRightLabel(rowItem);
        bindTimestamp(rowItem);
        bindUnreadState(rowItem, adapter);
        bindClickHandler(adapter, rowItem, position);
        bindLongClickHandler(adapter, rowItem);
        bindThreadInfo(rowItem);
        bindLayout(adapter, rowItem, position, layout);
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {

        // On first launch, with no screen reader, or for any other event type, the default event
        // is sent. Otherwise the row only announces text and never calls super.
        if (SdkCore.isFirstLaunch || !SdkCore.isScreenReaderEnabled() || eventType != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            super.sendAccessibilityEvent(eventType);
            return;
        }

        StringBuilder sb = new StringBuilder();

        if (!isViewed()) {
            sb.append(SdkCore.sdkHelper.getLocalizedString("Unread message.") + " ");
        }

        // Sublabels under 9 characters are read with "at", and longer ones with "on"; an
        // 8-character sublabel takes "at".
        if (rowItem.subLabel.length() < 9) {
            sb.append(SdkCore.sdkHelper.getLocalizedString("Message from %s at %s.", rowItem.messageSenderLabel, rowItem.subLabel));
        } else {
            sb.append(SdkCore.sdkHelper.getLocalizedString("Message from %s on %s.", rowItem.messageSenderLabel, rowItem.subLabel));
        }

        if (rowItem.nameLabel != null) {
            sb.append(" ");
            sb.append(rowItem.nameLabel);
            sb.append(". ");
        }

        // Longer content is cut at the first space after this many characters
        final int completeContentAfter = 150;
        int end;

        // Text of up to 150 characters is read in full. Longer text ends at the first space at or
        // after index 150: with a space at 153, characters 0–152 are read and "Content truncated."
        // follows. With no such space, the whole text is read.
        if (rowItem.subLabelLower != null) {
            end = rowItem.subLabelLower.length();
            if (end > completeContentAfter) {
                end = rowItem.subLabelLower.toString().indexOf(' ', completeContentAfter);
                if (end == -1) {
                    end = rowItem.subLabelLower.length();
                }
            }
            sb.append(rowItem.subLabelLower.subSequence(0, end));
            if (end != rowItem.subLabelLower.length()) {
                sb.append(". ");
                sb.append(SdkCore.sdkHelper.getLocalizedString("Content truncated."));
            } else {
                sb.append(".");
            }
        }

        if (rowItem.tdMessage != null) {
            // Thread counts of 0 and 1 both produce "1 thread."
            if (rowItem.tdMessage.numThreads > 1) {
                sb.append(" ");
                sb.append(SdkCore.sdkHelper.getLocalizedString("%s threads.", rowItem.tdMessage.numThreads));
            } else {
                sb.append(" ");
                sb.append(SdkCore.sdkHelper.getLocalizedString("1 thread."));
            }
        }

        sb.append(" ");
        sb.append(SdkCore.sdkHelper.getLocalizedString("Double tap to open message"));

        announceForAccessibility(sb.toString());
    }

    @Override
    protected TextView styleNameLabel(ListItem item) {

        TextView tv = super.styleNameLabel(item);

        // Applies to forced-visible rows and to the "YOU HAVE NO MESSAGES" entry: the text becomes
        // regular, gray, centered and stretched to fill the row. The layout params are changed in
        // place after super has styled the label.
        if (forceVisible || item.nameLabel.equals("YOU HAVE NO MESSAGES")) {
            TextStyle.setFont(tv, FontStyles.regularFont());
            tv.setTextColor(Color.GRAY);
            tv.setGravity(Gravity.CENTER);
            tv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            tv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        }
        return tv;
    }
}
