// Stand-in for the camera updates the maps renderer makes (it comes with Google Play services,
// which Robolectric's device lacks): each update carries what it does to the camera of the map
// stand-in it is applied to (ShadowGoogleMap.moveCamera). Registered for every run in
// src/test/resources/robolectric.properties.
package playservices;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return update(map -> CameraPosition.fromLatLngZoom(target, zoom));
    }

    /** Fits the bounds into the map's view less the padding, once the view has a size. */
    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return update(map -> map.fit(bounds, padding));
    }

    private static CameraUpdate update(ShadowGoogleMap.CameraMove move) {
        return ReflectionHelpers.callConstructor(CameraUpdate.class, ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(move)));
    }
}
