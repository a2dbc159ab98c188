/*
 * Turns pharmacy JSON from the screen's data into PharmacyItem objects and list rows, and keeps
 * the two in step when one is removed. getListData pulls the pharmacies array out of screen_data.
 * buildListItems parses itemsJson into the pharmacies field and rebuilds listItems from it.
 * removeMatchingPharmacy drops one item by id, rebuilds the rows and queues a screen reload. The
 * add action opens PharmacyAddSearch as a modal with this screen as its delegate and the same form
 * state.
 */
package app.screens;

import android.content.Context;

import app.navigation.FormController;
import app.rows.ListItem;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.PharmacyItem;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that displays a list of pharmacies.
 */
public final class PharmacyListScreen extends RowAdapter {
    /**
     * Parsed pharmacies backing listItems; replaced on each buildListItems and shrunk by
     * removeMatchingPharmacy.
     */
    private ArrayList<PharmacyItem> pharmacies = new ArrayList<>();

    /**
     * parses out the pharmacy into a native object to make work easier
     */
    public static PharmacyItem parsePharmacy(final Context context, final JSONObject rawData) {
        PharmacyItem pi = new PharmacyItem();
        // The source JSON is kept on the item and later handed to its list row.
        pi.rawData = rawData;

        // Try parsing store name and address
        pi.storeName = rawData.optString("pharmacy_nm");

        JSONObject address = rawData.optJSONObject("address");
        if (address != null) {
            pi.addressLine1 = address.optString("address_line1");
            pi.addressLine2 = address.optString("address_line2");
            pi.city = address.optString("city");
            pi.state = address.optString("state_province");
            pi.zip = address.optString("postal");
            // The address string is built only when at least one part is non-empty, and
            // addressLine2 is read but left out; for example, "1 Main St", "Springfield", "IL" and
            // "62701" give "1 Main St\nSpringfield, IL 62701".
            if (!pi.addressLine1.isEmpty() || !pi.city.isEmpty() || !pi.state.isEmpty() || !pi.zip.isEmpty()) {
                pi.addressStringRaw = pi.addressLine1 + '\n' + pi.city + ", " + pi.state + ' ' + pi.zip;
            }
        }
        // Appended whether or not an address was built, so without one it carries whatever
        // addressStringRaw already held.
        pi.addressString.append(pi.addressStringRaw);

        // Try parsing 24-hour flag
        String is24hrStr = rawData.optString("twenty_four_hour_flg");
        // Only an exact uppercase "Y" counts as true; "y", "N" or a missing key give false.
        pi.is24hr = is24hrStr.equals("Y");
        pi.is24hrLabel = rawData.optString("twenty_four_hour_flg_label");

        // Try parsing Mail Order flag
        String isMailOrderStr = rawData.optString("mail_order_flg");
        pi.isMailOrder = isMailOrderStr.equals("Y");

        // Try parsing phone numbers
        JSONObject phone = rawData.optJSONObject("work_phone");
        if (phone != null) {
            String areaCode = phone.optString("area_code");
            String phoneNumber = phone.optString("phone_number");
            pi.primaryPhone = areaCode + phoneNumber;
            // Formatting needs more than four digits in the number part. The area code goes in
            // parentheses and the rest is split after three digits, so "555" and "1234567" give
            // "(555) 123-4567". Shorter numbers leave formattedPhoneNumber unset, while
            // primaryPhone still holds the joined digits.
            if (!pi.primaryPhone.isEmpty() && phoneNumber.length() > 4) {
                pi.formattedPhoneNumber = "(" + areaCode + ") " +
                        phoneNumber.substring(0, 3) + '-' +
                        phoneNumber.substring(3, phoneNumber.length());
            }
        }

        // Try parsing fax numbers
        JSONObject faxPhone = rawData.optJSONObject("work_fax");
        if (faxPhone != null) {
            String faxAreaCode = faxPhone.optString("area_code");
            String faxNumber = faxPhone.optString("phone_number");
            String fullFaxNumber = faxAreaCode + faxNumber;
            // Same rule as the phone number, but no unformatted copy of the joined digits is
            // stored.
            if (!fullFaxNumber.isEmpty() && faxNumber.length() > 4) {
                pi.formattedFaxNumber = "(" + faxAreaCode + ") " +
                        faxNumber.substring(0, 3) + '-' +
                        faxNumber.substring(3, faxNumber.length());
            }
        }

        pi.erxVendorId = rawData.optString("erx_vendor_id");
        pi.erxVendorCode = rawData.optString("erx_vendor_code");
        pi.pharmacy_id = rawData.optString("pharmacy_id");

        return pi;
    }

    private void reloadScreen() {
        mainActivity.rootNavigator.popScreen(true, false, screen.name);
    }

    /**
     * converts list of pharmacy json data to native objects
     * @param context application context
     * @param sourcePharmacies source json array. may be null
     * @param destPharmacies target array of native objects
     */
    public static void parsePharmacyList(final Context context, final JSONArray sourcePharmacies,
                                         final ArrayList<PharmacyItem> destPharmacies) {
        // Cleared first, so a null or empty source leaves the destination empty rather than
        // holding stale items.
        destPharmacies.clear();

        if (sourcePharmacies == null) {
            return;
        }

        JSONObject rawData;

        for (int i = 0; i < sourcePharmacies.length(); i++) {
            rawData = sourcePharmacies.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the result may be shorter than the
            // source array.
            if (rawData != null) {
                destPharmacies.add(parsePharmacy(context, rawData));
            }
        }
    }

