// Stand-in for the marker icons the maps renderer makes (it comes with Google Play services,
// which Robolectric's device lacks): a default pin is its hue, which the marker stand-in keeps
// (ShadowMarker.hue). Registered for every run in src/test/resources/robolectric.properties.
package playservices;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {

    @Implementation
    protected static BitmapDescriptor defaultMarker() {
        return defaultMarker(BitmapDescriptorFactory.HUE_RED);
    }

    @Implementation
    protected static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(ObjectWrapper.wrap(hue));
    }
}
