// Stand-in for the Google map view, whose renderer comes with Google Play services, which
// Robolectric's device lacks: a plain view (no tiles fetched) that hands the app a map of its own
// (ShadowGoogleMap) keeping the markers, camera and marker-click listener the app sets. As missing
// art it draws each marker as a plain dot in its pin's hue where the camera shows it, and a tap on
// a dot is that marker's click. The lifecycle calls the app makes have no renderer to drive.
// Registered for every run in src/test/resources/robolectric.properties.
package playservices;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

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
            ShadowGoogleMap shadow = Shadow.extract(map);
            shadow.view = view;
            shadow.dots = new Dots(view.getContext(), shadow);
            view.addView(shadow.dots);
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

    /** Fills the map view: a dot for each marker where the camera shows it; a tap on a dot clicks its marker. */
    private static final class Dots extends View {

        private final ShadowGoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius = 8 * getResources().getDisplayMetrics().density;

        Dots(Context context, ShadowGoogleMap map) {
            super(context);
            this.map = map;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Marker marker : map.markers()) {
                PointF at = map.point(marker.getPosition());
                paint.setColor(Color.HSVToColor(new float[] {((ShadowMarker) Shadow.extract(marker)).hue(), 1f, 1f}));
                canvas.drawCircle(at.x - getLeft(), at.y - getTop(), radius, paint);
            }
        }

        /** A touch on a dot is taken (the last drawn, on top, where dots meet); the finger's lift there clicks its marker. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Marker touched = null;
            for (Marker marker : map.markers()) {
                PointF at = map.point(marker.getPosition());
                if (Math.hypot(at.x - getLeft() - event.getX(), at.y - getTop() - event.getY()) <= radius) {
                    touched = marker;
                }
            }
            if (touched != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                map.click(touched);
            }
            return touched != null;
        }
    }
}
