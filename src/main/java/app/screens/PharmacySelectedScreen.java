/*
 * Shows one chosen pharmacy as a header row above the screen's form fields. Binding sets the
 * screen directly rather than through the base binding, adds each field not marked ignore and
 * finds the select button. It then reads pharmacy_data, given either as JSON or as an already
 * parsed PharmacyItem, into a row with the name, address, distance and badges, inserted at the
 * top. The pharmacy's JSON becomes the screen action's data. applyFonts later styles the row views
 * kept in fields, which stay null when no pharmacy data was given.
 */
package app.screens;

import android.view.View;
import android.widget.TextView;

import app.navigation.FormController;
import app.ui.FontStyles;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.PharmacyItem;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.CtaView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.resources.Dimens;
import app.resources.Ids;
import app.resources.LayoutIds;

import org.json.JSONObject;

public final class PharmacySelectedScreen extends FormController {
    private TextView storeNameView;
    private TextView addressView;
    private TextView distanceView;
    private TagLabel tagLabel;
    public CtaView selectButton;

    /*
     * Binds the screen fields and shows the chosen pharmacy
     */
    @Override
    public void bindScreen(final Screen newScreen) {
        // default controller setup behavior
        screen = newScreen;

        for (FormField aField : screen.fields) {
            // Fields whose params contain TDFieldOptionIgnore get no view on this screen.
            if (aField.params.contains("TDFieldOptionIgnore")) {
                continue;
            }

            addFieldView(contentLayout, null, aField);
        }

        // find the select button
        View selectButtonView = fieldViews.get("selectButton");
        // selectButton stays null when the field is missing or is not a CtaView.
        if (selectButtonView != null && selectButtonView instanceof CtaView) {
            selectButton = (CtaView) selectButtonView;
        }

        // now show the chosen pharmacy
        Object pharmacyData = screen.data.get("pharmacy_data");
        if (pharmacyData != null) {
            // pharmacy_data comes as the pharmacy's JSON (as screen data does), read as the map list reads it, distance too.
            PharmacyItem pi = pharmacyData instanceof JSONObject ? PharmacyParser.INSTANCE.fromJson((JSONObject) pharmacyData) : (PharmacyItem) pharmacyData;
            screen.action = new Action();
            // The action carries the pharmacy's source JSON.
            screen.action.data = pi.rawData;

            View tableCell = mainActivity.getLayoutInflater().inflate(LayoutIds.PHARMACY_SELECTED_ROW, null);
            storeNameView = tableCell.findViewById(Ids.STORE_NAME);
            if (storeNameView != null) {
                storeNameView.setText(pi.storeName);
            }
            addressView = tableCell.findViewById(Ids.ADDRESS);
            if (addressView != null) {
                addressView.setText(pi.addressString);
            }

            distanceView = tableCell.findViewById(Ids.DISTANCE);
            // Distance is shown only when it is non-empty and not the literal text "null";
            // otherwise the view keeps its layout text.
            if (distanceView != null && !pi.distance.isEmpty() && !pi.distance.equals("null")) {
                distanceView.setText(DistanceFormatter.format(pi.distance));
            }

            View icon = tableCell.findViewById(Ids.ICON);
            if (icon != null) {
                // INVISIBLE rather than GONE, so the icon keeps its space in the row.
                icon.setVisibility(View.INVISIBLE);
            }

            // Badge flags are read from the raw JSON with the same exact "Y" test the list parser
            // uses.
            boolean mail_order_flg = pi.rawData.optString("mail_order_flg").equals("Y");
            boolean twenty_four_hour_flg = pi.rawData.optString("twenty_four_hour_flg").equals("Y");
            tagLabel = TableRow.createBadgeView(tableCell, twenty_four_hour_flg, screen.barColor, mail_order_flg);

            // Index 0 puts the row above the field views added earlier.
            contentLayout.addView(tableCell, 0);  // shift vertical formfields below cell
        }

        // A negative top padding of five times the base font size pulls the content up; for
        // example, a base size of 16 gives -80 pixels. The bottom padding comes from the dimension
        // resource.
        int offset = -Math.round(SdkCore.baseFontSize * 5);
        contentLayout.setPadding(0, offset, 0,
                mainActivity.getResources().getDimensionPixelSize(Dimens.BOTTOM_PADDING));
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        // Each view is null when no pharmacy data was bound or the layout lacks that id, hence the
        // checks.
        if (storeNameView != null) {
            TextStyle.setFont(storeNameView, FontStyles.listCellTitleFont());
        }

        if (addressView != null) {
            TextStyle.setFont(addressView, FontStyles.regularBodyFont());
        }

        if (distanceView != null) {
            TextStyle.setFont(distanceView, FontStyles.listCellSubtitleFont());
        }

        if (tagLabel != null) {
            // The badge label is refreshed here rather than given a font.
            tagLabel.refresh();
        }
    }
}
