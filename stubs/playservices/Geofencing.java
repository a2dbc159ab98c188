// Stand-in for Google Play services' geofencing (GeofencingClient): keeps the fences added with each
// PendingIntent and watches the device's location (its LocationManager); when the device enters or
// leaves a fence whose transition types ask for it, the PendingIntent is sent with the extras
// GeofencingEvent.fromIntent reads (the transition, the fence, the triggering location). A fence
// starts as outside, so a device already in it reports entering at its next fix, as the initial
// enter trigger does. Made by ShadowLocationServices.
package playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class Geofencing implements GeofencingClient {

    /** The fences kept for each PendingIntent the app gave. */
    private static final Map<PendingIntent, Fences> kept = new WeakHashMap<>();

    private final Context context;
    private final LocationManager device;

    Geofencing(Context context) {
        this.context = context.getApplicationContext();
        device = context.getSystemService(LocationManager.class);
    }

    @Override
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        Fences fences;
        synchronized (kept) {
            fences = kept.get(intent);
            if (fences == null || fences.device != device) {
                fences = new Fences(intent);
                kept.put(intent, fences);
                device.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fences, Looper.getMainLooper());
            }
        }
        for (Geofence fence : request.getGeofences()) {
            fences.byId.put(fence.getRequestId(), fence);
        }
        return Tasks.forResult(null);
    }

    /** The fences of one PendingIntent, and which of them the device is in. */
    private final class Fences implements LocationListener {
        final LocationManager device = Geofencing.this.device;
        final PendingIntent intent;
        final Map<String, Geofence> byId = new LinkedHashMap<>();
        final Set<String> inside = new HashSet<>();

        Fences(PendingIntent intent) {
            this.intent = intent;
        }

        @Override
        public void onLocationChanged(Location location) {
            for (Geofence fence : new ArrayList<>(byId.values())) {
                float[] meters = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.getLatitude(), fence.getLongitude(), meters);
                boolean in = meters[0] <= fence.getRadius();
                if (in ? inside.add(fence.getRequestId()) : inside.remove(fence.getRequestId())) {
                    int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    if ((fence.getTransitionTypes() & transition) != 0) {
                        send(transition, fence, location);
                    }
                }
            }
        }

        private void send(int transition, Geofence fence, Location location) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence).writeToParcel(parcel, 0);
            ArrayList<byte[]> list = new ArrayList<>();
            list.add(parcel.marshall());
            parcel.recycle();
            Intent event = new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location);
            try {
                intent.send(context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                device.removeUpdates(this);
            }
        }
    }

    // Not called by the app.
    @Override public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { throw new UnsupportedOperationException(); }
    @Override public Task<Void> removeGeofences(PendingIntent intent) { throw new UnsupportedOperationException(); }
    @Override public Task<Void> removeGeofences(List<String> requestIds) { throw new UnsupportedOperationException(); }
}
