package service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import com.gardafen.members.sdk.utils.FieldUtils;

/**
 * Base of the session timer services. Their receivers start them with startForegroundService on
 * API 26+, so onHandleIntent puts the service in the foreground first (notice id 3); subclasses
 * call super.onHandleIntent before their own work.
 */
public abstract class BaseIntentService extends IntentService {

  public BaseIntentService(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForeground(3, FieldUtils.createNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION"));
    }
  }
}
