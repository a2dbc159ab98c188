/*
 * Exercises the input form reached by the fieldInput button: a valid submission, client-side
 * validation errors, values restored after leaving the screen, and a refusal returned by the
 * server. Each test types into fields through AppDriver, taps send, then checks the forms/submit
 * body recorded by app.server, the field error lines read through error, or the alert shown. The
 * plan list's colours are read by drawing the open list into a recording Canvas.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.gardafen.members.sdk.views.TdFieldView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home → Forms and input: the form's values go to the stand-in, whose answer is the next screen. */
@RunWith(RobolectricTestRunner.class)
public class FormSubmitTest {

    @Test
    public void sendPostsTheValuesAndShowsTheNextScreen() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldInput", "input_home");
            app.type("full_name", "Ann Lee");
            app.type("email", "ann@example.com");
            View list = AppDriver.openList(app.field("plan"));
            // the open list draws a background of its own (first, under its rows), over which its rows read
            int[] drawn = {0};
            // The Canvas draws into a real bitmap but its drawRoundRect only records, so the first
            // rounded rectangle painted (the list's own background, under its rows) is kept and
            // later ones are ignored.
            list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                    drawn[0] = drawn[0] == 0 ? paint.getColor() : drawn[0];
                }
            });
            // Alpha 0xFF means the background is opaque, which calculateContrast below requires;
            // it throws for a translucent background.
            assertEquals(0xFF, Color.alpha(drawn[0]));
            // The row text colour must reach a contrast ratio of at least 4.5 against the recorded
            // background.
            assertTrue(ColorUtils.calculateContrast(AppDriver.findText(list, "Gold plan").getCurrentTextColor(), drawn[0]) >= 4.5);
            AppDriver.pickIn(list, "Gold plan");
            app.tap("send");
            app.waitForScreen("input_sent");

            JSONObject sent = new JSONObject(app.server.last("forms/submit").text());
            assertEquals("Ann Lee", sent.get("full_name"));
            assertEquals("ann@example.com", sent.get("email"));
            // The picked label Gold plan is sent as its value, gold.
            assertEquals("gold", sent.get("plan"));
            // The reply screen numbers requests from 1 and repeats the name and the plan value.
            assertEquals("Request 1 for Ann Lee, plan gold", ((TextView) app.field("received")).getText().toString());
        }
    }

    @Test
    public void anInvalidFormShowsItsErrorsAndSendsNothing() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldInput", "input_home");
            // Only a malformed email is typed, so the other two fields stay empty and produce
            // their missing-field errors.
            app.type("email", "ann@");
            app.tap("send");

            assertEquals("Full name field is missing", error(app, "full_name"));
            assertEquals("Email field is invalid: Please enter a valid email address", error(app, "email"));
            assertEquals("Plan field is missing", error(app, "plan")); // its first option, empty, is no plan
            // Validation fails before anything is sent: no forms/submit request is recorded and
            // the screen stays input_home.
            assertNull(app.server.last("forms/submit"));
            assertEquals("input_home", app.top().screen.name);
        }
    }

    @Test
    public void savedValuesComeBackWhenTheScreenIsShownAgain() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldInput", "input_home");
            app.type("full_name", "Ann Lee");
            // Leaving and coming back rebuilds the screen, and the typed name must reappear from
            // saved values; it may fill after the screen shows, hence the wait.
            app.activity.onBackPressed();
            app.waitForScreen("home");
            app.tap("fieldInput");
            app.waitForScreen("input_home");

            AppDriver.waitUntil("the saved name", () -> "Ann Lee".equals(((TdFieldView) app.field("full_name")).getText()));
        }
    }

    @Test
    public void theServersRefusalShowsInAnAlert() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldInput", "input_home");
            app.type("full_name", "Ann Lee");
            // The server answers this email with a refusal whose message the alert shows.
            app.type("email", "ann@registered.com");
            app.pick("plan", "Gold plan");
            app.tap("send");
            // The alert appears only after the server's reply, so it is polled.
            AppDriver.waitUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

            assertEquals("ann@registered.com is already registered.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE)); // the user closes the alert
            // the refused request ends the button's progress: it can be tapped again
            assertTrue(app.field("send").isEnabled());
            // The refusal keeps the user on input_home.
            assertEquals("input_home", app.top().screen.name);
        }
    }

    /** The error line a field shows, or null while it shows none. */
    static String error(AppDriver app, String field) {
        // Returns null when the error line is GONE or INVISIBLE, so only a visible error counts; a
        // field that is not a TdFieldView fails the cast.
        TextView line = ((TdFieldView) app.field(field)).getErrorView();
        return line.getVisibility() == android.view.View.VISIBLE ? line.getText().toString() : null;
    }
}
