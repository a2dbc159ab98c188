// Stand-in for a marker on the map stand-in (ShadowGoogleMap): it keeps the options it was added
// with (position, title, icon), its icon as set since. Two markers are equal when they are the same
// marker. Registered for every run in src/test/resources/robolectric.properties.
package playservices;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Marker.class)
public class ShadowMarker {

    @RealObject
    private Marker marker;
    MarkerOptions options;

    /** The marker's delegate (zzah) is the renderer's, which this stand-in does without. */
    @Implementation
    protected void __constructor__(zzah delegate) {
    }

    /** The hue of the marker's pin (see ShadowBitmapDescriptorFactory); red, the default pin, without an icon. */
    public float hue() {
        return options.getIcon() == null ? BitmapDescriptorFactory.HUE_RED : ObjectWrapper.unwrap(options.getIcon().zza());
    }

    @Implementation
    protected LatLng getPosition() {
        return options.getPosition();
    }

    @Implementation
    protected String getTitle() {
        return options.getTitle();
    }

    @Implementation
    protected void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
    }

    @Implementation
    @Override
    public boolean equals(Object other) {
        return marker == other;
    }

    @Implementation
    @Override
    public int hashCode() {
        return System.identityHashCode(marker);
    }
}
