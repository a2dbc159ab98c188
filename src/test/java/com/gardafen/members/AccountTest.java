/*
 * Robolectric tests that drive the app through AppDriver against an in-process ApiServer, then
 * check both the requests the client sent and what it stored. Each test starts its own AppDriver
 * in try-with-resources, so the app is closed even when an assertion fails. Most tests begin with
 * logIn and then read the server's latest request for a path; a null from last means that path was
 * never requested. The tests cover a good and a bad login, logout from the session timer, the
 * biometric lock on return, a device without biometrics, and push-token registration.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gardafen.members.sdk.MembersSdk;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.SdkCore;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowAlertDialog;

import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.LogoutTimerAlarmService;

import app.api.AuthToken;
import server.AccountEndpoints;
import server.ApiServer;

/** Login and logout from the account screen, against the stand-in's members. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Logs in from Home → Account and session as the stand-in's member, up to the logged-in home. */
    static void logIn(AppDriver app) throws Exception {
        app.open("account", "account_home");
        app.type("username", "alex.morgan");
        app.type("password", "Harbor-42");
        app.tap("loginButton");
        // Waiting for member_home means the login request has been made before any caller reads
        // it.
        app.waitForScreen("member_home");
    }

    @Test
    public void loginStoresTheSessionAndShowsTheLoggedInScreens() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            logIn(app);
            // The login body is JSON, and the password arrives exactly as typed.
            JSONObject posted = new JSONObject(app.server.last("authentication/login").text());
            assertEquals("Harbor-42", posted.getString("password"));
            assertTrue(MembersSdk.hasActiveSession());
            assertEquals("Alex", SdkCore.currentSession.getFirstName());
            // The logged-in background download sends the member's id and the JWT just stored as a
            // bearer token.
            ApiServer.Request download = app.server.last("screens/logged_in_background_download");
            assertEquals("M-1001", new JSONObject(download.text()).getString("logged_in_member_id"));
            assertEquals("Bearer " + SdkCore.httpClient.jwtAuth.token, download.header("Authorization"));
        }
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStoresNoSession() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("account", "account_home");
            // The token object is kept so that assertSame can show the failed login left the very
            // same object in place, not even an equal replacement.
            AuthToken before = SdkCore.httpClient.jwtAuth;
            app.type("username", "alex.morgan");
            // This password differs from the right one only in its first letter's case, so the
            // test also shows the check is case-sensitive.
            app.type("password", "harbor-42");
            app.tap("loginButton");
            // The error alert comes up after the server answers, so the test waits for it before
            // reading its message.
            AppDriver.waitUntil("the error alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Invalid username and/or password.", shadowOf(alert).getMessage().toString());
            assertSame(before, SdkCore.httpClient.jwtAuth);
            assertNull(app.server.last("screens/logged_in_background_download"));
            assertEquals("account_home", app.top().screen.name);
        }
    }

    @Test
    public void sessionEndLogsOutOnTheServerAndGoesBackToTheLaunchScreen() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            logIn(app);
            // The token is read before logout, because logout clears jwtAuth.
            String jwt = SdkCore.httpClient.jwtAuth.token;
            // The alarm's receiver starts the logout service, but Robolectric does not run started
            // services by itself, so the next line runs it.
            AppDriver.fireAlarm(app.activity, LogoutAlarmReceiver.class);
            AppDriver.runStartedService(LogoutTimerAlarmService.class);
            app.waitForScreen("launch");
            AppDriver.waitUntil("the logout call", () -> app.server.last("authentication/logout") != null);
            ApiServer.Request logout = app.server.last("authentication/logout");
            // Logout is a DELETE carrying the session's bearer token, and afterwards the server's
            // SESSIONS map no longer holds that token.
            assertEquals("DELETE", logout.method);
            assertEquals("Bearer " + jwt, logout.header("Authorization"));
            assertFalse(AccountEndpoints.SESSIONS.containsKey(jwt));
            // The credentials are cleared after the logout call, not with it, hence the wait.
            AppDriver.waitUntil("the credentials cleared", () -> SdkCore.httpClient.jwtAuth == null);
            assertFalse(MembersSdk.hasActiveSession());
        }
    }

    @Test
    public void biometricSignInLocksTheAppOnReturnUntilTheFingerprintIsVerified() throws Exception {
        Application device = RuntimeEnvironment.getApplication();
        // The fingerprint feature and a BiometricManager that can authenticate are set up before
        // AppDriver.start, so the app sees them from its first check.
        shadowOf(device.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowBiometricManager) Shadow.extract(device.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        try (AppDriver app = AppDriver.start()) {
            logIn(app);
            app.tap("securityButton");
            app.waitForScreen("account_biometrics");
            // Turning the switch on opens a biometric prompt; biometrics count as enabled only
            // once that prompt succeeds.
            app.tap("touchIDSwitch");
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            AppDriver.waitUntil("biometrics on", () -> SdkCore.currentSession.hasBiometricsEnabled());

            Instrumentation host = InstrumentationRegistry.getInstrumentation();
            // Drives the activity through pause, stop, restart, start and resume, then idles, the
            // way the app is left and reopened.
            Runnable leaveAndComeBack = () -> {
                host.callActivityOnPause(app.activity);
                host.callActivityOnStop(app.activity);
                host.callActivityOnRestart(app.activity);
                host.callActivityOnStart(app.activity);
                host.callActivityOnResume(app.activity);
                AppDriver.idle();
            };
            leaveAndComeBack.run();
            // Coming back with biometrics on puts the lock overlay up.
            assertTrue(app.activity.authOverlay.isOverlayVisible());
            // the lock prompt shows below the overlay's bar, on an opaque overlay that hides the page
            View overlay = app.activity.findViewById(R.id.gardafen_auth_overlay);
            int[] at = new int[2];
            // getLocationInWindow fills at with x then y, and only y is compared with
            // nav_bar_height.
            AppDriver.findText(overlay, "Verify it's you to go on.").getLocationInWindow(at);
            assertTrue(at[1] >= app.activity.getResources().getDimensionPixelSize(R.dimen.nav_bar_height));
            // An alpha of 255 is fully opaque; the cast expects the overlay's background to be a
            // plain ColorDrawable.
            assertEquals(255, Color.alpha(((ColorDrawable) overlay.getBackground()).getColor()));
            // a finger on the switch under the overlay touches the overlay: biometrics stay on
            app.tap("touchIDSwitch");
            assertTrue(SdkCore.currentSession.hasBiometricsEnabled());
            // A link that opens the app while it is locked is held until the fingerprint passes, then runs.
            app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("gardafenmembers://app/screens/account_link")));
            assertNull(app.server.last("screens/account_link"));
            assertEquals("account_biometrics", app.top().screen.name);
            // A cancelled prompt leaves the lock up; leaving the app and coming back prompts again.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel");
            AppDriver.idle();
            leaveAndComeBack.run();
            assertTrue(app.activity.authOverlay.isOverlayVisible());
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            // Once the prompt succeeds, the overlay goes and the held link then runs, requesting
            // and showing account_link.
            AppDriver.waitUntil("the overlay gone", () -> !app.activity.authOverlay.isOverlayVisible());
            app.waitForScreen("account_link");
            assertTrue(app.server.last("screens/account_link") != null);
        }
    }

    @Test
    public void securityScreenWithoutBiometricsKeepsTheSwitchOffAndSaysWhy() throws Exception {
        // A device with no biometric sensor: the switch can't be turned on.
        Application device = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(device.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        try (AppDriver app = AppDriver.start()) {
            logIn(app);
            app.tap("securityButton");
            app.waitForScreen("account_biometrics");
            // app.field returns the switch's view; a disabled switch, together with the visible
            // notice, is how the screen says biometrics can't be used.
            assertFalse(app.field("touchIDSwitch").isEnabled());
            assertEquals(android.view.View.VISIBLE, AppDriver.findText(app.activity.mainContent,
                    "To use Biometric Auth for the app, you must first have Biometric Auth enabled on your device.").getVisibility());
            assertFalse(SdkCore.currentSession.hasBiometricsEnabled());
        }
    }

    @Test
    public void loginRegistersThisInstallsPushToken() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            logIn(app);
            // Push registration happens after login without blocking it, so the test waits for the
            // request.
            AppDriver.waitUntil("the push registration", () -> app.server.last("push/register") != null);
            ApiServer.Request register = app.server.last("push/register");
            // The token posted under FirebaseToken is the one Firebase reports for this install,
            // sent with the new session's bearer token.
            assertEquals(FirebaseInstanceId.getInstance().getToken(), new JSONObject(register.text()).getString("FirebaseToken"));
            assertEquals("Bearer " + SdkCore.httpClient.jwtAuth.token, register.header("Authorization"));
        }
    }
}
