// Stand-in for the device's geocoder (on a device with Google Play services, its geocoding service),
// which Robolectric's device answers per Geocoder instance only: any Geocoder, the app's own too,
// turns a latitude and longitude into the address of the nearest place in places.csv (a state of the
// United States, by the distance to its middle), or no address farther than 600 km from all of them.
// Registered for every run in src/test/resources/robolectric.properties, in place of Robolectric's.
package playservices;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> addresses = new ArrayList<>();
        String nearest = null;
        float nearestMeters = 600_000;
        for (String line : Files.readAllLines(Paths.get("stubs/playservices/places.csv"))) {
            String[] place = line.split(",");
            if (line.startsWith("#")) {
                continue;
            }
            float[] meters = new float[1];
            Location.distanceBetween(latitude, longitude, Double.parseDouble(place[2]), Double.parseDouble(place[3]), meters);
            if (meters[0] < nearestMeters) {
                nearestMeters = meters[0];
                nearest = line;
            }
        }
        if (nearest != null && maxResults > 0) {
            String[] place = nearest.split(",");
            Address address = new Address(Locale.US);
            address.setAdminArea(place[0]);
            address.setCountryCode("US");
            address.setCountryName("United States");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            addresses.add(address);
        }
        return addresses;
    }
}
