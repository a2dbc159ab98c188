/*
 * Checks how the app starts against the API server. The first test starts the app together with a
 * server and goes from the launch screen to home. The second test launches with no server
 * listening, so the app lands on the blocking screen. It then starts an ApiServer on the driver's
 * port and data and retries to reach the launch screen.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.navigation.FormController;
import server.ApiServer;

/** The launcher against the API server stand-in: the blocking screen, then the launch screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheLaunchScreenFromTheServer() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            View title = app.field("welcomeTitle");
            assertEquals("Welcome to your health plan", ((TextView) title).getText().toString());
            // Showing the launch screen must also have triggered the background download request.
            assertTrue(app.server.last("screens/background_download") != null);
            app.tap("getStarted");
            FormController home = app.waitForScreen("home");
            // After Get started the stack holds two screens, launch with home on top of it.
            assertEquals(2, app.activity.rootNavigator.screenStack.size());
            assertTrue(home.fieldViews.containsKey("fieldDisplay"));
        }
    }

    @Test
    public void retryReachesTheLaunchScreenOnceTheServerIsUp() throws Exception {
        // No server is running yet, so the first load fails and the app shows the blocking screen.
        MainActivity activity = AppDriver.launch();
        FormController blocking = AppDriver.waitForScreen(activity, "blocking");
        View retry = blocking.fieldViews.get("retryButton");
        // The retry button is tapped only once it is visible.
        AppDriver.waitUntil("the retry button", () -> retry.getVisibility() == View.VISIBLE);

        // The server comes up only now and is closed when the block exits.
        try (ApiServer server = new ApiServer(AppDriver.PORT, AppDriver.DATA)) {
            AppDriver.tap(retry);
            AppDriver.waitForScreen(activity, "launch");
        }
    }
}
