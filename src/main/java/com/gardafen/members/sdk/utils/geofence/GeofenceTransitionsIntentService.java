/*
 * Turns each geofence transition delivered to this IntentService into a posted notification, on
 * the service's worker thread. onHandleIntent splits each triggering fence's request id into a
 * notification name and a geofence name, notificationText finds the title and message, and post
 * builds the notification through the SDK helper and shows it. A fence whose text can't be found,
 * or a missing SDK helper, posts nothing.
 */
package com.gardafen.members.sdk.utils.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.SdkHelper;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.Map;

import app.geofence.GeofenceHandler;
import app.ui.TdLog;
import geofence.RegionNotification;

/**
 * Receives the geofence transitions GeofenceHandler registers and posts each fence's notification.
 * A request id is "notificationName:geofenceId", followed by ":__geofenceName" when the geofence
 * data is kept in the preferences (then the text comes from there, else from the stored
 * RegionNotification).
 */
public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent; that case is logged and dropped like a
        // failed event.
        GeofencingEvent event = intent == null ? null : GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
            TdLog.error(this, "geofence event missing or failed");
            return;
        }
        for (Geofence geofence : event.getTriggeringGeofences()) {
            String requestId = geofence.getRequestId();
            // For "welcome:42:__Lobby" the first ':' is at 7, so the notification name is
            // "welcome"; ":__" is at 10, so the geofence name is "Lobby". An id without ':' is
            // used whole as the name, and one without ":__" gives an empty geofence name.
            int nameEnd = requestId.indexOf(':');
            String notificationName = nameEnd < 0 ? requestId : requestId.substring(0, nameEnd);
            int geofenceNameStart = requestId.indexOf(":__");
            String geofenceName = geofenceNameStart < 0 ? "" : requestId.substring(geofenceNameStart + 3);
            Pair<String, String> text = notificationText(getApplicationContext(), notificationName, geofenceName);
            // A fence with no known text is skipped, and the other fences of the same event are
            // still posted.
            if (text != null) {
                post(requestId, text.first, text.second);
            }
        }
    }

    /** The title and message for a notification, or null when it is not known. */
    private static Pair<String, String> notificationText(Context context, String notificationName, String geofenceName) {
        // In the stored-data path the text is read from the "notification" map of the built
        // geofence data; any other value there yields no notification.
        if (FieldUtils.isGeofenceDataStored()) {
            HashMap<String, Object> data = GeofenceHandler.buildGeofenceData(context, notificationName, geofenceName);
            Object info = data == null ? null : data.get("notification");
            if (!(info instanceof Map)) {
                return null;
            }
            Map<?, ?> notification = (Map<?, ?>) info;
            return new Pair<>((String) notification.get("title"), (String) notification.get("message"));
        }
        RegionNotification notification = SdkCore.analytics == null ? null : SdkCore.analytics.getNotification(notificationName);
        if (notification == null) {
            return null;
        }
        // Null dynamic parts are passed as empty strings, so the text builder always gets four
        // strings.
        return GeofenceHandler.buildNotificationText(notification.title, notification.message,
                notification.titleDynamic == null ? "" : notification.titleDynamic,
                notification.messageDynamic == null ? "" : notification.messageDynamic, geofenceName);
    }

    private void post(String requestId, String title, String message) {
        SdkHelper helper = SdkCore.sdkHelper;
        // Without the SDK helper no notification can be built, so this fence is logged and
        // skipped.
        if (helper == null) {
            TdLog.error(this, "geofence notification not posted, no sdk helper: " + requestId);
            return;
        }
        Notification notification = helper.buildNotification(title, message, this, helper.getMainActivityClass(), null,
                false, "NOTIFICATION_CHANNEL_ID_GENERAL");
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // One notice per fence: a second transition of the same fence replaces it.
        manager.notify(requestId.hashCode(), notification);
    }
}
