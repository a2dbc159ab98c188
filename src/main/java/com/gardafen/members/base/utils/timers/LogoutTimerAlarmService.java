/*
 * Ends the user session when the logout alarm fires. It records activity with analytics, then
 * posts a "session ended" notice if the app is in the background and the session lacks biometrics.
 * It then either broadcasts logout_timer_intent to a live activity or runs the background logout
 * directly. It finishes by releasing the wake lock taken by LogoutAlarmReceiver.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.SdkHelper;
import com.gardafen.members.sdk.data.User;

import app.resources.ResourceIds;

import service.BaseIntentService;

public class LogoutTimerAlarmService extends BaseIntentService {

  public LogoutTimerAlarmService() {
    super("LogoutTimerAlarmService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    super.onHandleIntent(intent);
    SdkCore.analytics.notifyActivity();
    if (!MainActivity.isInForeground) {
      if ((SdkCore.currentSession != null) && !SdkCore.currentSession.hasBiometricsEnabled()) {
        String title = getString(ResourceIds.notificationTitle);
        SdkHelper helper = SdkCore.sdkHelper;
        Notification noti = helper.buildNotification(title, "Your session ended", this, helper.getMainActivityClass(), null,
                false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 is shared with the warning notice, so this replaces a pending one-minute warning in
        // the tray.
        mNotificationManager.notify(2, noti);
      }
    }
    // Without an active activity the logout runs as a background task
    if (MainActivity.currentActivity != null) {
      // On this branch the service does not log out itself; it only announces the timeout to local
      // receivers in this process.
      Intent logoutIntent = new Intent("logout_timer_intent");
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(logoutIntent);
    } else {
      if ((SdkCore.currentSession != null) && !SdkCore.currentSession.hasBiometricsEnabled()) {
        User.logOutBackgroundTasks();
      }
    }
    androidx.legacy.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
  }
}
