/*
 * Drives each session timer end to end: a test logs in through AccountTest.logIn, fires one
 * receiver's alarm with AppDriver.fireAlarm, then has AppDriver.runStartedService run the service
 * that the alarm leads to. The outcomes are checked through AppDriver.waitUntil because they can
 * land after the service call returns. The checks read static state in SdkCore, the requests that
 * app.server recorded, and the AccountEndpoints.SESSIONS map that the server also uses.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.LogoutTimerAlarmService;
import com.gardafen.members.base.utils.timers.WarningAlarmReceiver;
import com.gardafen.members.base.utils.timers.WarningTimerAlarmService;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MembersSdk;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;
import com.gardafen.members.sdk.utils.JWTRefreshService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AccountEndpoints;

/** The alarms a login sets: the session warning and end, and the JWT refresh, fired through the alarm and service shadows. */
@RunWith(RobolectricTestRunner.class)
public class SessionTimersTest {

    @Test
    public void warningAlarmInTheBackgroundPostsTheSessionEndNotice() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            AccountTest.logIn(app);
            // Pausing the activity puts the app in the background, which is the case this test is
            // about.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
            AppDriver.fireAlarm(app.activity, WarningAlarmReceiver.class);
            AppDriver.runStartedService(WarningTimerAlarmService.class);
            NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notice is looked up under id 2, the same id the logout test uses. Polling covers
            // a notice that is posted after the service has started.
            AppDriver.waitUntil("the warning notice", () -> shadowOf(notifications).getNotification(2) != null);
            Notification notice = shadowOf(notifications).getNotification(2);
            assertTrue(shadowOf(notice).getContentText().toString().contains("session will end at"));
            // The toast is still expected while the activity is paused, next to the notice.
            assertEquals("Your session is about to expire", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshAlarmSwapsTheJwtAndSetsTheNextRefresh() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            AccountTest.logIn(app);
            // Keeps the token from the login so the wait below can tell when a different one has
            // replaced it.
            String jwt = SdkCore.httpClient.jwtAuth.token;
            AppDriver.fireAlarm(SdkCore.context, JWTRefreshReceiver.class);
            AppDriver.runStartedService(JWTRefreshService.class);
            AppDriver.waitUntil("the new token", () -> !jwt.equals(SdkCore.httpClient.jwtAuth.token));
            // The refresh request must carry the old token as a bearer credential, not the new
            // one.
            assertEquals("Bearer " + jwt, app.server.last("authentication/token_refresh").header("Authorization"));
            assertTrue(AccountEndpoints.SESSIONS.containsKey(SdkCore.httpClient.jwtAuth.token));
            // An alarm still pending after the refresh is taken as the next refresh being
            // scheduled.
            assertNotEquals(null, shadowOf((android.app.AlarmManager) SdkCore.context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        }
    }

    @Test
    public void refreshRefusedByTheServerDropsTheJwt() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            AccountTest.logIn(app);
            // The session ended on the server before the refresh came: the stand-in refuses it.
            synchronized (AccountEndpoints.SESSIONS) {
                AccountEndpoints.SESSIONS.clear();
            }
            AppDriver.fireAlarm(SdkCore.context, JWTRefreshReceiver.class);
            AppDriver.runStartedService(JWTRefreshService.class);
            // A refused refresh clears jwtAuth itself rather than swapping its token, so the wait
            // is for null.
            AppDriver.waitUntil("the token dropped", () -> SdkCore.httpClient.jwtAuth == null);
            assertFalse(MembersSdk.hasActiveSession());
        }
    }

    @Test
    public void logoutAlarmInTheBackgroundPostsTheSessionEndedNotice() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            AccountTest.logIn(app);
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
            AppDriver.fireAlarm(app.activity, LogoutAlarmReceiver.class);
            AppDriver.runStartedService(LogoutTimerAlarmService.class);
            NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            AppDriver.waitUntil("the session ended notice", () -> shadowOf(notifications).getNotification(2) != null);
            Notification notice = shadowOf(notifications).getNotification(2);
            assertEquals("Your session ended", shadowOf(notice).getContentText().toString());
            // The notice must be posted on the user-session channel, and tapping it must reopen
            // MainActivity.
            assertEquals("NOTIFICATION_CHANNEL_ID_USER_SESSION", notice.getChannelId());
            assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
            // After the notice, the service still has to reach the server's logout endpoint.
            AppDriver.waitUntil("the logout call", () -> app.server.last("authentication/logout") != null);
        }
    }
}
