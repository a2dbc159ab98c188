/*
 * Shows a pharmacy entry in a list as a TableRow: it inflates its layout, and bindAll fills the
 * icon, image, badge, action buttons, labels and handlers from the ListItem. When a screen reader
 * focuses the row and it has no content description yet, the row builds one and keeps it on the
 * view. The description comes from the item's accessibility label if one is set, and otherwise
 * from the pharmacy JSON.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import app.rows.ListItem;

import org.json.JSONException;

import app.resources.Ids;
import app.resources.LayoutIds;

import app.screens.RowAdapter;

@SuppressWarnings("ViewConstructor")
public final class PharmacyRow extends TableRow {

  private ListItem item;
  private MainActivity activity;
  private RowAdapter adapter;
  private LinearLayout layout;
  private int position;

  private void inflateContent() {
    LayoutInflater inflater = (LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    contentView = inflater.inflate(LayoutIds.pharmacyRow, null);
    contentView.setDuplicateParentStateEnabled(true);

    this.addView(contentView);
  }

  public PharmacyRow(MainActivity activity, ListItem item, RowAdapter adapter, LinearLayout layout,
      int position) {
    super(activity);

    this.item = item;
    this.activity = activity;
    this.adapter = adapter;
    this.layout = layout;
    this.position = position;
    this.inflateContent();
    this.setTag(Ids.rowItemTag, item);

    this.bindAll();
  }

  protected void bindAll() {
    setSelectableStatus(item);
    setupRow(adapter, item, this);
    bindIcon(item);
    bindImage(item);
    // The badge reflects the 24-hour, brand color and mail-order values and is stored in the
    // inherited badgeView.
    badgeView = createBadgeView(this, item.is24hr, item.brandColor, item.isMailOrder);
    bindActionButtons(adapter, item);
    bindSubLabel(item);
    bindDetails(adapter, item);
    styleNameLabel(item);
    bindRightLabel(item);
    bindClickHandler(adapter, item, position);
    bindLongClickHandler(adapter, item);
    bindLayout(adapter, item, position, layout);
  }

  @Override
  public void sendAccessibilityEvent(int eventType) {

    // Starts from the current description and rebuilds only a null one, so a built description is
    // reused on later focus events.
    CharSequence newDesc = getContentDescription();

    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED &&
        SdkCore.isScreenReaderEnabled() && !SdkCore.isFirstLaunch && newDesc == null) {
      // Build the description when the row gains accessibility focus
      if (item != null) {
        // A non-empty accessibility label wins; the JSON path needs rawData with a "pharmacy_id"
        // key.
        if (item.getAccessibilityLabel() != null && !item.getAccessibilityLabel().isEmpty()) {
          newDesc = item.accessibilityLabel;
        } else if (item.rawData != null && item.rawData.has("pharmacy_id")) {
          StringBuilder sb = new StringBuilder();
          try {
            // getString throws when "StoreName" is absent, which leaves newDesc null; the other
            // keys use optString, which yields "" for absent keys.
            String name = item.rawData.getString("StoreName");
            String addressLine1 = item.rawData.optString("Address|AddressLine1", "");
            String addressLine2 = item.rawData.optString("Address|AddressLine2", "");
            String city = item.rawData.optString("Address|City");
            String state = item.rawData.optString("Address|State");
            String zip = item.rawData.optString("Address|ZipCode");
            sb.append(name);
            sb.append("\n");
            if (!addressLine1.isEmpty()) {
              sb.append(addressLine1);
              sb.append(" ");
              sb.append(addressLine2);
              sb.append(", ");
            }
            if (!city.isEmpty()) {
              sb.append(city);
              sb.append(", ");
            }
            if (!state.isEmpty()) {
              sb.append(state);
              sb.append(" ");
            }
            if (!zip.isEmpty()) {
              sb.append(zip);
              sb.append(". ");
            }

            if (item.is24hr) {
              sb.append(SdkCore.sdkHelper.getLocalizedString("24 hour location."));
            }
            newDesc = sb.toString();
          } catch (JSONException e) {
            // keep the existing description
          }
        }
      }
    }

    // Always set, even when unchanged, before the normal event is sent.
    setContentDescription(newDesc);
    super.sendAccessibilityEvent(eventType);
  }
}
