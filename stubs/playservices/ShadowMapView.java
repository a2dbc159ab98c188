// Stand-in for the Google map view, whose renderer comes with Google Play services, which
// Robolectric's device lacks: a plain view (no tiles fetched, nothing drawn) that hands the app a
// map of its own (ShadowGoogleMap) keeping the markers, camera and marker-click listener the app
// sets. The lifecycle calls the app makes have no renderer to drive. Registered for every run in
// src/test/resources/robolectric.properties.
package playservices;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {

    @RealObject
    private MapView view;
    private GoogleMap map;

    /** The map this view handed out, or null before the app asked for it. */
    public static ShadowGoogleMap mapOf(View view) {
        GoogleMap map = ((ShadowMapView) Shadow.extract(view)).map;
        return map == null ? null : Shadow.extract(map);
    }

    /** Hands the map to the callback on the main thread, as the renderer does once it is ready. */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(null);
            ((ShadowGoogleMap) Shadow.extract(map)).view = view;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Implementation
    protected void onCreate(Bundle state) {
    }

    @Implementation
    protected void onStart() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onStop() {
    }
}
