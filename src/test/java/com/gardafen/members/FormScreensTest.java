/*
 * Drives the forms area from end to end: each test starts an AppDriver, walks from forms_home
 * through buttons to a target screen with reach, then fills or reads fields. Results are checked
 * through field values, alerts, dialogs and the JSON bodies that app.server recorded for each
 * path. Dialog-based input reads the latest shown dialog, so each step must open its dialog before
 * reading it. Later tests cover the Bluetooth, location and permission chain of the service
 * request, the consult state search, and the treatment modal, whose helpers share the DERM_TREAT
 * field names and the hyphen-joined cell keys.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.navigation.FormController;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.TdFieldView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The billing, payment, scheduling and service-request screens, reached from the home screen's "Billing, scheduling and uploads". */
@RunWith(RobolectricTestRunner.class)
public class FormScreensTest {

    /**
     * Reads the value the field holds for submission, which can differ from its shown text; the
     * cast fails if the named view is not a TdFieldView.
     */
    private static String value(AppDriver app, String field) {
        return ((TdFieldView) app.field(field)).getFieldValue();
    }

    /** Home → Billing, scheduling and uploads → the button → its screen; then each further button and the screen it opens. */
    private static void reach(AppDriver app, String... buttonsAndScreens) throws InterruptedException {
        // Callers pass button and screen pairs: billing, BillingProfile, billingContinue,
        // BillingForm taps billing, waits for BillingProfile, then taps billingContinue and waits
        // for BillingForm.
        app.open("forms", "forms_home");
        for (int i = 0; i < buttonsAndScreens.length; i += 2) {
            app.tap(buttonsAndScreens[i]);
            // An odd number of arguments makes buttonsAndScreens[i + 1] throw
            // ArrayIndexOutOfBoundsException after the last tap.
            app.waitForScreen(buttonsAndScreens[i + 1]);
        }
    }

    private static String text(AppDriver app, String field) {
        // Unlike value, reads the TextView's displayed text, for result labels such as received.
        return ((TextView) app.field(field)).getText().toString();
    }

