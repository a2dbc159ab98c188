/*
 * Runs the app's startup downloads on its own worker thread: settings, anonymous screens and
 * logged-in screens. Each is fetched through SdkCore.httpClient and handed to the caller's
 * callback. Every download method gets a Handler on the worker's looper from ensureHandler and
 * posts a Runnable, so the HTTP call and the response handling run off the calling thread. A
 * settings download applies colours, translations, palettes and analytics configuration before it
 * reports success. Progress is kept in one StartupStatus field and pushed to an optional listener
 * whenever it changes, from whichever thread made the change.
 */
package com.gardafen.members.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import app.api.ApiClient;
import app.api.ApiManager;
import app.core.WorkerThread;
import app.ui.ChangeListener;
import app.ui.ColorUtils;
import app.ui.TdLog;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.User;

import analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.BoolResources;
import palette.Palette;

public final class BackgroundDownloader extends WorkerThread {
   public static boolean downloading;
   /**
    * Used for resources, network checks and ApiManager construction; downloadScreens and
    * downloadSettings do nothing while it is null.
    */
   private MainActivity context;
   private Handler handler;
   private ChangeListener statusListener;
   private BackgroundDownloader.StartupStatus status;

   public BackgroundDownloader(MainActivity context) {
      super("background_downloader", 1);
      this.status = BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_NOT_READY;
      this.context = context;
      // ensureHandler is retried by every download, so a looper that is not available yet here
      // only delays creating the handler.
      this.start();
      this.ensureHandler();
   }

   /**
    * Creates the worker Handler once and caches it. While getWorkerLooper has no looper it returns
    * null without caching, and each download method then skips its work.
    */
   private Handler ensureHandler() {
      Handler existing = this.handler;
      if (existing != null) {
         return existing;
      } else {
         Looper looper = this.getWorkerLooper();
         Handler created;
         if (looper != null) {
            this.handler = created = new Handler(looper);
         } else {
            created = null;
         }

         return created;
      }
   }

   /**
    * Copies each colour the server sends into the matching SdkCore field. A colour that is absent
    * or fails to parse keeps the earlier value, so a partial colors object overrides only the
    * colours it names.
    */
   private void applyColors(JSONObject settings) {
      JSONObject colors = settings.optJSONObject("colors");
      TdLog.infoChunked(this, "retrieved settings colors: " + colors);
      if (colors == null) {
         return;
      }

      // -2 marks a missing or unparsable color
      int errorTextColor = ColorUtils.parseHexColor(colors.optString("error_text_color"), -2);
      if (errorTextColor != -2) {
         SdkCore.errorTextColor = errorTextColor;
      }

      int errorColor = ColorUtils.parseHexColor(colors.optString("error_color"), -2);
      if (errorColor != -2) {
         SdkCore.errorColor = errorColor;
      }

      int secondaryColor = ColorUtils.parseHexColor(colors.optString("secondary_color"), -2);
      if (secondaryColor != -2) {
         SdkCore.secondaryColor = secondaryColor;
      }

      int tertiaryColor = ColorUtils.parseHexColor(colors.optString("tertiary_color"), -2);
      if (tertiaryColor != -2) {
         SdkCore.tertiaryColor = tertiaryColor;
      }

      int primaryColor = ColorUtils.parseHexColor(colors.optString("primary_color"), -2);
      if (primaryColor != -2) {
         SdkCore.primaryColor = primaryColor;
      }
   }

   /**
    * The analytics configuration is applied only when Analytics is already initialised; otherwise
    * this download does not apply it.
    */
   private void applyAnalyticsSettings(JSONObject settings) {
      if (Analytics.isInitialized()) {
         Analytics.instance.configure(settings);
      }
   }

   /**
    * The listener runs synchronously on the thread that changed the status, which for posted
    * downloads is the worker thread.
    */
   private void notifyStatus() {
      ChangeListener listener = this.statusListener;
      if (listener != null) {
         listener.accept(this.status);
      }

   }

