package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Alerts the app shows: their words from the server's translations, and the server's errors. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private static AlertDialog shownAlert() throws InterruptedException {
        AppDriver.waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theServersTranslationsReplaceTheAppsWords() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("navigation", "navigation_home");
            View next = app.field("next");
            AppDriver.longPress(app.activity.rootNavigator.getBackButton());
            AlertDialog startOver = shownAlert();
            // settings.json translates "Okay"; "Start over?" keeps the app's own words.
            assertEquals("Got it", startOver.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("Start over?", shadowOf(startOver).getTitle().toString());
            // A tap on the page's button under the dialog goes to the dialog, not the page.
            AppDriver.tap(next, next.getWidth() / 2f, next.getHeight() / 2f);
            assertEquals("navigation_home", app.top().screen.name);
        }
    }

    @Test
    public void aFailedRequestShowsTheServersErrorInAnAlert() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.tap("getStarted");
            app.waitForScreen("home");
            // Links to the welcome page are opened at once, on any screen; the stand-in has no such screen.
            app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("gardafenmembers://app/screens/welcomePage")));
            AlertDialog error = shownAlert();
            assertTrue(app.server.last("screens/welcomePage") != null);
            assertEquals("Error", shadowOf(error).getTitle().toString());
            assertEquals("not found", shadowOf(error).getMessage().toString());
            assertEquals("home", app.top().screen.name);
        }
    }

    @Test
    public void anAnswerThatIsNoJsonShowsTheAppsErrorInTheServersWords() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("navigation", "navigation_home");
            // The stand-in answers this url action with plain text.
            app.tap("notice");
            AlertDialog error = shownAlert();
            assertTrue(app.server.last("navigation/notice.txt") != null);
            // getErrorMessage's text, as settings.json translates it.
            assertEquals("Something went wrong. Try again in a moment.", shadowOf(error).getMessage().toString());
        }
    }
}