    @Test
    public void billingFormIsFilledFromTheProfileWithAZipPlusFour() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            reach(app, "billing", "BillingProfile", "billingContinue", "BillingForm");
            // The zip is filled after the screen appears, so the test waits for it first; the name
            // and city fields are then read once the prefill has landed.
            AppDriver.waitUntil("the prefilled zip", () -> "60601-1234".equals(value(app, "cc_info.zip")));
            assertEquals("Ada", value(app, "cc_info.first_nm"));
            assertEquals("Moreno", value(app, "cc_info.last_nm"));
            assertEquals("Chicago", value(app, "cc_info.city"));
            // No card scanner in this build: the form offers no "Scan card".
            assertNull(AppDriver.findText(app.top().contentLayout, "Scan card"));
        }
    }

    @Test
    public void paymentFormShowsTheCardsLastDigitsAndPaysForAVisitNow() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            reach(app, "payment", "PaymentSummary", "paymentContinue", "PaymentForm");
            // The card number field holds a masked value that keeps only the last four digits.
            assertEquals("XXXX1111", value(app, "tmp_card_number"));
            assertEquals("Skin", value(app, "health_category"));

            // A visit now: the form's visit date is not sent.
            app.tap("pay");
            app.waitForScreen("PaymentReceipt");
            // app.server.last gives the latest request recorded for that path; its body is parsed
            // as JSON to check which keys were sent.
            JSONObject sent = new JSONObject(app.server.last("visits/pay").text());
            assertFalse(sent.has("request_date"));
            // The receipt counts payments from 1 and names the card by the same last four digits
            // as the masked field.
            assertEquals("Payment 1 with the card ending 1111 for a visit now", text(app, "received"));
        }
    }

    @Test
    public void aPaypalAccountShowsInsteadOfTheCard() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            reach(app, "paypal", "PaymentSummary", "paymentContinue", "PaymentForm");
            // With this account the masked-number field holds a word instead of digits, and the
            // receipt names the account rather than a card.
            assertEquals("Paypal", value(app, "cc_info.masked_card_number"));
            app.tap("pay");
            app.waitForScreen("PaymentReceipt");
            assertEquals("Payment 1 with PayPal for a visit now", text(app, "received"));
        }
    }

    /** Picks a day in December 2026 and an hour in the field's date and time dialogs. */
    private static void pick(AppDriver app, String field, int day, int hour) {
        app.tap(field);
        // The field's tap opens a DatePickerDialog, fetched as the latest dialog; month 11 is
        // December because DatePicker months count from 0.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 11, day);
        AppDriver.tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        // AppDriver.idle runs before the time dialog is fetched, so the dialog opened by the date
        // step is the latest one.
        AppDriver.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always 0, so two picks differ only by day and hour.
        time.updateTime(hour, 0);
        AppDriver.tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
        AppDriver.idle();
    }

    /** Where the view's text starts in its window. */
    private static int textLeft(TextView view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // getTotalPaddingLeft adds any left compound drawable and its padding to the plain
        // padding, so the sum is where the text begins rather than the view's edge.
        return xy[0] + view.getTotalPaddingLeft();
    }

    @Test
    public void scheduleFormNeedsThreeDistinctTimesAndLocksPhoneOnlyMembers() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            reach(app, "schedule", "ScheduleIntro", "scheduleContinue", "ScheduleForm");
            assertEquals("PHONE", value(app, "communication_method"));
            // The locked field is found through the screen's field definitions, where its params
            // carry TDFieldOptionLocked.
            assertTrue(app.top().screen.fields.stream()
                    .anyMatch(f -> f.name.equals("communication_method") && f.params.contains("TDFieldOptionLocked")));

            // Picks 0 and 1 are both day 21 at hour 9, so only two of the three times differ and
            // the first submit must be refused; pick 2 is day 22 at hour 10.
            pick(app, "requested_dates.0", 21, 9);
            pick(app, "requested_dates.1", 21, 9);
            pick(app, "requested_dates.2", 22, 10);
            // Each picker shows its title, and its time starts where the dropdown's option does, inside the form's margin.
            assertNotNull(AppDriver.findText(app.top().contentLayout, "First choice"));
            // The third pick's formatted text and the dropdown's Phone option must start at the
            // same x, so both line up inside the form margin.
            assertEquals(textLeft(AppDriver.findText(app.top().contentLayout, "Phone")),
                    textLeft(AppDriver.findText(app.top().contentLayout, "12/22/26 10:00 AM")));
            app.tap("scheduleSubmit");
            // The validation alert is read straight after the tap with no wait, and the screen is
            // expected to stay ScheduleForm.
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Pick three different times", shadowOf(error).getMessage().toString());
            assertEquals("ScheduleForm", app.top().screen.name);

            error.dismiss();
            // Moving pick 1 to hour 11 gives day 21 at 9, day 21 at 11 and day 22 at 10, three
            // different times, so the second submit goes through.
            pick(app, "requested_dates.1", 21, 11);
            app.tap("scheduleSubmit");
            app.waitForScreen("ScheduleSent");
            JSONObject sent = new JSONObject(app.server.last("appointments/request").text());
            assertEquals("PHONE", sent.get("method_of_delivery"));
            assertEquals("Scheduled", sent.get("mode_of_delivery"));
            // The actual text is the message argument, so a failed endsWith prints it.
            assertTrue(text(app, "received"), text(app, "received").endsWith(" by PHONE (Scheduled)"));
        }
    }

    @Test
    public void serviceRequestTurnsOnBluetoothThenLocationThenAsksForItsPermission() throws Exception {
        // Bluetooth and location are off before the app starts, so the request must first ask to
        // enable Bluetooth, then to turn location on, then for the permission.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(false);
        try (AppDriver app = AppDriver.start()) {
            reach(app, "services", "ServiceRequest");
            app.tap("requestServicesButton");
            // Reading the next started-for-result intent takes it off the shadow activity's queue.
            Intent enable = shadowOf(app.activity).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

            // The user lets Bluetooth on: the adapter reports its new state.
            shadowOf(bluetooth).setEnabled(true);
            // The adapter is switched on before the broadcast is sent, so anything that queries it
            // on receipt finds it enabled.
            app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
            // The device's location is off: Play services' resolution opens the location settings, where the user turns it on.
            AppDriver.waitUntil("the location settings", () -> shadowOf(app.activity).getLastIntentSenderRequest() != null);
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
            // Location is switched on before the result arrives, so a recheck made on the result
            // sees it on.
            shadowOf(location).setLocationEnabled(true);
            // onActivityResult is protected on Activity, so it is called through ReflectionHelpers
            // with request code 357418, RESULT_OK and no data.
            ReflectionHelpers.callInstanceMethod(app.activity, "onActivityResult", ClassParameter.from(int.class, 357418),
                    ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
            AppDriver.waitUntil("the location permission request",
                    () -> shadowOf(app.activity).getLastRequestedPermission() != null);
            // The permission is requested with code 12345, the same code the result below is
            // delivered with, and the screen stays ServiceRequest until then.
            assertEquals(12345, shadowOf(app.activity).getLastRequestedPermission().requestCode);
            assertEquals("ServiceRequest", app.top().screen.name);

            // The user allows the location permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            app.activity.onRequestPermissionsResult(12345, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            app.waitForScreen("ServicesReady");
            // After the granted result, the activity's isRequestingPermissions flag is back to
            // false.
            assertFalse(app.activity.isRequestingPermissions);
        }
    }

    @Test
    public void consultSearchStartsAtTheStateTheDeviceIsIn() throws Exception {
        // Fine location is granted before start, so the consult search can read the location
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (AppDriver app = AppDriver.start()) {
            // The member took the location tip on an earlier visit; the device is in Chicago.
            SdkCore.setBooleanPref("pref_location_allowed", true);
            AppDriver.locate(41.8781, -87.6298);
            reach(app, "consult", "ConsultSearch");
            // The state field fills only after the location lookup, so it is polled; it shows the
            // full state name while the request sends the two-letter code.
            AppDriver.waitUntil("the state the device is in", () -> ((TdFieldView) app.field("state")).getText().equals("Illinois"));
            app.tap("findDoctor");
            app.waitForScreen("ConsultResults");
            JSONObject search = new JSONObject(app.server.last("consults/search").text());
            assertEquals("IL", search.get("state"));
            assertEquals(41.8781, search.getDouble("geoLat"), 1e-9);
            assertEquals(-87.6298, search.getDouble("geoLon"), 1e-9);
            // The accuracy is checked along with latitude and longitude, each to 1e-9, so the
            // request carries the located values exactly.
            assertEquals(5, search.getDouble("geoAccuracy"), 1e-9);
            // The preference is removed so it does not reach later tests, since preferences
            // outlive a test.
            SdkCore.preferences.edit().remove("pref_location_allowed").commit();
        }
    }

    @Test
    public void consultSearchFiltersTheStatesAndSendsThePickedOne() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            reach(app, "consult", "ConsultSearch");
            // Typing ill narrows the state options: Current Location stays as an entry, while
            // Ohio, which does not match, is no longer shown.
            app.type("state", "ill");
            View page = app.top().contentLayout;
            assertNotNull(AppDriver.findText(page, "Current Location"));
            assertNull(AppDriver.findText(page, "Ohio"));
            // Tapping the shown option stores its code, so the request below carries IL rather
            // than the typed text.
            AppDriver.tap(AppDriver.findText(page, "Illinois"));

            app.tap("findDoctor");
            app.waitForScreen("ConsultResults");
            assertEquals("IL", new JSONObject(app.server.last("consults/search").text()).get("state"));
            assertEquals("Licensed in IL: Dr. Rivera, Dr. Okafor", text(app, "received"));
        }
    }

    @Test
    public void consultSearchRefusesAStateThatIsNoOption() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            reach(app, "consult", "ConsultSearch");
            // A value that matches no option fails validation on the tap: an alert names the
            // field, and app.server records no consults/search request.
            app.type("state", "Ohioo");
            app.tap("findDoctor");
            assertEquals("State field is invalid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(app.server.last("consults/search"));
        }
    }
    /** Waits for the add-treatment modal, types the treatment into it and taps Add. */
    private static void addTreatment(AppDriver app, String... values) throws InterruptedException {
        // modalScreen is null until the modal opens, so the wait also checks that the modal is the
        // DermAddTreatment screen.
        AppDriver.waitUntil("the add-treatment modal", () -> app.activity.rootNavigator.modalScreen != null
                && "DermAddTreatment".equals(app.activity.rootNavigator.modalScreen.screen.name));
        FormController modal = app.activity.rootNavigator.modalScreen;
        for (int i = 0; i < values.length; i++) {
            // The value at index i goes to DERM_TREAT.(i + 1), so Acne, Cream and Twice Daily fill
            // DERM_TREAT.1, .2 and .3.
            EditText input = AppDriver.find(modal.fieldViews.get("DERM_TREAT." + (i + 1)), EditText.class);
            // Each input is focused before its text is set, as a user typing into it would be.
            input.requestFocus();
            input.setText(values[i]);
        }
        AppDriver.tap(modal.fieldViews.get("addTreatment"));
        // Waiting for modalScreen to become null lets callers read the underlying screen straight
        // after.
        AppDriver.waitUntil("the modal gone", () -> app.activity.rootNavigator.modalScreen == null);
    }

    /** Treatment history → Add a treatment: the first treatment, whose cell shows. */
    private static void addFirstTreatment(AppDriver app) throws InterruptedException {
        reach(app, "treatments", "TreatmentHistory");
        app.tap("add_treatment_link");
        addTreatment(app, "Acne", "Cream", "Twice Daily");
        // The new cell's key is the three values joined by hyphens, with a trailing YES, and later
        // steps use that key to find, edit and remove it.
        AppDriver.waitUntil("the treatment cell", () -> app.top().fieldViews.containsKey("Acne-Cream-Twice Daily-YES"));
    }

    /** Taps the treatment cell and the option of its dialog. */
    private static void treatmentOption(AppDriver app, String cell, String option) {
        app.tap(cell);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The option text is searched from the dialog window's decor view, so it is found wherever
        // the dialog lays it out.
        AppDriver.tap(AppDriver.findText(dialog.getWindow().getDecorView(), option));
    }

    @Test
    public void treatmentsComeFromTheModalAreRebuiltWhenShownAgainAndRemoved() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            addFirstTreatment(app);
            // The cell shows the condition in upper case on its first line, then the form and the
            // frequency on the next.
            assertNotNull(AppDriver.findText(app.top().contentLayout, "ACNE\nCream, twice daily"));
            assertFalse(app.top().fieldViews.containsKey("empty_treatment_history"));

            // Back home and in again: the cell is rebuilt from the values kept for the screen.
            app.activity.onBackPressed();
            app.waitForScreen("forms_home");
            app.tap("treatments");
            app.waitForScreen("TreatmentHistory");
            AppDriver.waitUntil("the rebuilt cell", () -> app.top().fieldViews.containsKey("Acne-Cream-Twice Daily-YES"));

            // Remove Treatment takes the cell away, and the empty-history field comes back in its
            // place.
            treatmentOption(app, "Acne-Cream-Twice Daily-YES", "Remove Treatment");
            assertFalse(app.top().fieldViews.containsKey("Acne-Cream-Twice Daily-YES"));
            assertTrue(app.top().fieldViews.containsKey("empty_treatment_history"));
        }
    }

    @Test
    public void theTreatmentModalClosedBlankAddsNothing() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            reach(app, "treatments", "TreatmentHistory");
            app.tap("add_treatment_link");
            AppDriver.waitUntil("the add-treatment modal", () -> app.activity.rootNavigator.modalScreen != null);
            // The modal is closed by its navigator's close button without anything being entered.
            AppDriver.tap(app.activity.rootNavigator.modalScreen.navigator.getCloseButton());
            AppDriver.waitUntil("the modal gone", () -> app.activity.rootNavigator.modalScreen == null);
            // The full key set is compared, so a leftover treatment cell or any other extra field
            // fails the check.
            assertEquals("[treatmentIntro, add_treatment_link, empty_treatment_history]", app.top().fieldViews.keySet().toString());
        }
    }

    @Test
    public void anEditedTreatmentReplacesItsCell() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            addFirstTreatment(app);

            treatmentOption(app, "Acne-Cream-Twice Daily-YES", "Edit Treatment");
            // The modal opens with the treatment's values.
            AppDriver.waitUntil("the treatment in the modal", () -> app.activity.rootNavigator.modalScreen != null && "Cream".equals(
                    ((TdFieldView) app.activity.rootNavigator.modalScreen.fieldViews.get("DERM_TREAT.2")).getFieldValue()));
            // The new values overwrite the fields; the cell is then keyed by them and the old key
            // must be gone, which shows the edit replaced the cell rather than adding one.
            addTreatment(app, "Acne", "Gel", "Once Daily");
            AppDriver.waitUntil("the edited cell", () -> app.top().fieldViews.containsKey("Acne-Gel-Once Daily-YES"));
            assertFalse(app.top().fieldViews.containsKey("Acne-Cream-Twice Daily-YES"));
        }
    }
}
