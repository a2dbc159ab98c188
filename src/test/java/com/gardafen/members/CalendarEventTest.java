/*
 * Drives the app through adding a scheduled visit to the device calendar, against a fake calendar
 * content provider registered under the calendar authority. The provider keeps inserted event and
 * reminder rows in two lists that the tests read back directly. Before each test a fresh provider
 * is installed and the stored calendar-consent flag is cleared, so every run starts at the
 * one-time prompt. The tests cover a granted permission (one event with its reminder, a
 * confirmation alert, a tracked hit at the stub server), a second tap on a visit already saved,
 * and a denied permission.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.gardafen.members.sdk.SdkCore;

import java.util.ArrayList;
import java.util.List;

import server.AccountEndpoints;

/** Home → Location and calendar → Your scheduled visit → Add to calendar: the visit in the device's calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventTest {

    /** The device's calendar provider: one primary calendar, and the events and reminders put into it. */
    public static final class DeviceCalendar extends ContentProvider {
        /**
         * Each ContentValues inserted on a URI whose last segment is "events", kept in insert
         * order.
         */
        final List<ContentValues> events = new ArrayList<>();
        /**
         * Rows inserted on any other URI; in these tests those are the reminders.
         */
        final List<ContentValues> reminders = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * A calendars URI gets one fixed row. Any other URI is treated as an event lookup: args[0]
         * is compared with each stored event's _id.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("calendars")) {
                // The fixed row has five values, and MatrixCursor.addRow rejects a row whose
                // length differs from the projection's column count, so this needs a five-column
                // projection.
                cursor.addRow(new Object[]{1L, "member@example.com", "Personal", "member@example.com", "1"});
            } else {
                for (ContentValues event : events) {
                    // A lookup for an id already inserted yields one row, and any other id yields
                    // an empty cursor. theSameVisitIsSavedOnce depends on the first case.
                    if (event.getAsString("_id").equals(args[0])) {
                        cursor.addRow(new Object[]{event.getAsString("_id")});
                    }
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            boolean event = uri.getLastPathSegment().equals("events");
            (event ? events : reminders).add(values);
            // For events the URI ends in the event's own _id, so 45218362 comes back unchanged.
            // For reminders it ends in the list size after the add: 1 for the first, 2 for the
            // second.
            return ContentUris.withAppendedId(uri, event ? values.getAsLong("_id") : reminders.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Replaced before every test by registerCalendar.
     */
    private DeviceCalendar calendar;

    /** A device whose calendar the app has not been told about yet (the app's settings outlive a test's application). */
    @Before
    public void registerCalendar() {
        // Registers the provider under CalendarContract.AUTHORITY, so the app's resolver calls for
        // calendar URIs reach this instance.
        calendar = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        // preferences stays null until an app has started in this JVM. Once set, removing the key
        // makes the one-time prompt show again.
        if (SdkCore.preferences != null) {
            SdkCore.preferences.edit().remove("pref_calendar_allowed").commit();
        }
    }

    /**
     * Takes only the newest dialog and fails the test unless its title matches.
     */
    private static AlertDialog alert(String title) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(alert).getTitle().toString());
        return alert;
    }

    /** Home → Location and calendar → Your scheduled visit → Add to calendar, then Okay on the one-time prompt. */
    private static void addToCalendar(AppDriver app) throws InterruptedException {
        app.open("location", "location_home");
        app.tap("scheduledVisit");
        app.waitForScreen("VisitScheduled");
        app.tap("calendarButton");
        AppDriver.tap(alert("Put this on your calendar").getButton(AlertDialog.BUTTON_POSITIVE));
        AppDriver.idle();
    }

    /** The member answers the system's request for the calendar permissions. */
    private static void answerPermission(AppDriver app, boolean grant) {
        // Answers whichever permission request the activity made last.
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        if (grant) {
            // The grant goes on the shadow application before the callback, so any permission
            // check the activity makes afterwards sees it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. The two fixed entries assume the
        // request named two permissions.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grant ? new int[]{0, 0} : new int[]{-1, -1});
        AppDriver.idle();
    }

    @Test
    public void addToCalendarAsksOnceThenSavesTheVisitWithAReminder() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            addToCalendar(app);
            answerPermission(app, true);
            assertEquals(1, calendar.events.size());
            ContentValues event = calendar.events.get(0);
            assertEquals("45218362", event.getAsString("_id"));
            assertEquals(1, (int) event.getAsInteger("calendar_id"));
            // 30 × 60 × 1000 = 1,800,000 ms, so the event spans thirty minutes.
            assertEquals(30 * 60 * 1000L, event.getAsLong("dtend") - event.getAsLong("dtstart"));
            assertEquals(15, (int) calendar.reminders.get(0).getAsInteger("minutes"));
            // The reminder points at the event by the same id the event row carried.
            assertEquals(45218362L, (long) calendar.reminders.get(0).getAsLong("event_id"));
            alert("Visit event was added");
            // The action's actionTracking names the added event: it waits in the tracker's queue, which the
            // real Piwik SDK sends on its own timer and this app on dispatchPendingEvents.
            SdkCore.dispatchPendingEvents();
            AppDriver.waitUntil("the tracked event", () -> {
                synchronized (AccountEndpoints.HITS) {
                    return AccountEndpoints.HITS.stream().anyMatch(hit -> "visit".equals(hit.get("e_c"))
                            && "calendar_event_added".equals(hit.get("e_a")) && "Video".equals(hit.get("e_n")));
                }
            });
        }
    }

    @Test
    public void theSameVisitIsSavedOnce() throws Exception {
        // With both permissions granted up front, no system request is made and confirming the
        // prompt leads straight to the save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        try (AppDriver app = AppDriver.start()) {
            addToCalendar(app);
            // Dismissing the success alert makes the next alert lookup see the newer dialog.
            AppDriver.tap(alert("Visit event was added").getButton(AlertDialog.BUTTON_POSITIVE));
            app.tap("calendarButton");
            alert("Visit already saved to calendar");
            // The second tap only shows the alert; the list still holds the single first insert.
            assertEquals(1, calendar.events.size());
        }
    }

    @Test
    public void deniedCalendarSavesNothingAndSaysWhy() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            addToCalendar(app);
            answerPermission(app, false);
            alert("Visit could not be saved to your calendar. Please grant us permission to do so in settings.");
            // The denial leaves the provider untouched.
            assertEquals(0, calendar.events.size());
        }
    }
}
