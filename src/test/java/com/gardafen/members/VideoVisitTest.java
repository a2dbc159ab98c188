/*
 * Exercises the video visit under Robolectric: joining the waiting room, its status overlay, the
 * location upload, WaitingRoomPollingService, leaving with conference stats, a denied permission,
 * the help modal and the background notification. joinRoom grants the camera and microphone, opens
 * the video home, taps join and waits until the VideoVisitScreen has views in the container.
 * startPollingUntilWaiting then starts by hand the service the room asked for and keeps its
 * controller in polling, which the @After method destroys. A provider changing the visit is
 * simulated by posting to provider/consult_status through the driver. Requests the app makes are
 * read back by path with app.server.last.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.resources.Ids;
import app.screens.VideoVisitScreen;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;

/** Home → Video visit: the waiting room, its status polling and notification, and leaving with the visit's stats. */
@RunWith(RobolectricTestRunner.class)
public class VideoVisitTest {

    /**
     * Used to grant permissions, read the services the app started, and reach the notification
     * manager.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set only by startPollingUntilWaiting, so it stays null in tests that never poll.
     */
    private ServiceController<WaitingRoomPollingService> polling;

    /**
     * Destroys the polling service after each test that started it, so a started service does not
     * outlive its test.
     */
    @After
    public void stopPolling() {
        if (polling != null) {
            polling.destroy();
        }
    }

    /** Home → Video visit → Join the waiting room, with the camera and microphone granted. */
    private VideoVisitScreen joinRoom(AppDriver app) throws InterruptedException {
        // Granting before the tap matters: without both permissions the activity asks for them
        // instead of opening the room, as the denied-camera test shows.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        app.open("video", "video_home");
        app.tap("joinVisit");
        // The wait needs both conditions, so the screen it returns already has its views in the
        // container.
        AppDriver.waitUntil("the video room", () -> app.activity.videoScreen != null && room(app).getChildCount() > 0);
        return app.activity.videoScreen;
    }

    private static FrameLayout room(AppDriver app) {
        return app.activity.findViewById(Ids.videoContainer);
    }

    /** The room's status line (the overlay's consultStateText field). */
    private static TextView status(VideoVisitScreen room) {
        // The status field lives on the room's first child screen; the helper returns null while
        // that field or its TextView is absent, which is why callers poll on null.
        FormField field = room.screen.childScreens.get(0).fieldForFieldName("consultStateText");
        return field != null && field.view instanceof TextView ? (TextView) field.view : null;
    }

    /** Android starts the service that the room asked for; the room shows the first status it polls. */
    private void startPollingUntilWaiting(VideoVisitScreen room) throws InterruptedException {
        // Robolectric records the start request without running the service, so the test checks
        // the intent's class, then builds the service from that same intent and runs create and
        // startCommand (flags 0, start id 1) itself.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(WaitingRoomPollingService.class.getName(), started.getComponent().getClassName());
        polling = Robolectric.buildService(WaitingRoomPollingService.class, started).create().startCommand(0, 1);
        // status can be null until the overlay is built, so the condition checks it before reading
        // its text.
        AppDriver.waitUntil("the waiting status", () -> status(room) != null && status(room).getText().toString().startsWith("You are in the waiting room"));
    }

    /** Leave, then the exit dialog's Leave visit. */
    private static void leave(AppDriver app, VideoVisitScreen room) throws InterruptedException {
        // Finds the Leave button by its text; the exit dialog's second field is then tapped as its
        // Leave visit action.
        AppDriver.tap(AppDriver.findText(room(app), "Leave"));
        AppDriver.tap(room.screen.dialogs.get(0).getFields().get(1).view);
        // A null videoScreen is the sign that the room has closed.
        AppDriver.waitUntil("the room to close", () -> app.activity.videoScreen == null);
    }

