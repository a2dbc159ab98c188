/*
 * Turns the analytics regions into at most 20 Google Play Services geofences nearest the device
 * and registers them again whenever a qualifying location update arrives. onLocationChanged posts
 * the work to this worker thread's Handler. The work filters out repeated, too-frequent or
 * too-short moves, expands each region into one point per notification and fence, and keeps the
 * nearest points. It then calls connectClient, whose ready callback starts low-power location
 * updates once and submits the list through addGeofences. The fields lastLocation, lastUpdateTime,
 * trackedRadius and geofences carry state from one rebuild to the next. When geofence data storage
 * is enabled, notification and campaign details are written to preferences, where
 * buildGeofenceData reads them back.
 */
package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.activeandroid.Model;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.JsonLists;
import com.gardafen.members.sdk.utils.LocationPermissions;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;

import com.google.android.gms.common.ConnectionResult;
import app.core.WorkerThread;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import geofence.Geofence;
import app.model.NotificationRecord;
import geofence.Region;
import geofence.RegionNotification;
import app.ui.TdLog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Builds geofences from the analytics regions and submits them
 * to the Google geofencing API.
 */
public final class GeofenceHandler extends WorkerThread {

    /**
     * Receives the connected client from connectClient; the handler's own callback ignores the
     * argument and uses the fused location and geofencing clients instead.
     */
    public static interface ConnectionCallback {
        public void onClientReady(GoogleApiClient googleApiClient);
    }

    /**
     * Checked by getPendingIntent before it builds a new service intent.
     */
    private PendingIntent pendingIntent;

    /**
     * Created once by connectClient and then reused; it stays null until location permission is
     * granted and a context exists.
     */
    private GoogleApiClient apiClient;

    /**
     * Bound to this worker thread's looper and obtained lazily by getHandler, because the looper
     * may not exist yet right after start().
     */
    private Handler handler;

    /**
     * Becomes non-null once startLocationUpdates has run, which is how the connect callback avoids
     * requesting updates twice.
     */
    private LocationCallback locationCallback = null;

    /**
     * Wall-clock millis of the last location that passed the filters and triggered a rebuild; -1
     * until the first such location, which disables the 10-minute gate.
     */
    private long lastUpdateTime = -1;

    /**
     * Location of the last rebuild, used both to drop exact repeats and to measure the distance
     * travelled since.
     */
    private Location lastLocation;

    /**
     * Distance in miles from the last rebuild location to the farthest registered geofence; -1
     * means unknown and disables the distance gate.
     */
    private float trackedRadius = -1;

    /**
     * Play Services geofences from the last rebuild; the list is cleared and refilled each time
     * and submitted whole by addGeofences.
     */
    private List<com.google.android.gms.location.Geofence> geofences = new ArrayList<com.google.android.gms.location.Geofence>();

    public GeofenceHandler() {

        // Names the worker thread; start() then launches it so that getWorkerLooper can later
        // supply a looper.
        super("geofence_handler", 1);

        start();
        // May still return null if the looper is not ready; onLocationChanged calls getHandler
        // again and drops that update if there is still no handler.
        getHandler();
    }

