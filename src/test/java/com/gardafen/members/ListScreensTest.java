/*
 * Covers the list screens reached from lists_home: saved pharmacies, the pharmacy picker in its
 * list and map modes, providers, files, images and a templated list. Helpers open a screen by its
 * button, collect the TableRow children of its row layout, scroll to the footer, and flatten a
 * view's visible text into lines. The tests assert on that text, on content descriptions, on view
 * positions and on the JSON bodies that app.server recorded. Map behaviour goes through
 * ShadowMapView, ShadowGoogleMap and ShadowMarker, and modals through the activity's root
 * navigator, whose modalScreen is set only while a modal is open.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardafen.members.sdk.views.rows.TableRow;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.navigation.FormController;
import playservices.ShadowGoogleMap;
import playservices.ShadowMapView;
import playservices.ShadowMarker;

/** The list screens of Home → Lists and details: their rows, footers and taps. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /** Opens Home → Lists and details, then taps its button to the named screen. */
    static FormController open(AppDriver app, String button, String screen) throws InterruptedException {
        // Every call starts from lists_home, so one helper serves each list test; it returns the
        // screen that waitForScreen hands back.
        app.open("lists", "lists_home");
        app.tap(button);
        return app.waitForScreen(screen);
    }

    /** The rows of the top list screen, in order. */
    static List<TableRow> rows(FormController screen) {
        List<TableRow> rows = new ArrayList<>();
        // Only TableRow children count, so the empty view, the footer and any other children of
        // rowLayouts are skipped, and a list without rows gives an empty result.
        for (int i = 0; i < screen.rowLayouts.getChildCount(); i++) {
            if (screen.rowLayouts.getChildAt(i) instanceof TableRow) {
                rows.add((TableRow) screen.rowLayouts.getChildAt(i));
            }
        }
        return rows;
    }

    /** The user scrolls down to the end of the list, where its footer stands. */
    static void toTheEnd(FormController screen) {
        // The footer is the last child of rowLayouts; with no children, getChildAt(-1) returns
        // null.
        AppDriver.reveal(screen.rowLayouts.getChildAt(screen.rowLayouts.getChildCount() - 1));
    }

    /** All shown text in the view, one text a line. */
    static String text(View view) {
        // A hidden or gone view adds nothing, and its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // A TextView ends the recursion and adds its text plus a newline, so a row with a
            // visible name and address gives the name, a newline, the address and a newline.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // A ViewGroup adds its children's text in child order; a view that is neither a TextView
        // nor a group adds an empty string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void savedPharmaciesListTheirRowsAndTheFooterOpensTheAddSearch() throws Exception {
        // The app ran on this device before: rows speak their address from the second start on.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_app_init_status", true).commit();
        try (AppDriver app = AppDriver.start()) {
            FormController list = open(app, "pharmacies", "PharmacyList");
            List<TableRow> rows = rows(list);
            assertEquals(2, rows.size());
            assertTrue("the rows are in sight once the screen is in", AppDriver.seen(rows.get(0)));
            // The row's own text is the message, so a failure shows what the row holds.
            assertTrue(text(rows.get(0)), text(rows.get(0)).contains("Main Street Pharmacy\n1 Main St\nSpringfield, IL 62701"));
            assertTrue(text(rows.get(1)).contains("Mail Order Rx"));
            // The content description joins the name, the full address and the hours with periods;
            // the address is spoken because of the preference set above.
            assertEquals("Main Street Pharmacy. 1 Main St Springfield, IL 62701. 24 hour location.", rows.get(0).getContentDescription());
            // The list screen is also a RowAdapter, whose emptyView carries a heading here even
            // though rows exist.
            assertEquals("Your pharmacies", ((app.screens.RowAdapter) list).emptyView.getText().toString());

            // The footer sits below the rows, so the list is scrolled to it before its Add a
            // Pharmacy text is tapped.
            toTheEnd(list);
            AppDriver.tap(AppDriver.findText(list.rowLayouts, "Add a Pharmacy"));
            AppDriver.waitUntil("the add search modal", () -> app.activity.rootNavigator.hasModal());
            assertEquals("PharmacyAddSearch", app.activity.rootNavigator.modalScreen.screen.name);
            View close = app.activity.rootNavigator.modalScreen.navigator.getCloseButton();
            assertTrue("the modal's close button", AppDriver.seen(close));
            AppDriver.tap(close);
            // Closing the modal leaves PharmacyList on top.
            AppDriver.waitUntil("the modal closed", () -> !app.activity.rootNavigator.hasModal());
            assertEquals("PharmacyList", app.top().screen.name);
        }
    }

    @Test
    public void withoutPharmaciesTheListSaysSoAndTheFooterTakesTheServersText() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController list = open(app, "noPharmacies", "PharmacyList");
            // No TableRow is built, while the empty view's text and the footer's text come from
            // the server's answer.
            assertTrue(rows(list).isEmpty());
            assertEquals("You have no saved pharmacies", ((app.screens.RowAdapter) list).emptyView.getText().toString());
            assertNotNull(AppDriver.findText(list.rowLayouts, "Add your first pharmacy"));
        }
    }

    @Test
    public void theChosenPharmacyStandsAboveTheForm() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController selected = open(app, "selectedPharmacy", "PharmacySelected");
            // The chosen pharmacy's cell is the first child of the content layout, and the rxNote
            // field must come after it.
            View cell = selected.contentLayout.getChildAt(0);
            assertTrue(text(cell), text(cell).contains("Main Street Pharmacy\n1 Main St\nSpringfield, IL 62701\n24 Hours\n"));
            assertNotNull(AppDriver.findText(cell, "0.8 mi"));
            assertTrue(selected.contentLayout.indexOfChild(app.field("rxNote")) > 0);
            // The screen's action data carries the chosen pharmacy's id.
            assertEquals("p1", selected.screen.action.data.getString("id"));
        }
    }

    @Test
    public void pharmacyPickerListsThePharmaciesAndSendsTheChosenOne() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController picker = open(app, "pharmacyPicker", "PharmacyPicker");
            // Tapping List in the mode switch hides the map; the wait checks that the map field is
            // no longer seen.
            AppDriver.tap(AppDriver.findText(app.field("mode"), "List"));
            AppDriver.waitUntil("the list in place of the map", () -> !AppDriver.seen(picker.fieldViews.get("map")));
            // Each list row is a field named pharmacy_ plus its index, whose visible text is the
            // name, then the address.
            assertEquals("Oak Pharmacy\n5 Oak Ave\n", text(app.field("pharmacy_0")));
            assertEquals("Elm Drugs\n8 Elm St\n", text(app.field("pharmacy_1")));
            int[] name = new int[2];
            int[] address = new int[2];
            TextView storeName = AppDriver.findText(app.field("pharmacy_0"), "Oak Pharmacy");
            // Window positions of the name and the address: the address must start at or below the
            // name's bottom edge.
            storeName.getLocationInWindow(name);
            TextView storeAddress = AppDriver.findText(app.field("pharmacy_0"), "5 Oak Ave");
            storeAddress.getLocationInWindow(address);
            assertTrue("the address under the name", address[1] >= name[1] + storeName.getHeight());
            // The name is set apart by a different Typeface object and a larger text size.
            assertTrue("the name set apart", storeName.getTypeface() != storeAddress.getTypeface() && storeName.getTextSize() > storeAddress.getTextSize());
            // The name array is reused for the second row's name, whose top must lie at least 16
            // dp below the first row's address bottom; at density 2 that is 32 px.
            AppDriver.findText(app.field("pharmacy_1"), "Elm Drugs").getLocationInWindow(name);
            assertTrue("a space between the rows", name[1] - address[1] - storeAddress.getHeight() >= 16 * storeName.getResources().getDisplayMetrics().density);

            ViewGroup row = (ViewGroup) app.field("pharmacy_1");
            // the row's click overlay, on top of its texts, draws no shade over them until pressed
            View overlay = row.getChildAt(row.getChildCount() - 1);
            // rectColours lists the colours the overlay draws; >>> 24 keeps only the alpha byte,
            // so 0x00FFFFFF gives 0, fully transparent.
            assertTrue(AppDriver.rectColours(overlay).stream().allMatch(colour -> colour >>> 24 == 0));
            // Tapping the overlay selects row 1, whose vendor id and view text are then sent.
            AppDriver.tap(overlay);
            app.tap("submit");
            app.waitForScreen("PharmacySaved");
            org.json.JSONObject sent = new org.json.JSONObject(app.server.last("pharmacies/select").text());
            assertEquals("V-p8", sent.getString("erx_vendor_id"));
            // pharmacy_view holds the address and phone lines, and the saved screen shows the same
            // text after a numbered heading.
            String view = "Elm Drugs\n8 Elm St\nSpringfield, IL 62701\nPhone (555) 333-4444";
            assertEquals(view, sent.getString("pharmacy_view"));
            assertEquals("Pharmacy 1 saved:\n" + view + "\n", text(app.field("chosenPharmacy")));
        }
    }

    @Test
    public void findAPharmacyShowsAMarkerForEachPharmacyAndTheTappedOneIsUsed() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            open(app, "pharmacyPicker", "PharmacyPicker");
            View view = app.field("map");
            // mapOf is null until the map exists and the markers come later, so both are polled.
            AppDriver.waitUntil("the map's markers", () -> ShadowMapView.mapOf(view) != null && !ShadowMapView.mapOf(view).markers().isEmpty());
            ShadowGoogleMap map = ShadowMapView.mapOf(view);
            List<Marker> markers = map.markers();
            assertEquals("the camera takes in the pharmacies", -89.645, map.getCameraPosition().target.longitude, 1e-9);
            // There are three markers, titled by pharmacy id; marker 1 has title p8 at the given
            // position.
            assertEquals(3, markers.size());
            assertEquals("p8", markers.get(1).getTitle());
            assertEquals(new LatLng(39.78, -89.64), markers.get(1).getPosition());

            // One pin touched, then another: the second's card takes the first one's place.
            for (Marker marker : new Marker[]{markers.get(2), markers.get(0)}) {
                // map.point projects the marker's LatLng to a pixel in the map view, which must
                // lie inside the view's visible rect before it is tapped there.
                android.graphics.PointF pin = map.point(marker.getPosition());
                Rect shown = new Rect();
                assertTrue("the pin is drawn in sight on the map", view.getLocalVisibleRect(shown) && shown.contains((int) pin.x, (int) pin.y));
                AppDriver.tap(view, pin.x, pin.y);
                String card = "pharmacyCard_" + markers.indexOf(marker);
                AppDriver.waitUntil("the pharmacy's card", () -> app.top().fieldViews.get(card) != null && AppDriver.seen(app.top().fieldViews.get(card)));
            }
            // Only the last tapped marker, 0, is checked for hue 180; marker 1, never tapped,
            // keeps HUE_RED, which is 0.
            assertEquals("the tapped pin stands out", 180f, ((ShadowMarker) Shadow.extract(markers.get(0))).hue(), 0f);
            assertEquals(BitmapDescriptorFactory.HUE_RED, ((ShadowMarker) Shadow.extract(markers.get(1))).hue(), 0f);
            // After the taps the camera is centred on the marker tapped last.
            assertEquals(markers.get(0).getPosition(), map.getCameraPosition().target);
            // getGlobalVisibleRect returns true only when part of the card is on screen.
            AppDriver.waitUntil("the pharmacy's card", () -> app.top().fieldViews.get("pharmacyCard_0") != null
                    && app.top().fieldViews.get("pharmacyCard_0").getGlobalVisibleRect(new Rect()));
            assertEquals("Oak Pharmacy\n5 Oak Ave\n", text(app.field("pharmacyCard_0")));
            // The card's parent holds only this card, then the manual-entry link and the button,
            // so the earlier card was replaced rather than kept.
            assertEquals("one card, then the link and the button", "Oak Pharmacy\n5 Oak Ave\nEnter a pharmacy by hand\nUse this pharmacy\n", text((View) app.field("pharmacyCard_0").getParent()));
            Rect name = new Rect();
            Rect address = new Rect();
            AppDriver.findText(app.field("pharmacyCard_0"), "Oak Pharmacy").getGlobalVisibleRect(name);
            AppDriver.findText(app.field("pharmacyCard_0"), "5 Oak Ave").getGlobalVisibleRect(address);
            // The name and address rects must not overlap, so the card lays the two texts out
            // apart.
            assertFalse("the card's name and address apart", Rect.intersects(name, address));
            app.tap("map_submit");
            app.waitForScreen("PharmacySaved");
            // Marker 0's pharmacy has no eRx vendor, so the request sends its pharmacy_id, p7, in
            // place of a vendor id.
            assertEquals("no eRx vendor: its id", "p7", new org.json.JSONObject(app.server.last("pharmacies/select").text()).getString("pharmacy_id"));
        }
    }

    @Test
    public void usingNoPharmacyIsRefused() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            open(app, "pharmacyPicker", "PharmacyPicker");
            AppDriver.tap(AppDriver.findText(app.field("mode"), "List"));
            // Submitting with no row chosen brings up an error alert and keeps PharmacyPicker on
            // top.
            app.tap("submit");
            AppDriver.waitUntil("the error alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("PharmacyPicker", app.top().screen.name);
        }
    }

    @Test
    public void providerRowsShowTheCellsAndTheProfileOpensAsAModal() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            List<TableRow> rows = rows(open(app, "providers", "ProviderList"));
            assertTrue(AppDriver.seen(rows.get(0)));
            String first = text(rows.get(0));
            // The first row's text must hold the name, the languages, the place, the availability
            // and the visit type.
            assertTrue(first, first.contains("Dr. Ana Lee") && first.contains("Languages: English, Spanish")
                    && first.contains("Springfield, IL") && first.contains("Available now") && first.contains("Virtual primary care"));
            assertTrue(text(rows.get(1)), text(rows.get(1)).contains("Not accepting new patients"));
            // A provider who is not accepting new patients gets a row that is not clickable.
            assertFalse(rows.get(1).isClickable());

            AppDriver.tap(AppDriver.findText(rows.get(0), "Virtual primary care"));
            // The tip opens as a PopupWindow, found as the application's latest popup, and it must
            // be showing with its explanation text.
            PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(tip.isShowing() && text(tip.getContentView()).contains("Sees you by video"));

            AppDriver.tap(AppDriver.findText(rows.get(0), "Profile")); // the touch outside the tip closes it
            AppDriver.tap(AppDriver.findText(rows.get(0), "Profile"));
            AppDriver.waitUntil("the profile modal", () -> app.activity.rootNavigator.hasModal());
            FormController profile = app.activity.rootNavigator.modalScreen;
            // The profile modal is identified by screen.identifier, and its data carries the
            // tapped row's cell_data.
            assertEquals("ConsultationBhProviderProfile", profile.screen.identifier);
            assertEquals("Dr. Ana Lee", ((org.json.JSONObject) profile.screen.data.get("cell_data")).getString("title"));
            assertTrue("the profile's close button", AppDriver.seen(profile.navigator.getCloseButton()));
        }
    }

    @Test
    public void theProviderFilterGoesWithTheListsNextRequestAndASecondStateFilters() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController list = open(app, "providers", "ProviderList");
            // Typing wi and filtering leaves a single row; after that, the list keeps WI as its
            // own filter.
            app.type("state", "wi");
            app.tap("filter");
            AppDriver.waitUntil("the list of Wisconsin", () -> rows(app.top()).size() == 1);
            assertTrue(text(rows(list).get(0)).contains("Dr. Bo Kim"));
            app.tap("filter"); // the reloaded field is empty: the list's filter names the state
            // Two providers requests must be recorded, the first load and this reload, and the
            // reload's body carries WI.
            AppDriver.waitUntil("the second request", () -> app.server.requests().stream().filter(r -> r.path.equals("providers")).count() == 2);
            assertEquals("WI", new org.json.JSONObject(app.server.last("providers").text()).getString("state"));
            // The next typing waits until the filter button is out of its progress state.
            AppDriver.waitUntil("the button's progress finished", () -> app.field("filter").isEnabled());
            app.type("state", "il");
            app.tap("filter"); // a second state typed goes before the list's filter
            AppDriver.waitUntil("the list of Illinois", () -> text(rows(app.top()).get(0)).contains("Dr. Ana Lee"));
            // A newly typed state is sent as typed, il in lower case, rather than the list's WI.
            assertEquals("il", new org.json.JSONObject(app.server.last("providers").text()).getString("state"));
        }
    }

    @Test
    public void aFileRowWritesTheAttachmentAndOpensIt() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController list = open(app, "files", "FilesList");
            assertEquals("Your files", ((app.screens.RowAdapter) list).emptyView.getText().toString());
            // Of the files the server lists, only the one with content becomes a row.
            assertEquals("a file without content is left out", 1, rows(list).size());
            TableRow row = rows(list).get(0);
            assertTrue(text(row).contains("visit-summary.pdf"));

            AppDriver.tap(row);
            // Tapping the row starts an ACTION_VIEW intent with the type application/pdf.
            Intent view = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            // The attachment is written under the Download folder of the external files dir, and
            // its bytes are read back as UTF-8 text.
            File file = new File(app.activity.getExternalFilesDir("Download"), "visit-summary.pdf");
            assertEquals("%PDF-1.4 visit summary", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void imagesListTheirRowsAndTheFooterPicksAFileForThePhotoModal() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController list = open(app, "photos", "ImagesList");
            List<TableRow> rows = rows(list);
            assertEquals("Your images", ((app.screens.RowAdapter) list).emptyView.getText().toString());
            assertTrue(text(rows.get(1)), text(rows.get(1)).contains("Insurance card\nFront side"));
            // Row 1 shows the insurance card's name and side, and it is not clickable.
            assertFalse(rows.get(1).isClickable());
            assertTrue(AppDriver.seen(rows.get(1)));

            AppDriver.tap(AppDriver.findText(list.rowLayouts, "Add File"));
            // The footer starts ACTION_OPEN_DOCUMENT for a result; the test then writes a file
            // into the cache dir and returns its file Uri as the picked document.
            ShadowActivity.IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
            File picked = new File(app.activity.getCacheDir(), "rash.png");
            Files.write(picked.toPath(), "rash-bytes".getBytes(StandardCharsets.UTF_8));
            shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            AppDriver.waitUntil("the photo modal", () -> app.activity.rootNavigator.hasModal());
            FormController modal = app.activity.rootNavigator.modalScreen;
            assertEquals("ImagesPhotoModal", modal.screen.name);
            assertTrue("the modal's close button", AppDriver.seen(modal.navigator.getCloseButton()));

            // The name is set on the EditText inside the photoName field.
            AppDriver.find(modal.fieldViews.get("photoName"), android.widget.EditText.class).setText("Rash on leg");
            AppDriver.tap(modal.fieldViews.get("addToConsultButton"));
            // Waits until the modal is gone, ImagesList is on top with three rows and the
            // navigator has stopped transitioning, so the rows read next are the final list.
            AppDriver.waitUntil("the list with the upload", () -> !app.activity.rootNavigator.hasModal()
                    && "ImagesList".equals(app.top().screen.name) && rows(app.top()).size() == 3
                    && !app.activity.rootNavigator.transitioning);
            List<TableRow> updated = rows(app.top());
            assertEquals(3, updated.size());
            // The new row shows the typed name and the uploaded file name, which ends in .jpg
            // although the picked file is .png.
            assertTrue(text(updated.get(2)), text(updated.get(2)).contains("Rash on leg\nrash.jpg"));
            String body = app.server.last("photo_uploads").text();
            // The photo_uploads body must carry the typed name with the .jpg file name and the
            // picked file's bytes.
            assertTrue(body, body.contains("name=Rash on leg; filename=\"rash.jpg\"") && body.contains("rash-bytes"));
            // After the upload the footer must still open the document picker.
            toTheEnd(app.top());
            AppDriver.tap(AppDriver.findText(app.top().rowLayouts, "Add File"));
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(app.activity).getNextStartedActivityForResult().intent.getAction());
        }
    }

    @Test
    public void anImageRowRunsItsAction() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // The first image row is clickable, and its action opens the Image screen.
            AppDriver.tap(rows(open(app, "photos", "ImagesList")).get(0));
            app.waitForScreen("Image");
        }
    }

    @Test
    public void templatedListBuildsAFieldForEachDataRow() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController list = open(app, "templated", "Templated");
            // Each data row gets a field named doctor_ plus its index, holding that row's text.
            assertEquals("Dr. Ana Lee\n", text(app.field("doctor_0")));
            assertEquals("Dr. Bo Kim\n", text(app.field("doctor_1")));
            // Field 2 of the screen's definitions takes its title from the second doctor.
            assertEquals("Dr. Bo Kim", list.screen.fields.get(2).title); // a rule for the row itself
            // Its actionEventStates holds a states array whose entries name tags: the first names
            // doctor_1 alone, the second names three tags joined by |.
            org.json.JSONArray states = ((org.json.JSONArray) list.screen.fields.get(2).data.get("actionEventStates"))
                    .getJSONObject(0).getJSONArray("states");
            assertEquals("doctor_1", states.getJSONObject(0).getString("tags"));
            assertEquals("doctor_0|badge_0|badge_1", states.getJSONObject(1).getString("tags"));
        }
    }
}
