package com.gardafen.members;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.AccountEndpoints;

/** Screen views go to the tracker on the stand-in; the root check's diagnostics go to the app server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void rootCheckWithoutPlayServicesReportsItAndSendsTheScreenViews() throws Exception {
        // The app ran on this device before: the root check runs from the second start on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_app_init_status", true).commit();
        try (AppDriver app = AppDriver.start()) {
            AppDriver.waitUntil("the root check report", () -> app.server.requests().stream()
                    .anyMatch(r -> r.path.startsWith("notifications/root_check_not_available/play services package not found/")));
            AppDriver.waitUntil("the blocking screen's view", () -> hit("blocking"));
        }
    }

    @Test
    public void aScreenViewAfterStartUpReachesTheTrackerWithinTheDispatchInterval() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            synchronized (AccountEndpoints.HITS) {
                AccountEndpoints.HITS.clear(); // an earlier test's hits
            }
            app.tap("getStarted");
            app.waitForScreen("home");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            AppDriver.waitUntil("the home screen's view", () -> hit("home"));
        }
    }

    private static boolean hit(String screen) {
        synchronized (AccountEndpoints.HITS) {
            return AccountEndpoints.HITS.stream().anyMatch(hit -> screen.equals(hit.get("action_name")));
        }
    }
}
