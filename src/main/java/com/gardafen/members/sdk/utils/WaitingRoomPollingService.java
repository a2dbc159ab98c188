/*
 * Polls the consultation status on a background thread while the service lives. Every answer is
 * broadcast locally as consult_status_intent, and a notification is posted when the status changes
 * while the app is in the background. The thread is created in the constructor and started in
 * onCreate; onDestroy clears running, so the loop ends at its next check. The delay between polls
 * comes from stored preferences, is longer in the background and is multiplied after a failed
 * call. Polling stops on a Completed or Cancelled status, when SdkCore is not set up, or after the
 * configured maximum time.
 */
package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.api.ApiClient;
import app.ui.TdLog;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.resources.ResourceIds;

public final class WaitingRoomPollingService extends Service {
   /**
    * Holds the consultation id from the last status change seen in the background, except that
    * Completed and Cancelled leave it unchanged; it is -1 until then.
    */
   public static int consultationId = -1;
   private volatile boolean running;
   private Thread pollThread;

   public WaitingRoomPollingService() {
      this.running = true;
      this.pollThread = ThreadUtils.Companion.newThread(new Runnable() {
         public void run() {
            while(WaitingRoomPollingService.this.running) {
               long delay = WaitingRoomPollingService.this.getPollDelay();
               if (SdkCore.analytics == null) {
                  WaitingRoomPollingService.this.stopSelf();
                  break;
               }

               TdLog.infoChunked(this, "WaitingRoomPollingService polling: ApiInstance.videoConsultRunning: " + SdkCore.isPendingUpdate);
               if (SdkCore.lastTrackedName == null) {
                  WaitingRoomPollingService.this.stopSelf();
                  break;
               }

               // The client is fetched again on every pass from lastTrackedName, replacing
               // whatever SdkCore.httpClient held before.
               SdkCore.httpClient = ApiClient.getInstance(WaitingRoomPollingService.this.getApplicationContext(), SdkCore.lastTrackedName);
               // With no stored id this sends -1 as text; in embedded mode a currentState other
               // than -1 takes precedence.
               String consultId = "" + SdkCore.getLongPref("pref_consult_id", -1L);
               if (FieldUtils.isEmbeddedMode() && SdkCore.currentState != -1) {
                  consultId = "" + SdkCore.currentState;
               }

               TdLog.infoChunked(this, "WaitingRoomPollingService polling for consult_id: " + consultId);
               if (SdkCore.httpClient == null) {
                  WaitingRoomPollingService.this.stopSelf();
                  break;
               }

               JSONObject response = SdkCore.httpClient.getConsultStatus(consultId);
               TdLog.infoChunked(this, "WaitingRoomPollingService response: " + response);
               if (response != null) {
                  Intent statusIntent = new Intent("consult_status_intent");
                  String consultStatus = response.optString("consult_status");
                  String statusText = response.optString("status_text");
                  String messageText = response.optString("message_text");
                  int responseConsultId = response.optInt("consultation_id");
                  TdLog.infoChunked(this, "WaitingRoomPollingService consultStatus: " + consultStatus);
                  statusIntent.putExtra("status_text", statusText);
                  statusIntent.putExtra("consultation_id", responseConsultId);
                  statusIntent.putExtra("member_id", response.optInt("member_id"));
                  statusIntent.putExtra("consult_status", consultStatus);
                  // A notification fires only when no update is pending, the app is in the
                  // background, and the status is neither Requested nor the status stored last
                  // time, so each status change notifies once.
                  if (!SdkCore.isPendingUpdate && !MainActivity.isInForeground && !consultStatus.equalsIgnoreCase("Requested") && !consultStatus.equalsIgnoreCase(SdkCore.getStringPref("pref_consult_status", ""))) {
                     if (!consultStatus.equalsIgnoreCase("Cancelled") && !consultStatus.equalsIgnoreCase("Completed")) {
                        WaitingRoomPollingService.consultationId = responseConsultId;
                     }

                     // In embedded mode the status is neither notified nor stored, so the
                     // comparison above keeps using the last stored value.
                     if (!FieldUtils.isEmbeddedMode()) {
                        TdLog.infoChunked(this, "WaitingRoomPollingService setting notification...");
                        String notificationText = messageText.isEmpty() ? statusText : messageText;

                        // Any failure here, such as the host activity class not existing, skips
                        // the notification. The status is still stored below, so the notification
                        // is not retried.
                        try {
                           Class<?> activityClass = Class.forName("com.gardafen.members.AppMainActivity");
                           String title = WaitingRoomPollingService.this.getString(ResourceIds.notificationTitle);
                           Notification notification = SdkCore.sdkHelper.buildNotification(title, notificationText, WaitingRoomPollingService.this.getApplicationContext(), activityClass, null, false, "NOTIFICATION_CHANNEL_ID_GENERAL");
                           ((NotificationManager)WaitingRoomPollingService.this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
                        } catch (Exception e) {
                        }

                        SdkCore.setStringPref("pref_consult_status", consultStatus);
                     }
                  }

                  // The broadcast goes out on every successful poll, whether or not a notification
                  // was shown.
                  LocalBroadcastManager.getInstance(WaitingRoomPollingService.this.getApplicationContext()).sendBroadcast(statusIntent);
                  if (consultStatus.equalsIgnoreCase("Completed") || consultStatus.equalsIgnoreCase("Cancelled")) {
                     WaitingRoomPollingService.this.stopSelf();
                     break;
                  }
               } else {
                  // A failed call lengthens only this pass's delay; for example, 40 s in the
                  // background times the default 3.0 gives 120 s.
                  delay = (long)(delay * WaitingRoomPollingService.this.getFailureCoefficient());
                  TdLog.infoChunked(this, "api call failure, polling delay: " + delay + ", coeff: " + WaitingRoomPollingService.this.getFailureCoefficient());
               }

               // While an update is pending, the start time is reset on every pass, so the time
               // limit counts only polling without a pending update. If no start time was ever
               // stored, the default 0 makes elapsed exceed the limit at once.
               if (SdkCore.isPendingUpdate) {
                  SdkCore.setLongPref("pref_waiting_room_polling_start", System.currentTimeMillis());
               } else {
                  long elapsed = System.currentTimeMillis() - SdkCore.getLongPref("pref_waiting_room_polling_start", 0L);
                  TdLog.infoChunked(this, "WaitingRoomPollingService: polling for " + elapsed / 1000.0F / 60.0F + " minutes");
                  if (elapsed > WaitingRoomPollingService.this.getMaxPollTimeMillis()) {
                     TdLog.infoChunked(this, "WaitingRoomPollingService stopped polling over time limit");
                     WaitingRoomPollingService.this.stopSelf();
                     break;
                  }
               }

               try {
                  Thread.sleep(delay);
               } catch (Exception e) {
               }
            }

         }
      }, "waitingRoomPolling");
   }

   private final long getBackgroundDelay() {
      return SdkCore.getLongPref("pref_polling_config_background_delay", 40L) * 1000;
   }

   private final float getFailureCoefficient() {
      return SdkCore.getFloatPref("pref_polling_config_failure_coeff", 3.0F);
   }

   private final long getForegroundDelay() {
      return SdkCore.getLongPref("pref_polling_config_foreground_delay", 20L) * 1000;
   }

   private final long getMaxPollTimeMillis() {
      // The preference is in minutes, so the default 120 becomes 7,200,000 ms.
      return SdkCore.getLongPref("pref_polling_max_time", 120L) * 1000 * 60;
   }

   /**
    * Uses the background delay (default 40 s) only when the app is in the background and no update
    * is pending; otherwise it uses the foreground delay (default 20 s).
    */
   private final long getPollDelay() {
      long delay;
      if (!MainActivity.isInForeground && !SdkCore.isPendingUpdate) {
         delay = this.getBackgroundDelay();
      } else {
         delay = this.getForegroundDelay();
      }

      return delay;
   }

   public IBinder onBind(Intent intent) {
      return null;
   }

   public void onCreate() {
      this.pollThread.start();
   }

   public void onDestroy() {
      super.onDestroy();
      this.running = false;
   }

   /**
    * Returns 1, which is Service.START_STICKY, so the system may recreate the service after
    * killing it, and onCreate then starts polling again.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      return 1;
   }
}
