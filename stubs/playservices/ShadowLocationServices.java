// Stand-in for Google Play services' location APIs on the device, which Robolectric's device lacks:
// LocationServices hands out the fused location, location settings and geofencing clients (interfaces
// in play-services-location 21.0.1), here plain classes that answer from the device's own
// LocationManager. Registered for every run in src/test/resources/robolectric.properties.
package playservices;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        // The same client whichever form the app calls (it holds no per-activity state).
        return getFusedLocationProviderClient((Context) activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocation(context);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return new LocationSettings(activity);
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return new Geofencing(context);
    }
}
