/*
 * Supplies the SDK's default host behaviour, reached through SdkCore.sdkHelper; many methods are
 * empty or return fixed values for a host subclass to override. The rest forward analytics to
 * SdkCore and build session notifications that open the main activity. They also format localized
 * strings and feed the last device location to a GeofenceHandler. Push registration and other
 * POSTs go through SdkCore.httpClient on new threads.
 */
package com.gardafen.members.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import app.api.ApiClient;
import app.ui.TdLog;
import app.ui.IntentResult;
import app.geofence.GeofenceHandler;

import com.google.firebase.iid.FirebaseInstanceId;
import com.gardafen.members.sdk.utils.EventType;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.location.LocationServices;

import app.resources.Drawables;

import com.google.android.gms.tasks.Task;

public class SdkHelper {

  /**
   * Created lazily by updateLocation or requestLocationUpdates and kept for later updates.
   */
  protected GeofenceHandler locationTracker;

  /**
   * Empty by default, so extras passed to buildNotification reach the intent only when a subclass
   * copies them here.
   */
  public void addIntentExtras(Intent intent, Map<String, String> map) {
  }

  /**
   * Called when the last-location task completes; only a successful task forwards its result,
   * which may be null when the device has no last location. The second parameter is not read.
   */
  private void onLocationResult(Task task, Task result) {
    if (task.isSuccessful()) {
      Location mLastLocation = (Location) task.getResult();
      updateLocation(mLastLocation);
    }
  }

  public void onContextAvailable(Context context) {
  }

  public boolean isSupported() {
    return false;
  }

  public void onError(Exception e) {
  }

  public void onProgress(int progress) {
  }

  public void onTaskResult(EventType eventType, String message) {
  }

  public void onTaskResultWithData(EventType eventType, String message, Map<String, String> map) {
  }

  public void trackEvent(String action, String category, String label) {
    trackEventWithOptions(action, category, label, false);
  }

