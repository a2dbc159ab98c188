// Stand-in for Google Play services' fused location provider (FusedLocationProviderClient): the last
// and current location and the location updates come from the device's own LocationManager (its GPS
// provider), as a device's location service gives them; updates reach the callback each time the
// device's location changes, and none come while it has no fix. An app without a location permission
// gets a SecurityException, as from Play services. Made by ShadowLocationServices.
package playservices;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Reads only the device's GPS provider, where Play services fuses GPS, network and other sources;
 * the interface's other methods throw UnsupportedOperationException here, unlike Play services,
 * which implements them.
 */
final class FusedLocation implements FusedLocationProviderClient {

    /** The device listener of each callback the app registered, so that any client removes it. */
    private static final Map<LocationCallback, LocationListener> listeners = new WeakHashMap<>();

    private final Context context;
    private final LocationManager device;

    FusedLocation(Context context) {
        this.context = context;
        device = context.getSystemService(LocationManager.class);
    }

    private boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static <T> Task<T> refused() {
        return Tasks.forException(new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission"));
    }

    @Override
    public Task<Location> getLastLocation() {
        if (!permitted()) {
            return refused();
        }
        return Tasks.forResult(device.isLocationEnabled() ? device.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null);
    }

    @Override
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        if (!permitted()) {
            return refused();
        }
        TaskCompletionSource<Location> result = new TaskCompletionSource<>();
        CancellationSignal signal = new CancellationSignal();
        token.onCanceledRequested(signal::cancel);
        // The priority argument is ignored, unlike Play services, which uses it to trade accuracy
        // against power.
        device.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, context.getMainExecutor(), result::trySetResult);
        return result.getTask();
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (!permitted()) {
            return refused();
        }
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        // Of the request only the interval is used; its priority and minimum update distance are
        // ignored here, unlike Play services, which honours them.
        device.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0, listener, looper != null ? looper : Looper.myLooper());
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            device.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    // Not called by the app.
    @Override public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { throw new UnsupportedOperationException(); }
    @Override public Task<Void> flushLocations() { throw new UnsupportedOperationException(); }
    @Override public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) { throw new UnsupportedOperationException(); }
    @Override public Task<Location> getLastLocation(LastLocationRequest request) { throw new UnsupportedOperationException(); }
    @Override public Task<LocationAvailability> getLocationAvailability() { throw new UnsupportedOperationException(); }
    @Override public Task<Void> removeLocationUpdates(PendingIntent intent) { throw new UnsupportedOperationException(); }
    @Override public Task<Void> removeLocationUpdates(com.google.android.gms.location.LocationListener listener) { throw new UnsupportedOperationException(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) { throw new UnsupportedOperationException(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, com.google.android.gms.location.LocationListener listener, Looper looper) { throw new UnsupportedOperationException(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) { throw new UnsupportedOperationException(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, com.google.android.gms.location.LocationListener listener) { throw new UnsupportedOperationException(); }
    @Override public Task<Void> setMockLocation(Location location) { throw new UnsupportedOperationException(); }
    @Override public Task<Void> setMockMode(boolean mockMode) { throw new UnsupportedOperationException(); }
}
