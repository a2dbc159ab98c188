/*
 * Checks the detail screens reached from Home → Lists and details. It reads both the screen's
 * field definitions through FormController and the views built for them. Screens open through
 * ListScreensTest's open helper, and text is read with its text helper. Each test starts its own
 * app in try-with-resources and leaves the server and screen stack to AppDriver.
 */
package com.gardafen.members;

import static com.gardafen.members.ListScreensTest.open;
import static com.gardafen.members.ListScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.RadioButtonsFieldView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.navigation.FormController;

/** The detail screens of Home → Lists and details: values from the screen's data, and choices. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    @Test
    public void detailDataFillsTheFieldsTextImageAndLink() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // open returns the screen's FormController. Its screen.fields holds the field
            // definitions, and fieldViews holds the views built from them.
            FormController details = open(app, "details", "Details");
            assertTrue(text(app.field("provider_name")).contains("Dr. Ana Lee"));
            assertTrue(text(app.field("summary")).contains("Sees adults and teens."));
            // getFieldByName looks the field up in the screen's definitions, so the link and image
            // checks read data, not views.
            FormField website = FormField.getFieldByName(details.screen.fields, "website");
            assertEquals("https://example.org/lee", website.links.get(0).url);
            assertEquals("lists/lee.png", FormField.getFieldByName(details.screen.fields, "photo").image);
            android.widget.ImageView photo = AppDriver.find(app.field("photo"), android.widget.ImageView.class);
            // The photo loads from the server after the screen is shown, so the drawable is null
            // at first.
            AppDriver.waitUntil("the photo from the server", () -> photo.getDrawable() != null);
            // A field with no detail data has no entry in fieldViews, so no view was built for it.
            assertFalse("a field without detail data gets no view", details.fieldViews.containsKey("fax"));
        }
    }

    /** Home → Lists and details → Push alert: types the provider's name and sends it. */
    private static void sendAlertFor(AppDriver app, String provider) throws InterruptedException {
        // Opens the alert form, types the name and taps openAlert. The caller waits for whatever
        // screen or alert follows.
        open(app, "pushAlert", "AlertForm");
        app.type("provider_name", provider);
        app.tap("openAlert");
    }

    @Test
    public void pushAlertFromARequestFillsTheProviderNameIntoItsAction() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            sendAlertFor(app, "Dr. Ana Lee");
            FormController alert = app.waitForScreen("PushAlert");
            assertTrue(text(app.field("alert_text")).contains("Dr. Ana Lee wrote to you"));
            FormField reply = FormField.getFieldByName(alert.screen.fields, "reply");
            // The provider's name is filled into the reply action's data as well as into the shown
            // text.
            assertEquals("Your visit with Dr. Ana Lee is confirmed", reply.action.data.getString("message_text"));
        }
    }

    @Test
    public void anAlertForNoProviderIsRefused() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // A name of only a space is treated as no provider: an error alert shows and the form
            // stays on top.
            sendAlertFor(app, " ");
            AppDriver.waitUntil("the error alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Which provider?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals("AlertForm", app.top().screen.name);
        }
    }

    @Test
    public void lastCompletedDateBecomesTheTitle() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            open(app, "lastCompleted", "LastCompleted");
            String title = text(app.field("last_completed_field"));
            // The title is checked by its prefix and year only, so the rest of the date's format
            // may vary.
            assertTrue(title, title.startsWith("Last Completed Date: ") && title.contains("2024"));
        }
    }

    @Test
    public void confirmIsEnabledOnceACategoryIsChosen() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            open(app, "categories", "ConfirmCategories");
            assertFalse(app.field("confirm_button").isEnabled());
            RadioButtonsFieldView categories = (RadioButtonsFieldView) app.field("categories");
            // Tapping the second option is enough to enable confirm, which then leads to
            // CategoryDone.
            AppDriver.tap(categories.getChildAt(1));
            assertTrue(app.field("confirm_button").isEnabled());
            app.tap("confirm_button");
            app.waitForScreen("CategoryDone");
        }
    }
}
