package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;
import com.gardafen.members.sdk.views.TdFieldView;

import geofence.Geofence;
import geofence.Region;
import geofence.RegionNotification;

/** Home → Location and calendar → Find care near you: the location flow behind "Current Location"; the geofences that the app's locations feed. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /** A device where the member has not answered the location tip (the app's settings outlive a test's application). */
    @Before
    public void forgetTheTip() {
        if (SdkCore.preferences != null) {
            SdkCore.preferences.edit().remove("pref_location_allowed").commit();
        }
    }

    /** Opens the search, types into it and taps its Current Location row. */
    private static void tapCurrentLocation(AppDriver app) throws InterruptedException {
        app.open("location", "location_home");
        app.tap("findCare");
        app.waitForScreen("ConsultationLocation");
        app.type("state", "O");
        AppDriver.tap(AppDriver.findText((View) app.field("state").getParent(), "Current Location"));
    }

    @Test
    public void currentLocationFillsTheStateOnceLocationIsOnAndAllowed() throws Exception {
        LocationManager device = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(device).setLocationEnabled(false);
        try (AppDriver app = AppDriver.start()) {
            tapCurrentLocation(app);
            AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Location Services", shadowOf(tip).getTitle().toString());
            assertTrue(shadowOf(tip).getMessage().toString().startsWith("HERE'S A TIP"));
            AppDriver.tap(tip.getButton(AlertDialog.BUTTON_POSITIVE));
            AppDriver.idle();
            assertTrue(SdkCore.getBooleanPref("pref_location_allowed", false));

            // The device's location is off: Play services' resolution opens the location settings.
            assertEquals(357418, shadowOf(app.activity).getLastIntentSenderRequest().requestCode);
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
            // The member turns it on there, the device gets a fix in Columbus, and the resolution answers OK.
            shadowOf(device).setLocationEnabled(true);
            AppDriver.locate(39.9612, -82.9988);
            ReflectionHelpers.callInstanceMethod(app.activity, "onActivityResult", ClassParameter.from(int.class, 357418),
                    ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
            AppDriver.idle();

            assertEquals(12345, shadowOf(app.activity).getLastRequestedPermission().requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            app.activity.onRequestPermissionsResult(12345, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            AppDriver.waitUntil("the state of the current location",
                    () -> ((TdFieldView) app.field("state")).getText().equals("Ohio"));
        }
    }

    @Test
    public void enteringAStoredRegionPostsItsNotice() throws Exception {
        LocationManager device = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (AppDriver app = AppDriver.start()) {
            // Nothing in the tree writes regions: one is stored through the app's models, a fence by Millennium Park.
            Region park = new Region();
            park.save();
            Geofence fence = new Geofence();
            fence.id = "park-1";
            fence.latitude = 41.8827;
            fence.longitude = -87.6233;
            fence.radius = 200;
            fence.region = park;
            fence.save();
            RegionNotification notice = new RegionNotification();
            notice.name = "park_enter";
            notice.type = "enter";
            notice.title = "Near Millennium Park";
            notice.message = "A clinic is around the corner.";
            notice.region = park;
            notice.save();

            // Next step near me gives the app the device's location, 700 m from the fence; the handler connects and registers
            // it. Its worker may drop a location that comes before its looper is up (later ones are taken): the member asks twice.
            AppDriver.locate(41.8781, -87.6298);
            app.open("navigation", "navigation_home");
            for (int i = 0; i < 2; i++) {
                app.tap("nearby");
                app.waitForScreen("navigation_step");
                app.activity.onBackPressed();
                app.waitForScreen("navigation_home");
            }
            AppDriver.waitUntil("the handler's location updates", () -> !shadowOf(device).getLocationUpdateListeners().isEmpty());

            AppDriver.locate(41.8826, -87.6234);
            AppDriver.runStartedService(GeofenceTransitionsIntentService.class);
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            AppDriver.waitUntil("the region's notice", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
            assertEquals("Near Millennium Park", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void notNowClearsTheSearchAndKeepsTheTipForNextTime() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            tapCurrentLocation(app);
            AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
            AppDriver.tap(tip.getButton(AlertDialog.BUTTON_NEGATIVE));
            AppDriver.idle();
            assertFalse(SdkCore.getBooleanPref("pref_location_allowed", false));
            assertEquals("", ((TdFieldView) app.field("state")).getText());

            app.type("state", "U");
            AppDriver.tap(AppDriver.findText((View) app.field("state").getParent(), "Current Location"));
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(again != tip && again.isShowing());
            assertEquals("Location Services", shadowOf(again).getTitle().toString());
        }
    }
}