   /**
    * A malformed translations object is logged and skipped, so the later settings steps still run.
    */
   private void storeTranslations(JSONObject settings) {
      if (settings.optJSONObject("translations") != null) {
         try {
            Translations.storeTranslations(settings.optJSONObject("translations"));
         } catch (JSONException e) {
            TdLog.infoChunked(this, "error parsing translations: " + e.getMessage());
         }

      }
   }

   /**
    * Keeps the settings' palettes (each id with its colours by role key) in the store, where the
    * views look them up by the paletteId their data names.
    */
   private void storePalettes(JSONObject settings) {
      JSONObject palettes = settings.optJSONObject("palettes");
      if (palettes == null) {
         return;
      }

      // Each key of palettes becomes one Palette, and each key inside it becomes a role whose
      // value is read as a string; for example {p1:{bg:#fff}} gives Palette(p1, {bg=#fff}).
      ArrayList<Palette> list = new ArrayList<>();
      for (Iterator<String> ids = palettes.keys(); ids.hasNext(); ) {
         String id = ids.next();
         JSONObject colors = palettes.optJSONObject(id);
         HashMap<String, String> properties = new HashMap<>();
         for (Iterator<String> roles = colors.keys(); roles.hasNext(); ) {
            String role = roles.next();
            properties.put(role, colors.optString(role));
         }
         list.add(new Palette(id, properties));
      }
      SdkCore.analytics.savePalettes(list);
   }