    // The footer text
    @Override
    public String getFooterText() {
        Object value = FieldUtils.getValue(screen, "footer_text");
        // Uses footer_text only when it is a String; anything else falls back to the localized
        // "Add a Pharmacy".
        return (value instanceof String ? (String) value : SdkCore.sdkHelper.getLocalizedString("Add a Pharmacy"));
    }

    // The pharmacy json array
    @Override
    public JSONArray getListData() {
        // Returns null unless screen_data is a JSONObject; a missing pharmacies key also gives
        // null, which parsePharmacyList treats as an empty list.
        if (screen.data.containsKey("screen_data")) {
            Object screenData = screen.data.get("screen_data");
            if (screenData instanceof JSONObject) {
                return ((JSONObject) screenData).optJSONArray("pharmacies");
            }
        }
        return null;
    }

    // True if there are more pharmacies than the minimum count
    @Override
    public boolean hasPharmacies() {
        // The comparison is strictly greater, so with a minimumCount of 1 a single pharmacy still
        // reports false.
        return (pharmacies.size() > minimumCount);
    }

    // The appropriate message if pharmacies were or were not found
    @Override
    public String getEmptyMessage(final boolean isEmpty) {
        // The two custom messages apply only to the screen named PharmacyList; other screens using
        // this class get the base message.
        if (screen.name.equals("PharmacyList")) {
            if (isEmpty) {
                return SdkCore.sdkHelper.getLocalizedString("You have no saved pharmacies");
            } else {
                return SdkCore.sdkHelper.getLocalizedString("Your pharmacies");
            }
        } else {
            return super.getEmptyMessage(isEmpty);
        }
    }

    // Starts the PharmacyAddSearch screen
    @Override
    public void openAddPharmacy() {
        Screen addScreen = SdkCore.analytics.getScreenByName("PharmacyAddSearch");
        if (addScreen == null) {
            return;
        }

        // The add screen gets this screen as its delegate, and the assignment below shares the
        // same form state object with it.
        addScreen.delegate = this;

        FormController pharmacyAddScreen = mainActivity.screenFactory.create(addScreen.osController);
        pharmacyAddScreen.screen = addScreen;
        pharmacyAddScreen.formState = formState;

        navigator.showModalScreen(pharmacyAddScreen, null);
    }

    // Populates the pharmacy rows
    @Override
    public void buildListItems() {
        // Reparses itemsJson each time, replacing the pharmacies list and then the rows in the
        // same order.
        parsePharmacyList(mainActivity, itemsJson, pharmacies);
        listItems.clear();
        for (PharmacyItem pi : pharmacies) {
            listItems.add(pharmacyRow(pi));
        }
    }

    private ListItem pharmacyRow(PharmacyItem pi) {
        ListItem pharmacy = new ListItem(pi.storeName, pi.addressString, pi.rawData, this);
        pharmacy.is24hr = pi.is24hr;
        pharmacy.isMailOrder = pi.isMailOrder;

        // Accessibility labels are not applied on first launch.
        if (!SdkCore.isFirstLaunch) {
            pharmacy.applyAccessibilityLabel(pi);
        }
        return pharmacy;
    }

    /*
     * Removes the matching pharmacy from the list
     */
    public void removeMatchingPharmacy(JSONObject pharmacyData) {
        // Refreshes itemsJson from the screen data first; the pharmacies list itself is not
        // reparsed here.
        itemsJson = getListData();

        if (pharmacyData != null) {
            String erxVendorId = pharmacyData.optString("erx_vendor_id");
            String pharmacyId = pharmacyData.optString("pharmacy_id");
            for (PharmacyItem pi : pharmacies) {
                // An empty id never matches, and matching ignores case; for example, a pharmacy_id
                // of "ab12" matches an item holding "AB12".
                Boolean matchesErxVendorId = erxVendorId.isEmpty() == false && pi.erxVendorId.equalsIgnoreCase(erxVendorId);
                Boolean matchesPharmacyId = pharmacyId.isEmpty() == false && pi.pharmacy_id.equalsIgnoreCase(pharmacyId);

                if (matchesErxVendorId || matchesPharmacyId) {
                    // Only the first match is removed. The break right after it is needed because
                    // the for-each iterator would throw ConcurrentModificationException on its
                    // next step once the list has changed.
                    pharmacies.remove(pi);
                    listItems.clear();
                    for (PharmacyItem pitem : pharmacies) {
                        listItems.add(pharmacyRow(pitem));
                    }
                    // Rows are rebuilt from the remaining items before the screen reload is
                    // queued.
                    afterUpdate(this::reloadScreen);
                    break;
                }
            }

            // Runs whether or not anything matched, so an already empty list also gets the empty
            // message.
            if (pharmacies.size() == 0) {
                emptyView.setText(getEmptyMessage(true));
            }
        }
    }
}