    @Test
    public void joiningShowsTheRoomWithItsStatusOverlay() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            VideoVisitScreen room = joinRoom(app);
            AppDriver.waitUntil("the status overlay", () -> status(room) != null);
            // Before any polled status arrives, the overlay shows the loading text.
            assertEquals("Loading your visit status...", status(room).getText().toString());
            AppDriver.waitUntil("the video log", () -> app.server.last("video/log") != null);
            JSONObject log = new JSONObject(app.server.last("video/log").text());
            assertEquals("joined", log.getString("event"));
            // 1001 is the consultation every test in this file expects, in the join log, location,
            // status and stats bodies.
            assertEquals(1001, log.getInt("consultation_id"));
        }
    }

    @Test
    public void theRoomSendsTheMembersLocation() throws Exception {
        // The location permission is granted before the app starts so the room can read a
        // position.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (AppDriver app = AppDriver.start()) {
            joinRoom(app);
            // The delta of 0 in the latitude check demands the exact value fed to
            // AppDriver.locate.
            AppDriver.locate(40.7128, -74.0060);
            AppDriver.waitUntil("the location upload", () -> app.server.last("video/location") != null);
            JSONObject sent = new JSONObject(app.server.last("video/location").text());
            assertEquals(40.7128, sent.getDouble("geoLat"), 0);
            assertEquals(1001, sent.getInt("consult_id"));
        }
    }

    @Test
    public void waitingRoomShowsEachStatusTheProviderSets() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            VideoVisitScreen room = joinRoom(app);
            startPollingUntilWaiting(room);
            assertEquals("1001", new JSONObject(app.server.last("consult_status").text()).getString("consultation_id"));
            // The provider's In Progress status must turn into the message that the provider has
            // joined.
            app.post("provider/consult_status", "{\"consultation_id\":1001,\"consult_status\":\"In Progress\"}");
            AppDriver.waitUntil("the provider's status", () -> status(room).getText().toString().equals("Dr. Lee has joined your visit."));
        }
    }

    @Test
    public void leavingSendsTheVisitStatsAndRunsTheExitActions() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            VideoVisitScreen room = joinRoom(app);
            leave(app, room);
            AppDriver.waitUntil("the visit's stats", () -> app.server.last("api/v2/conference_stats") != null);
            JSONObject stats = new JSONObject(app.server.last("api/v2/conference_stats").text()).getJSONObject("conference_statistic");
            assertEquals(1001, stats.getInt("consultation_id"));
            assertEquals("visit-1001", stats.getString("room"));
            // Leaving clears every view from the container, and then the feedback screen opens.
            assertEquals(0, room(app).getChildCount());
            app.waitForScreen("video_feedback");
        }
    }

    @Test
    public void deniedCameraKeepsTheMemberOutOfTheRoom() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("video", "video_home");
            app.tap("joinVisit");
            // Robolectric keeps the last permission request; the test answers it by hand, -1 being
            // PERMISSION_DENIED for the camera and 0 PERMISSION_GRANTED for the microphone, so one
            // denial is enough to keep the member out.
            ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
            app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, 0});
            AppDriver.idle();
            assertEquals("Required permission denied", ShadowToast.getTextOfLatestToast());
            assertNull(app.activity.videoScreen);
            assertEquals(0, room(app).getChildCount());
            // Besides the toast, the room never opens and no join log is sent.
            assertNull(app.server.last("video/log"));
        }
    }

    @Test
    public void helpOpensOverTheRoomAndHidesItsOverlay() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            joinRoom(app);
            AppDriver.tap(AppDriver.findText(room(app), "Help"));
            AppDriver.waitUntil("the help modal", () -> app.activity.rootNavigator.modalScreen != null);
            assertEquals("ConsultationHelpModal", app.activity.rootNavigator.modalScreen.screen.name);
            // While the help modal is up, the container's first view is INVISIBLE rather than
            // removed.
            assertEquals(android.view.View.INVISIBLE, ((android.view.View) room(app).getChildAt(0)).getVisibility());
        }
    }

    @Test
    public void inTheBackgroundTheWaitingRoomNotifiesAndStopsWhenTheVisitEnds() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            VideoVisitScreen room = joinRoom(app);
            startPollingUntilWaiting(room);
            // The room is left while the polling service keeps running, and pausing the activity
            // puts the app in the background before the provider's status changes.
            leave(app, room);
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);

            app.post("provider/consult_status", "{\"consultation_id\":1001,\"consult_status\":\"In Progress\"}");
            NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            AppDriver.waitUntil("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Dr. Lee is ready to see you. Tap to return to your visit.", shadowOf(notification).getContentText().toString());
            // Tapping the notification opens AppMainActivity.
            assertEquals(AppMainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

            app.post("provider/consult_status", "{\"consultation_id\":1001,\"consult_status\":\"Completed\"}");
            // A Completed status must make the service stop itself; the @After destroy runs after
            // that.
            AppDriver.waitUntil("the polling to stop", () -> shadowOf(polling.get()).isStoppedBySelf());
        }
    }
}
