// Stand-in for the Google map the map view hands out (see ShadowMapView): it keeps the markers
// added, the camera and the settings the app sets, and hands a click on a marker (a tap on its dot,
// see ShadowMapView) to the marker-click listener. The camera moves at once; an animated move ends
// after its duration; point projects a position onto the view as the camera shows it. Registered for
// every run in src/test/resources/robolectric.properties.
package playservices;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {

    /** What a camera update does: the camera it gives on this map (see ShadowCameraUpdateFactory). */
    interface CameraMove {
        CameraPosition on(ShadowGoogleMap map);
    }

    private static final float MAX_ZOOM = 21f;

    private final List<Marker> markers = new ArrayList<>();
    /** The whole world, where a new map starts. */
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0f);
    private GoogleMap.OnMarkerClickListener markerClickListener;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    /** The settings set on the map's UiSettings, by name (ZoomControlsEnabled ...). */
    private final Map<String, Object> uiSettings = new HashMap<>();
    /** The view that shows the map, whose size the camera fits bounds into. */
    View view;
    /** The view in it that draws the markers (see ShadowMapView). */
    View dots;

    @Implementation
    protected void __constructor__(IGoogleMapDelegate delegate) {
    }

    public List<Marker> markers() {
        return Collections.unmodifiableList(markers);
    }

    /** A tap on the marker's dot: the map hands it to the marker-click listener. */
    void click(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    /**
     * Where the position shows in the map view (its pixels): the camera's target at the centre of
     * the room inside the view's padding, the world 256 dp wide at zoom 0 and twice as wide at
     * each step (as fit reckons it).
     */
    public PointF point(LatLng position) {
        double pxPerDegree = 256 * Math.pow(2, camera.zoom) / 360 * view.getResources().getDisplayMetrics().density;
        double lng = ((position.longitude - camera.target.longitude) % 360 + 540) % 360 - 180;
        return new PointF((float) ((view.getWidth() + view.getPaddingLeft() - view.getPaddingRight()) / 2f + lng * pxPerDegree),
                (float) ((view.getHeight() + view.getPaddingTop() - view.getPaddingBottom()) / 2f - (position.latitude - camera.target.latitude) * pxPerDegree));
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(null);
        ((ShadowMarker) Shadow.extract(marker)).options = options;
        markers.add(marker);
        dots.invalidate();
        return marker;
    }

    @Implementation
    protected void clear() {
        markers.clear();
        dots.invalidate();
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    @Implementation
    public CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        camera = ((CameraMove) ObjectWrapper.unwrap(update.zza())).on(this);
        dots.invalidate();
    }

    @Implementation
    protected void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).postDelayed(callback::onFinish, durationMs);
        }
    }

    /**
     * The camera that shows the bounds inside the view less the padding: centred on them, at the
     * zoom where their larger span fills the room (the world is 256 dp wide at zoom 0 and twice
     * as wide at each step). A view not laid out yet has no room: IllegalStateException.
     */
    CameraPosition fit(LatLngBounds bounds, int padding) {
        int width = view.getWidth() - 2 * padding;
        int height = view.getHeight() - 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("the map view has no size yet");
        }
        double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double dpPerDegree = Math.min(width / lngSpan, height / latSpan) / view.getResources().getDisplayMetrics().density;
        double zoom = Math.log(dpPerDegree * 360 / 256) / Math.log(2);
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.min(zoom, MAX_ZOOM));
    }

    @Implementation
    protected UiSettings getUiSettings() {
        // The settings delegate keeps what is set (setX) and answers it (isX).
        IUiSettingsDelegate settings = (IUiSettingsDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IUiSettingsDelegate.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("set")) {
                        uiSettings.put(name.substring(3), args[0]);
                        return null;
                    }
                    if (name.startsWith("is")) {
                        return uiSettings.getOrDefault(name.substring(2), false);
                    }
                    throw new UnsupportedOperationException(name);
                });
        return ReflectionHelpers.callConstructor(UiSettings.class, ClassParameter.from(IUiSettingsDelegate.class, settings));
    }

    @Implementation
    protected void setMapType(int type) {
        mapType = type;
    }

    @Implementation
    protected boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    /** The my-location layer needs a granted location permission: SecurityException without one. */
    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        if (view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs a location permission");
        }
        myLocationEnabled = enabled;
    }
}