  /**
   * Always logs and sends the event to the Piwik tracker. With trackAppsFlyer, a registered
   * string-map handler receives {type: event, name: action}. trackAppsFlyerEventValues is then
   * called with success = true, which in this class only logs.
   */
  public void trackEventWithOptions(String action, String category, String label, boolean trackAppsFlyer) {
    TdLog.infoChunked(SdkCore.class, " analytics event: " + action
            + ", category: " + category + ", label: " + label);
    SdkCore.sendEvent(action, category, label);

    if (trackAppsFlyer) {
      MembersSdk.StringMapCallback callback = MembersSdk.getStringMapHandler();
      if (callback != null) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "event");
        map.put("name", action);
        callback.onResult(map);
      }
      Map<String, Object> eventState = new HashMap<>();
      eventState.put("success", true);
      trackAppsFlyerEventValues(action, eventState);
    }

  }

  public void onAnalyticsEvent(String action) {
  }

  public void onPushTokenReceived(String token) {
  }

  /**
   * Creates the GeofenceHandler on first use, then passes each location to it.
   */
  public void updateLocation(Location location) {
    if (locationTracker == null) {
      locationTracker = new GeofenceHandler();
    }
    locationTracker.onLocationChanged(location);
  }

  public void onAppBackgrounded() {
  }

  public void trackScreen(String screenName) {
    SdkCore.sendScreen(screenName);
  }

  /**
   * Builds, but does not post, a notification whose text is shown in full through BigTextStyle;
   * the icon comes from SdkCore.sdkHelper, so that field must be set.
   */
  public Notification buildNotification(String title, String content, Context context, Class<?> activityClass, Map<String, String> extras, boolean playRingtone, String channelId) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(SdkCore.sdkHelper.getSmallIconResId())
            .setContentText(content)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
            .setContentTitle(title);

    if (playRingtone) {
      // The sound is the raw resource phone_ring, and the vibration starts now, when the
      // notification is built, not when it is shown.
      String path = "android.resource://" + context.getPackageName() + "/raw/" + "phone_ring";
      builder.setSound(Uri.parse(path));

      Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      if (v != null) {
        // 100 ms delay, then alternating 1500 ms vibration and 2500 ms pause
        long[] pattern = new long[12];
        // Fills 12 entries: 100, 1500, 2500, 1500 and so on, ending on 1500 at index 11. One run
        // lasts 100 + 6×1500 + 5×2500 = 21600 ms, and repeat index -1 plays it once.
        for (int i = 0; i < pattern.length; i++) {
          if (i == 0) {
            pattern[i] = 100;
          } else if (i % 2 == 1) {
            pattern[i] = 1500;
          } else {
            pattern[i] = 2500;
          }
        }
        v.vibrate(pattern, -1);
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setCategory(Notification.CATEGORY_ALARM);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is set only on Android O and later and only when channelId is not null.
      if (channelId != null) {
        builder.setChannelId(channelId);
      }
    }

    Intent push = new Intent();
    if (extras != null) {
      addIntentExtras(push, extras);
    }
    push.setClass(context, activityClass);

    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification for the same activity class
    // share one PendingIntent, whose extras are replaced by the latest call.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
            push, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(contentIntent);

    return builder.build();
  }

  public int getSmallIconResId() {
    return Drawables.notificationIcon;
  }

  /**
   * Each of these three getters returns "" rather than null when the MembersSdk value is unset.
   */
  public String getAppInfoPrimary() {
    return MembersSdk.getClientId() == null ? "" : MembersSdk.getClientId();
  }

  public String getAppInfoSecondary() {
    return MembersSdk.getApiBaseUrl() == null ? "" : MembersSdk.getApiBaseUrl();
  }

  public String getAppInfoTertiary() {
    return MembersSdk.getWebBaseUrl() == null ? "" : MembersSdk.getWebBaseUrl();
  }

  /**
   * The timer services open this activity when their notices are tapped; a subclass can return
   * another class.
   */
  public Class getMainActivityClass() {
    return MainActivity.class;
  }

  /**
   * A localized override replaces text, and otherwise text itself is used as the format. If
   * formatting fails, for example on a stray '%', the unformatted string is returned.
   */
  public String getLocalizedString(String text, Object... args) {
    String localized = SdkCore.localizedStrings.get(text);
    if (localized != null)
      text = localized;
    try {
      // With no override, "%d items" and 3 give "3 items". A null SdkCore.context also lands in
      // the catch, returning text unformatted.
      return String.format(SdkCore.context.getResources().getConfiguration().locale, text, args);
    } catch (Exception e) {
      TdLog.error(this, "getLocalizedString error: " + e.getMessage() + ", for string: " + text);
      return text;
    }
  }

  /**
   * Asks the fused location provider once for the last known location and routes it through
   * onLocationResult to updateLocation. A NoSuchMethodError from the location library is
   * swallowed, and then nothing is requested.
   */
  public void requestLocationUpdates() {
    if (locationTracker == null) {
      locationTracker = new GeofenceHandler();
    }
    try {
      final Task task = LocationServices.getFusedLocationProviderClient(SdkCore.context).getLastLocation();
      task.addOnCompleteListener(result -> onLocationResult(task, result));
    } catch (NoSuchMethodError e) {
    }
  }

  /**
   * Registers the Firebase token with the server only when a token, an HTTP client and a logged-in
   * session exist and the SDK is not in embedded mode. The token itself never reaches the log, and
   * the POST to /push/register runs on a new thread with its outcome only logged.
   */
  public void registerDeviceForPush() {
    String token = FirebaseInstanceId.getInstance().getToken();
    TdLog.infoChunked(this, "registerDeviceInfoForPush, is sdk: "
            + FieldUtils.isEmbeddedMode() + " ,token: " + (token != null ? "[redacted]" : null));
    if ((token != null) && (SdkCore.httpClient != null) && !FieldUtils.isEmbeddedMode()) {
      if (SdkCore.currentSession == null) {
        TdLog.infoChunked(this, "registerDeviceInfoForPush, exiting: no logged in user");
        return;
      }
      ThreadUtils.Companion.newThread(new Runnable() {
        @Override
        public void run() {
          HashMap<String, Object> data = new HashMap<String, Object>();
          data.put("FirebaseToken", token);
          // The first value of makeApiCall's result is read as a Boolean; inside the Runnable,
          // this is the Runnable, which tags the log lines.
          boolean succeeded = (Boolean) SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, "/push/register", data, false).first;
          if (succeeded) {
            TdLog.infoChunked(this, "registerDeviceInfoForPush: device successfully registered");
          } else {
            TdLog.error(this, "registerDeviceInfoForPush: failed to register device");
          }
        }
      }, "registerDeviceInfoForPush").start();
    } else {
      TdLog.error(this, "registerDeviceInfoForPush, exiting");
    }
  }

  public boolean isVideoEnabled() {

    return false;
  }

  public IntentResult parseIntent(Intent intent) {
    return null;
  }

  public void onActivityReady(MainActivity mainActivity) {
  }

  /**
   * This base version only logs; a subclass can pass the event on.
   */
  public void trackAppsFlyerEvent(String eventName, String value, String currencyCode) {
    TdLog.infoChunked(SdkCore.class, " App Flyer analytics event: " + eventName + ", category: " + value + ", label: " + currencyCode);
  }

  public void trackAppsFlyerEventValues(String eventName, Map<String, Object> eventState) {
    String eventStateStr = String.valueOf(eventState);
    TdLog.infoChunked(SdkCore.class, " App Flyer analytics event: " + eventName + ", values: " + eventStateStr);
  }

  /**
   * The phone number named in call-center error messages; "" unless a host subclass gives one.
   */
  public String getCallCenterPhone() {
    return "";
  }

  /**
   * The application's label, as the launcher shows it.
   */
  public String getAppName() {
    return SdkCore.context.getApplicationInfo().loadLabel(SdkCore.context.getPackageManager()).toString();
  }

  /**
   * Whether the host can ask for a runtime permission before API 23; false unless a subclass
   * says so.
   */
  public boolean canShowPrompt() {
    return false;
  }

  /**
   * Reports an event to the server: a POST to path (relative to the API base URL) on its own
   * thread. Without an HTTP client nothing is sent; the result is only logged.
   */
  public void postNotification(final String path) {
    if (SdkCore.httpClient == null) {
      TdLog.error(this, "postNotification, no http client: " + path);
      return;
    }
    ThreadUtils.Companion.newThread(new Runnable() {
      @Override
      public void run() {
        // The POST has no body; the first value of the call's result is read as success.
        boolean succeeded = (Boolean) SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, path, null, false).first;
        TdLog.infoChunked(this, "postNotification: " + path + ", succeeded: " + succeeded);
      }
    }, "postNotification").start();
  }
}
