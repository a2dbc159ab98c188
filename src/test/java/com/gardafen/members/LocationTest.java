package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.TdFieldView;

/** Home → Location and calendar → Find care near you: the location flow behind "Current Location". */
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
    public void currentLocationShowsTheTipOnceThenStopsWithoutPlayServices() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            tapCurrentLocation(app);
            AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Location Services", shadowOf(tip).getTitle().toString());
            assertTrue(shadowOf(tip).getMessage().toString().startsWith("HERE'S A TIP"));
            tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.idle();

            assertTrue(SdkCore.getBooleanPref("pref_location_allowed", false));
            // Robolectric's device has no Google-signed Play services: the check answers SERVICE_INVALID
            // and Play services' own error dialog says so; the search field is cleared.
            AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(playServices != tip && playServices.isShowing());
            assertTrue(shadowOf(playServices).getMessage().toString()
                    .endsWith("won't run without Google Play services, which are not supported by your device."));
            assertEquals("", ((TdFieldView) app.field("state")).getText());
        }
    }

    @Test
    public void notNowClearsTheSearchAndKeepsTheTipForNextTime() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            tapCurrentLocation(app);
            AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
            tip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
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