    private void startLocationUpdates() {

        LocationRequest locationRequest = new LocationRequest();

        // Asks for a fix every 15 minutes but accepts deliveries as often as every 5; the
        // 10-minute gate in onLocationChanged discards the closer ones.
        locationRequest.setInterval(15 * 60 * 1000L);

        locationRequest.setFastestInterval(5 * 60 * 1000L);

        // With no-power priority this request causes no location work of its own and only receives
        // fixes that other clients request.
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);

        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult r) {

                // Null or empty results are ignored; otherwise only the first location of a batch
                // is handed on.
                if (r == null || r.getLocations().size() == 0)
                    return;

                onLocationChanged(r.getLocations().get(0));
            }
        };

        LocationServices.getFusedLocationProviderClient(SdkCore.context).requestLocationUpdates(locationRequest, locationCallback, null);

    }

    /**
     * Builds notification and campaign data for a geofence notification from
     * the stored geofence preferences.
     */
    public static HashMap<String, Object> buildGeofenceData(Context context,
                                                            String notificationName,
                                                            String geofenceName) {

        // Returns null rather than an empty map when either name is null or the notification name
        // is empty; an empty geofence name still proceeds but leaves out the "name" key.
        if (geofenceName == null || notificationName == null || notificationName.isEmpty())
            return null;

        HashMap<String, Object> result = new HashMap<String, Object>();

        SharedPreferences prefs = FieldUtils.getPreferences(context);

        String campaignInfo = prefs.getString("gardafen_sdk_pref_geofence_campaigns", null);

        String notificationInfo = prefs.getString("gardafen_sdk_pref_geofence_notifications", null);

        try {

            // Both preference strings are written by onLocationChanged in this layout:
            // notifications keyed by notification name, and campaigns keyed by campaign name with
            // an "updated" field.
            JSONObject notifications = new JSONObject(notificationInfo);

            // getJSONObject throws when the key is absent, so a missing notification goes straight
            // to the catch and the result holds only the geofence name.
            JSONObject data = notifications.getJSONObject(notificationName);

            if (data != null) {

                // Uses the dynamic templates when they apply, see buildNotificationText; optString
                // yields empty strings for absent fields and optInt yields 0.
                Pair<String, String> messageInfo = buildNotificationText(data.optString("title"),
                        data.optString("message"), data.optString("titleDynamic"),
                        data.optString("messageDynamic"), geofenceName);

                HashMap<String, Object> info = new HashMap<String, Object>();

                info.put("title", messageInfo.first);
                info.put("message", messageInfo.second);
                info.put("name", data.optString("name"));
                info.put("type", data.optString("type"));
                info.put("delay", data.optInt("delay"));
                info.put("weekLimit", data.optInt("weekLimit"));
                info.put("minimumRepeatDelay", data.optInt("minimumRepeatDelay"));

                result.put("notification", info);

                String campaignName = data.optString("campaign_name");

                // The campaign entry is added only when the notification names a campaign; a
                // campaign lookup that fails here leaves the already stored "notification" entry
                // in the result.
                if (!campaignName.isEmpty()) {

                    info = new HashMap<String, Object>();

                    info.put("name", campaignName);

                    JSONObject campaigns = new JSONObject(campaignInfo);

                    data = campaigns.getJSONObject(campaignName);

                    if (data != null && data.has("updated"))
                        info.put("updatedDate", data.optLong("updated"));

                    result.put("campaign", info);
                }
            }
        }
        catch (Exception ex) {

            // Every failure, including unparsable or absent preferences, is only logged; the
            // partly filled result is still returned.
            String error = ex.getMessage();

            TdLog.infoChunked(GeofenceHandler.class, "error processing: " + error);
        }

        // Example: names "promo" and "Harbor", with a stored promo entry whose campaign is
        // "spring", give the keys notification, campaign and name.
        if (!geofenceName.isEmpty())
            result.put("name", geofenceName);

        return result;
    }

    /**
     * Returns the location intent service.
     */
    private PendingIntent getPendingIntent() {

        // Without a cached intent, a service PendingIntent for GeofenceTransitionsIntentService is
        // built on each call; the same intent and request code 0 with FLAG_UPDATE_CURRENT refer to
        // the same pending intent each time.
        if (pendingIntent != null)
            return pendingIntent;

        Intent intent = new Intent(SdkCore.context, GeofenceTransitionsIntentService.class);

        return PendingIntent.getService(SdkCore.context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds geofence request from defined geofences.
     */
    private GeofencingRequest buildGeofencingRequest() {

        // Returns null for an empty list, which addGeofences treats as nothing to register.
        if (geofences.size() == 0)
            return null;

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // INITIAL_TRIGGER_ENTER makes the API report an enter transition immediately for fences
        // the device is already inside when they are registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        builder.addGeofences(geofences);

        return builder.build();
    }

    /**
     * Handler accessor method.
     */
    private Handler getHandler() {

        if (handler != null)
            return handler;

        // The Handler is cached only once a looper exists, so calls made before then keep
        // returning null.
        Looper looper = getWorkerLooper();

        if (looper != null)
            return (handler = new Handler(looper));

        return null;
    }

    /**
     * Returns the dynamic pair only when both templates and the geofence name are non-empty,
     * replacing every "{geofence_name}"; otherwise the static title and message come back
     * unchanged. Example: "Near {geofence_name}" with "Harbor" gives "Near Harbor".
     */
    public static Pair<String, String> buildNotificationText(String title, String message,
                                                             String title_dynamic,
                                                             String message_dynamic,
                                                             String geofenceName) {

        if (!title_dynamic.isEmpty() && !message_dynamic.isEmpty() && !geofenceName.isEmpty()) {

            title = title_dynamic.replace("{geofence_name}", geofenceName);

            message = message_dynamic.replace("{geofence_name}", geofenceName);
        }

        return new Pair<String, String>(title, message);
    }

    /**
     * Maps a notification type to a geofence transition type.
     */
    private int toTransitionType(String type) {

        // Only "dwell" and "exit" map to named API constants; any other string, including "enter",
        // falls through and returns 1.
        switch (type) {

            case "dwell":
                return com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL;

            case "exit":
                return com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;
        }

        return 1;
    }

    /**
     * Invoked to add geofences.
     */
    private void addGeofences() {

        // Called from the connect callback after geofences has been rebuilt; it submits the whole
        // current list with the service PendingIntent.
        GeofencingRequest request = buildGeofencingRequest();

        if (request == null)
            return;

        LocationServices.getGeofencingClient(SdkCore.context).addGeofences(request, getPendingIntent());
    }


    /**
     * Called by the fused location callback; the real work is posted to this worker thread, so
     * successive rebuilds run one after another there rather than on the caller's thread.
     */
    public void onLocationChanged(final Location location) {

        Handler handler = getHandler();

        // When there is no handler yet or no location, the update is dropped, not queued.
        if (handler == null)
            return;

        if (location == null)
            return;

        handler.post(new Runnable() {

            public void run() {

                // The filters run in this order: missing context, a background download in
                // progress, an identical coordinate, less than 10 minutes since the last rebuild,
                // and travel shorter than trackedRadius. Any one of them ends the run without
                // changing state.
                if (SdkCore.context == null)
                    return;

                // Skipped updates are not retried; the next delivered location is judged afresh.
                if (BackgroundDownloader.downloading)
                    return;

                //make sure we didn't receive the same location update.
                if (lastLocation != null && location.getLatitude() == lastLocation.getLatitude() &&
                        location.getLongitude() == lastLocation.getLongitude())
                    return;

                else
                    TdLog.infoChunked(this, "GeofenceHandler: received location update " + location
                            + ", last known location: " + lastLocation);

                //ignore location updates that arrive too soon after the last handled one.
                if (lastUpdateTime != -1) {

                    // Example: an update 450000 ms after the last rebuild gives 7.5 minutes, which
                    // is below 10, so the update is skipped.
                    float minutesElapsed = (System.currentTimeMillis() - lastUpdateTime) / 60000.0F;

                    TdLog.infoChunked(this, "GeofenceHandler: " + minutesElapsed + " elapsed from last " +
                            "location update");

                    if (minutesElapsed < 10)
                        return;
                }
                //also ignore location updates if we haven't moved farther than the tracked radius
                //from our last location update.
                if (lastLocation != null && trackedRadius != -1) {

                    // Example: with the farthest registered fence 0.8 miles away, moving 0.5 miles
                    // keeps the old set, while moving 0.9 miles rebuilds it.
                    float miles = metersToMiles(lastLocation.distanceTo(location));

                    TdLog.infoChunked(this, "GeofenceHandler: " + miles + " miles traveled from " +
                            "last location update, trackedRadius: " + trackedRadius);

                    if (miles < trackedRadius)
                        return;
                }

                // Time and location are recorded before the regions are read, so a run that later
                // fails inside the try block still moves both gates forward.
                lastUpdateTime = System.currentTimeMillis();

                lastLocation = location;

                try {

                    List<Region> regions = SdkCore.analytics.getRegions();

                    List<Geofence> geofence_points = new ArrayList<Geofence>();

                    // Each region yields one point per notification and fence pair. A region with
                    // 2 notifications and 3 fences yields 6 points that share fence coordinates
                    // but differ in transition type, delay and notification name.
                    for (Region region : regions) {

                        //convert to geofence points.
                        for (RegionNotification notification : region.notifications) {

                            for (Geofence fence : region.geofences) {

                                Geofence geofence = new Geofence();

                                geofence.latitude = fence.latitude;
                                geofence.longitude = fence.longitude;
                                geofence.transitionType = toTransitionType(notification.type);
                                geofence.delay = notification.delay;
                                geofence.notificationName = notification.name;
                                geofence.id = fence.id;

                                // A fence radius of 0 falls back to the region radius; a radius
                                // that is still 0 becomes 100 meters when the API geofence is
                                // built.
                                double radius = fence.radius;

                                if (radius == 0 || radius == Double.NaN)
                                    radius = region.radius;

                                geofence.radius = radius;
                                geofence.campaign = fence.campaign;
                                geofence.name = fence.name;

                                geofence_points.add(geofence);
                            }
                        }
                    }

                    // The previous set and tracked radius are discarded first, so trackedRadius
                    // ends as the distance of the farthest fence actually kept.
                    geofences.clear();

                    trackedRadius = -1;

                    //sort geofences ascending by distance from user location, so that the farthest
                    //geofence points are dropped once the 20 geofence bound is exceeded.
                    for (Geofence geofence : geofence_points) {

                        Location gefoencePoint = new Location("");

                        gefoencePoint.setLatitude(geofence.latitude);

                        gefoencePoint.setLongitude(geofence.longitude);

                        // distMiles must be filled in before sorting and before the loop, because
                        // the tracked radius and the log both read it.
                        geofence.distMiles = metersToMiles(location.distanceTo(gefoencePoint));
                    }

                    // Uses Geofence's natural ordering; the loop below keeps whatever comes first.
                    Collections.sort(geofence_points);

                    HashMap<String, Object> campaigns = new HashMap<String, Object>();

                    HashMap<String, Object> notifications = new HashMap<String, Object>();

                    //add the 20 closest geofence regions, additional regions are ignored.
                    for (int i = 0; i < geofence_points.size(); i++) {

                        Geofence geofence = geofence_points.get(i);

                        // The radius is in meters, as the circular region expects, while distMiles
                        // is in miles.
                        float radius = (geofence.radius == 0) ? 100 : (float)geofence.radius;

                        NumberFormat f = NumberFormat.getNumberInstance(Locale.US);

                        f.setMinimumFractionDigits(4);

                        TdLog.infoChunked(this, "GeofenceHandler: adding geofence at distance: " + f
                                .format(geofence.distMiles) + ", coordinate: " + geofence.latitude +
                                ", " + geofence.longitude + ", id: " + geofence.id + ", type: " +
                                geofence.transitionType + ", delay: " + geofence.delay +
                                " minutes, radius: " + radius + " meters.");

                        //the notification record is saved as soon as the geofence is added.
                        String id = geofence.notificationName + ":" + geofence.id;

                        // The id serves both as the API request id and as the NotificationRecord
                        // key; with stored data it gains ":__" and the fence name, for example
                        // "promo:42:__Harbor".
                        if (FieldUtils.isGeofenceDataStored())
                            id += ":__" + geofence.name;

                        // Longer ids are cut to their first 100 characters, so two long ids that
                        // share that prefix become the same id.
                        if (id.length() > 100)
                            id = id.substring(0, 100);

                        Model entry = new NotificationRecord(id);

                        // Without stored data, a NotificationRecord is saved for each kept point.
                        // With stored data, campaign and notification details are gathered for
                        // preferences instead and nothing is saved here.
                        if (!FieldUtils.isGeofenceDataStored())
                            entry.save();

                        else if (geofence.campaign != null) {

                            // The first point seen for each campaign name or notification name
                            // supplies its entry; later duplicates are skipped.
                            if (!campaigns.containsKey(geofence.campaign.name)) {

                                HashMap<String, Object> campaign = new HashMap<String, Object>();
                                campaign.put("updated", geofence.campaign.updatedDate);
                                campaigns.put(geofence.campaign.name, campaign);
                            }

                            RegionNotification notification = SdkCore.analytics
                                    .getNotification(geofence.notificationName);

                            if (notification != null) {

                                // Reading notification.campaign.name throws if the campaign is
                                // null; the outer catch logs that after the geofence list has
                                // already been cleared.
                                if(!notifications.containsKey(geofence.notificationName)) {

                                    HashMap<String, Object> value = new HashMap<String, Object>();
                                    value.put("name", notification.name);
                                    value.put("type", notification.type);
                                    value.put("title", notification.title);
                                    value.put("message", notification.message);
                                    value.put("delay", notification.delay);
                                    value.put("weekLimit", notification.weekLimit);
                                    value.put("minimumRepeatDelay", notification.minimumRepeatDelay);
                                    value.put("titleDynamic", notification.titleDynamic);
                                    value.put("messageDynamic", notification.messageDynamic);
                                    value.put("campaign_name", notification.campaign.name);
                                    notifications.put(geofence.notificationName, value);
                                }

                            }
                        }

                        // The loitering delay converts minutes to milliseconds, for example 5
                        // gives 300000, and it only matters for dwell transitions.
                        geofences.add(new com.google.android.gms.location.Geofence.Builder()
                            .setRequestId(id)
                            .setCircularRegion(geofence.latitude, geofence.longitude,
                                (float) radius)
                            .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(geofence.transitionType)
                            .setLoiteringDelay(geofence.delay * 60 * 1000)
                            .build());

                        //update the tracked radius so we won't register event until the user has
                        //moved beyond the bounds of the outermost geofence.
                        if (geofence.distMiles > trackedRadius)
                            trackedRadius = (float) geofence.distMiles;

                        //stop after the closest 20 geofence points.
                        if (geofences.size() > 19)
                            break;
                    }

                    // The JSON written here uses the keys buildGeofenceData reads; each map
                    // replaces its stored string only when it is non-empty, so an empty map leaves
                    // the earlier contents.
                    if (FieldUtils.isGeofenceDataStored()) {

                        SharedPreferences prefs = FieldUtils.getPreferences(SdkCore.context);

                        if (campaigns.size() > 0) {
                            prefs.edit().putString("gardafen_sdk_pref_geofence_campaigns", JsonLists.toJsonObject
                                    (campaigns).toString()).commit();
                        }

                        if (notifications.size() > 0) {
                            prefs.edit().putString("gardafen_sdk_pref_geofence_notifications", JsonLists
                                    .toJsonObject(notifications).toString()).commit();
                        }
                    }

                    // Registration happens only in this callback; if permission is missing or the
                    // client is still connecting, this call does not submit the new list itself.
                    connectClient(new ConnectionCallback() {

                        @Override
                        public void onClientReady(GoogleApiClient googleApiClient) {

                            //start location updates if they are not yet already in progress.
                            if (locationCallback == null)
                                startLocationUpdates();

                            //register the geofences.
                            addGeofences();
                        }
                    });

                } catch (Exception ex) {
                    // Every exception is only logged; the time and location recorded above stay in
                    // place.
                    TdLog.error(this, "GeofenceHandler :error adding geofences: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Obtains asynchronous access to google api client.
     */
    public void connectClient(final ConnectionCallback callback) {

        // Without location permission nothing happens and the callback is never called.
        if (LocationPermissions.hasLocationPermission(SdkCore.context)) {

            if (apiClient == null && SdkCore.context != null) {

                // The client is built only once, and its onConnected always invokes the callback
                // passed on this first call. Later calls run their callback at once if the client
                // is connected; otherwise they call reconnect, and onConnected again runs the
                // first callback rather than theirs.
                apiClient = new GoogleApiClient.Builder(SdkCore.context)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                            @Override
                            public void onConnected(Bundle bundle) {

                                TdLog.infoChunked(this, "Google Api Client connected! ");

                                callback.onClientReady(GeofenceHandler.this.apiClient);
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {}

                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                                TdLog.error(this, "failed to connect Google Api Client: " +
                                        result);
                            }

                        })
                        .addApi(LocationServices.API)
                        .build();

                // Connecting is asynchronous: the callback runs from onConnected, and a failed
                // connection is only logged.
                apiClient.connect();
            }
            else if (apiClient != null) {
                //the API client might still be connecting, or it might be already connected, if so
                //we will just add registration immediately.
                if (apiClient.isConnected())
                    callback.onClientReady(apiClient);
                else
                    apiClient.reconnect();
            }
        }
    }

    /**
     * Multiplies by the miles-per-meter factor, so 1000 meters gives about 0.6214 miles.
     */
    private float metersToMiles(float meters) {
        return meters * 0.0006213712F;
    }

}
