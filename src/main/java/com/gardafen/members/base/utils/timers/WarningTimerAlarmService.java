/*
 * Warns that the session is about to end when the warning alarm fires. On Android O and later it
 * first enters the foreground with a notification from FieldUtils, then always broadcasts
 * warning_timer_intent locally. It also posts a notice naming the end time when the app is
 * backgrounded, a session without biometrics exists and an activity is still alive. The wake lock
 * from WarningAlarmReceiver is released last.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.SdkHelper;
import com.gardafen.members.sdk.utils.FieldUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import app.resources.ResourceIds;

import service.BaseIntentService;

public class WarningTimerAlarmService extends BaseIntentService {

  public WarningTimerAlarmService() {
    super("WarningTimerAlarmService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    super.onHandleIntent(intent);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification notification = FieldUtils.createNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION");
      // startForeground must follow the startForegroundService call in WarningAlarmReceiver
      // promptly; id 3 keeps this notification apart from the session notices under id 2.
      startForeground(3, notification);
    }
    Intent warningIntent = new Intent("warning_timer_intent");
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(warningIntent);
    if (!MainActivity.isInForeground) {
      if ((SdkCore.currentSession != null) && !SdkCore.currentSession.hasBiometricsEnabled()
              && (MainActivity.currentActivity != null)) {
        // The end time is now plus one minute in 12-hour form, e.g. "2:05 PM" when the alarm runs
        // at 2:04 PM.
        String message = "Your Medvista session will end at " + new DateTime(System.currentTimeMillis()).plusMinutes(1).toString(DateTimeFormat.forPattern("h:mm a"));
        String title = getString(ResourceIds.notificationTitle);
        SdkHelper helper = SdkCore.sdkHelper;
        Notification noti = helper.buildNotification(title, message, this, helper.getMainActivityClass(), null,
                false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(2, noti);
      }
    }
    androidx.legacy.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
  }
}
