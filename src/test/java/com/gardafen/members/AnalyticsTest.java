/*
 * Robolectric tests that start the app with AppDriver against the local API server and check what
 * the root check and screen tracking send. The first test marks the app as already run and waits
 * for the attestation's "onSuccess" log. The second sets test-keys build tags, waits for the
 * warning dialog and checks the rooted-device report reached the server, then taps Continue and
 * looks for the tracked choice. The third waits for the home screen's view. Tracking hits are read
 * from the requests the server recorded.
 */
package com.gardafen.members;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Map;

import com.gardafen.members.sdk.SdkCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import safetynet.RootCheck;
import server.AccountEndpoints;

/** Screen views go to the tracker on the stand-in; the root check's diagnostics go to the app server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void rootCheckPassesOnACertifiedDevice() throws Exception {
        // The app ran on this device before: the root check runs from the second start on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_app_init_status", true).commit();
        try (AppDriver app = AppDriver.start()) {
            // waitUntil polls the logs for up to twenty seconds, so isRooted is only read once the
            // attestation has answered.
            AppDriver.waitUntil("the attestation", () -> ShadowLog.getLogs().stream().anyMatch(log -> "onSuccess".equals(log.msg)));
            assertFalse(SdkCore.isRooted);
        }
    }

    @Test
    public void rootCheckOnATestKeysBuildWarnsReportsAndSendsTheChoiceAndTheScreenViews() throws Exception {
        // The test-keys tag is what this test expects to make SdkCore.isRooted true once the check
        // runs.
        ShadowBuild.setTags("test-keys");
        try (AppDriver app = AppDriver.start()) {
            // The second start: the root check runs, with the warning screen the first start stored.
            AppDriver.launch();
            AppDriver.waitUntil("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(SdkCore.isRooted);
            AppDriver.waitUntil("the report taken", () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(
                    "postNotification: notifications/rooted_device/" + RootCheck.getDeviceInfo() + ", succeeded: true")));
            // The report must have reached the server itself, not just been logged as sent.
            synchronized (AccountEndpoints.ROOTED_DEVICES) {
                assertTrue(AccountEndpoints.ROOTED_DEVICES.contains(RootCheck.getDeviceInfo()));
            }
            // AppDriver.tap sends the touch to the topmost window, here the dialog, as a finger
            // would.
            AppDriver.tap(warning.getButton(AlertDialog.BUTTON_POSITIVE));
            AppDriver.waitUntil("the choice tracked", () -> hit(app, "e_a", "Continue Button Pressed") != null);
            // The Continue hit's dimension3 must name the root reason.
            assertTrue(hit(app, "e_a", "Continue Button Pressed").get("dimension3").contains("root"));
            assertTrue(hit(app, "action_name", "blocking") != null);
        }
    }

    @Test
    public void aScreenViewAfterStartUpReachesTheTrackerWithinTheDispatchInterval() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.tap("getStarted");
            app.waitForScreen("home");
            // Advancing the main looper's clock by two minutes lets the tracker's timed dispatch
            // run without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            AppDriver.waitUntil("the home screen's view", () -> hit(app, "action_name", "home") != null);
        }
    }

    /** The first hit this test's tracker stand-in got with this parameter value, or null. */
    private static Map<String, String> hit(AppDriver app, String parameter, String value) {
        // A request lacking the parameter gives null from query.get, which value.equals rejects,
        // so it never matches.
        return app.server.requests().stream().filter(r -> r.path.equals("piwik/piwik.php") && value.equals(r.query.get(parameter)))
                .map(r -> r.query).findFirst().orElse(null);
    }
}
