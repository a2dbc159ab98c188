package app.rows;

import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.PharmacyItem;
import com.gardafen.members.sdk.views.rows.MessageRow;
import com.gardafen.members.sdk.views.rows.PharmacyRow;

import org.json.JSONObject;

import app.screens.RowAdapter;
import rows.GenericTableRow;
import rowdata.TdMessage;

/**
 * One row of a list screen: the texts a row shows, the JSON it was read from and the row's state.
 * RowAdapter builds a row for it through TableRow's subclasses; subclasses of the item add what
 * their own rows show.
 */
public class ListItem {
    /** The row's title. */
    public String nameLabel;
    /** The text under the title. */
    public CharSequence subLabel;
    /** A second line under the sub label (message rows: the start of the message). */
    public CharSequence subLabelLower;
    /** The text at the row's end (message rows: the date). */
    public CharSequence rightLabel;
    /** The name of the message's sender, read out by message rows. */
    public String messageSenderLabel;
    /** The JSON the item was read from; a tap hands it to the list screen. */
    public JSONObject rawData;
    /** The list screen that shows the item. */
    public RowAdapter adapter;

    /** Whether the row shows the disclosure arrow. */
    public boolean showCarrot = true;
    /** Whether the row takes taps. */
    public boolean enabled = true;
    /** Whether no divider follows the row. */
    public boolean hideBottomDivider;
    /** Whether the item has been seen; building a message row marks it viewed. */
    public boolean viewed;

    /** Pharmacy badges, and the colour the badges are drawn in. */
    public boolean is24hr;
    public boolean isMailOrder;
    public String brandColor;

    /** Attachment rows: the member and attachment ids, and the icon's download path. */
    public int memberID;
    public int attachmentID;
    public String iconPath;

    /** Message rows: the thread the row stands for. */
    public TdMessage tdMessage;

    /** What a screen reader says for the row; null lets the row compose its own. */
    public String accessibilityLabel;

    public ListItem(String nameLabel, CharSequence subLabel, JSONObject rawData, RowAdapter adapter) {
        this.nameLabel = nameLabel;
        this.subLabel = subLabel;
        this.rawData = rawData;
        this.adapter = adapter;
    }

    /**
     * Builds the item's row, which puts itself into the list at position: a message row for a
     * message thread, a pharmacy row for a pharmacy, else a title and sub label row.
     */
    public View createRow(MainActivity activity, RowAdapter adapter, int position) {
        if (tdMessage != null) {
            return new MessageRow(activity, this, adapter, null, position, false);
        }
        if (rawData != null && rawData.has("pharmacy_id")) {
            return new PharmacyRow(activity, this, adapter, null, position);
        }
        return new GenericTableRow(activity, this, adapter, null, position);
    }

    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    /** Says the pharmacy's name, its address and whether it is open 24 hours, in that order. */
    public void applyAccessibilityLabel(PharmacyItem pharmacy) {
        StringBuilder sb = new StringBuilder(pharmacy.storeName);
        if (!pharmacy.addressStringRaw.isEmpty()) {
            sb.append(". ").append(pharmacy.addressStringRaw.replace('\n', ' '));
        }
        if (pharmacy.is24hr) {
            sb.append(". ").append(SdkCore.sdkHelper.getLocalizedString("24 hour location."));
        }
        accessibilityLabel = sb.toString();
    }
}