   /**
    * Fetches screens for the signed-in member on the worker thread. With no current session it
    * returns without a report; with an empty member ID it reports through sdkHelper and does not
    * call the server. Unlike the other downloads, it neither checks the network first nor changes
    * the startup status.
    */
   public final void downloadLoggedInScreens(BackgroundDownloader.ScreensCallback callback) {
      Handler handler = this.ensureHandler();
      if (handler == null) {
         return;
      }

      handler.post(new Runnable() {
         public void run() {
            User session = SdkCore.currentSession;
            if (session == null) {
               return;
            }

            String memberId = session.getMemberID();
            if (memberId != null && !memberId.isEmpty()) {
               HashMap<String, Object> params = new HashMap<>();
               // Demo mode is requested only when the build resource does not disable it and the
               // user preference turns it on.
               if (!BackgroundDownloader.this.context.getResources().getBoolean(BoolResources.demoModeDisabled) && SdkCore.getBooleanPref("demo_mode_enabled", false)) {
                  params.put("demo_mode_enabled", "1");
               }

               params.put("logged_in_member_id", memberId);
               Pair response = SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, "screens/logged_in_background_download", params, false);
               if ((Boolean)response.first) {
                  // The retrieval time is stored before the callback runs, so it is kept even if
                  // the callback throws.
                  SdkCore.setLongPref("pref_last_screens_logged_in__retrieval", System.currentTimeMillis());
                  ApiManager screens = new ApiManager(BackgroundDownloader.this.context, (JSONObject)response.second);
                  callback.onScreens(screens);
                  TdLog.infoChunked(this, " successfully received initial logged in screens");
               } else {
                  TdLog.error(this, "Failed to get logged in screens");
               }
            } else {
               if (SdkCore.sdkHelper != null) {
                  SdkCore.sdkHelper.onTaskResult(EventType.NETWORK, "logged-in background download: no member_id");
               }

            }
         }
      });
   }

   /**
    * Posts the anonymous screens download and sends the biometric type of the given activity,
    * while the ApiManager is built with this downloader's context. Success sets READY and failure
    * sets ERROR. With no network it reports NO_CONNECTION on the calling thread and posts nothing.
    */
   public void downloadScreens(MainActivity activity, BackgroundDownloader.ScreensCallback callback) {
      Handler handler;
      if ((handler = this.ensureHandler()) != null && this.context != null) {
         if (!FieldUtils.isNetworkAvailable(this.context)) {
            this.status = BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            this.notifyStatus();
         } else {
            handler.post(new Runnable() {
               public void run() {
                  HashMap<String, Object> params = new HashMap<>();
                  params.put("supported_biometrics", activity.biometricManager.getTypeName());
                  Pair response = SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, "screens/background_download", params, false);
                  if ((Boolean)response.first) {
                     SdkCore.setLongPref("pref_last_screens_retrieval", System.currentTimeMillis());
                     ApiManager screens = new ApiManager(BackgroundDownloader.this.context, (JSONObject)response.second);
                     callback.onScreens(screens);
                     BackgroundDownloader.this.status = BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_READY;
                     BackgroundDownloader.this.notifyStatus();
                     TdLog.infoChunked(this, " successfully received initial screens");
                  } else {
                     BackgroundDownloader.this.status = BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_ERROR;
                     BackgroundDownloader.this.notifyStatus();
                     TdLog.error(this, " error retrieving initial screens");
                  }

               }
            });
         }
      }
   }

   /**
    * Posts the settings download and reports IN_PROGRESS once the worker starts it. A response
    * counts as success only if the call succeeded and its body is a JSONObject; any other response
    * reports ERROR and skips the callback.
    */
   public final void downloadSettings(BackgroundDownloader.SettingsCallback callback) {
      Handler handler;
      if ((handler = this.ensureHandler()) != null && this.context != null) {
         if (!FieldUtils.isNetworkAvailable(this.context)) {
            this.status = BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            this.notifyStatus();
         } else {
            handler.post(new Runnable() {
               public void run() {
                  BackgroundDownloader.this.status = BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_IN_PROGRESS;
                  BackgroundDownloader.this.notifyStatus();
                  Pair response = SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, "settings", null, false);
                  if ((Boolean)response.first && response.second instanceof JSONObject) {
                     TdLog.infoChunked(this, "successfully retrieved settings");
                     JSONObject settings = (JSONObject)response.second;
                     // All four settings steps finish before RETRIEVED_SETTINGS is reported and
                     // the callback runs, so a listener that reacts to that status already sees
                     // the new colours, translations and palettes.
                     BackgroundDownloader.this.applyColors(settings);
                     BackgroundDownloader.this.storeTranslations(settings);
                     BackgroundDownloader.this.storePalettes(settings);
                     BackgroundDownloader.this.applyAnalyticsSettings(settings);
                     BackgroundDownloader.this.status = BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_RETRIEVED_SETTINGS;
                     BackgroundDownloader.this.notifyStatus();
                     // The callback is optional here, unlike in the screens downloads.
                     if (callback != null) {
                        callback.onSettings(settings);
                     }
                  } else {
                     BackgroundDownloader.this.status = BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_ERROR;
                     BackgroundDownloader.this.notifyStatus();
                     TdLog.error(this, "error retrieving settings");
                  }

               }
            });
         }
      }
   }

   /**
    * Sets any phase directly and notifies the listener on the caller's thread.
    */
   public final void setStatus(BackgroundDownloader.StartupStatus status) {
      this.status = status;
      this.notifyStatus();
   }

   /**
    * Only one listener is kept: a new one replaces the old, and null stops notifications.
    */
   public final void setStatusListener(ChangeListener listener) {
      this.statusListener = listener;
   }

   /**
    * downloadSettings sets IN_PROGRESS and then RETRIEVED_SETTINGS, and downloadScreens sets
    * READY. NO_CONNECTION and ERROR come from either method when the network is down or the call
    * fails.
    */
   public static enum StartupStatus {
      APP_STARTUP_STATUS_NOT_READY,
      APP_STARTUP_STATUS_IN_PROGRESS,
      APP_STARTUP_STATUS_RETRIEVED_SETTINGS,
      APP_STARTUP_STATUS_READY,
      APP_STARTUP_STATUS_NO_CONNECTION,
      APP_STARTUP_STATUS_ERROR;
   }

   public interface ScreensCallback {
      void onScreens(ApiManager screens);
   }

   public interface SettingsCallback {
      void onSettings(JSONObject settings);
   }
}
