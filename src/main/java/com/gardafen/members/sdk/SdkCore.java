/*
 * Holds the SDK's process-wide state in static fields (context, logged-in session, HTTP client,
 * preferences, fonts, colours and dimensions) and sends analytics to a Piwik tracker. Preference
 * reads and writes go through helpers that quietly fall back when preferences are not set up.
 * Events and screens reach the tracker through sendEvent and sendScreen, which attach a standard
 * set of dimensions. trackScreenTrigger and trackActionTrigger read tracking rules from screen or
 * action JSON and pass them to trackPiwikEvent. context must be set before sendEvent, sendScreen
 * or loadTypefaces, which read it directly.
 */
package com.gardafen.members.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import app.api.ApiClient;
import app.api.ApiManager;
import app.navigation.FormController;
import app.ui.TdLog;
import app.ui.FormFieldView;
import app.ui.PiwikEvent;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DataStore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.AnalyticsEvent;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.LocationPermissions;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.PopupAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import core.AnalyticsHook;
import app.resources.Dimens;
import app.resources.IntegerRes;

public final class SdkCore {

  // Singleton Class
  private static SdkCore instance;
  /**
   * The active helper; the timer services and SdkHelper.buildNotification call through it, so it
   * must be assigned before they run.
   */
  public static SdkHelper sdkHelper;

  /**
   * Creates the instance on the first call; later calls return the same object unless the
   * constructor runs again.
   */
  public static SdkCore getInstance() {
    if (instance == null) instance = new SdkCore();
    return instance;
  }

  //region public

  public int sdkVersion;
  public static boolean isAnalyticsEnabled = true;
  public static AnalyticsHook analytics;
  public static ApiClient httpClient;
  static ApiManager apiManager;
  public static DataStore dataStore;
  public static User currentSession;
  public static Context context;
  public static boolean isFirstLaunch;
  public static boolean isPendingUpdate;
  public static boolean isRooted;
  public static int currentState = -1;
  public static View activeView;
  public static org.piwik.sdk.Tracker tracker;
  public static String lastTrackedName;
  public static SharedPreferences preferences;
  public static SharedPreferences.Editor preferencesEditor;

  public static float cachedFontScale = -1;

  static Integer cachedValue;

  public static BackgroundDownloader uiHelper;

  public static long sessionStartTime = -1;

  public static boolean isInBackground;

  public static boolean isUnitTest;
  public static String brand;
  public static String defaultBrand;

  public static Integer primaryColor;
  public static Integer secondaryColor;
  public static Integer tertiaryColor;
  public static Integer errorColor;
  public static Integer errorTextColor;

  public static Integer fontSizeDimension;
  public static Integer spacingDimension;
  public static Integer marginDimension;
  public static Integer paddingDimension;
  public static Integer iconDimension;
  static int pendingCount;
  public static boolean isReady;

  public static Typeface fontLight;
  public static Typeface fontLightItalic;
  public static Typeface fontRegular;
  public static Typeface fontItalic;
  public static Typeface fontMedium;
  public static Typeface fontMediumItalic;
  public static Typeface fontBold;
  public static Typeface fontBoldItalic;

  public static float baseFontSize;
  public static float currentFontSize;

  /**
   * Overrides keyed by the source text; SdkHelper.getLocalizedString uses a matching value as the
   * format string in place of the key.
   */
  public static HashMap<String, String> localizedStrings = new HashMap<>();

  /**
   * The constructor also replaces the singleton, so building a new SdkCore directly makes it the
   * one getInstance returns.
   */
  public SdkCore() {
    instance = this;
  }

  /**
   * Zero means not yet measured; getCachedPixelSize measures on demand.
   */
  private static int cachedPixelSize; // in pixels

  /**
   * Each getter returns defaultValue while preferences is null, e.g. before setup, so callers see
   * no error then.
   */
  public static float getFloatPref(String key, float defaultValue) {
    return preferences != null? preferences.getFloat(key, defaultValue) : defaultValue;
  }

  public static long getLongPref(String key, long defaultValue) {
    return preferences != null? preferences.getLong(key, defaultValue) : defaultValue;
  }

  public static String getStringPref(String key, String defaultValue) {
    return preferences != null? preferences.getString(key, defaultValue) : defaultValue;
  }

  public static boolean getBooleanPref(String key, boolean defaultValue) {
    return preferences != null? preferences.getBoolean(key, defaultValue) : defaultValue;
  }

  /**
   * Each setter does nothing while preferencesEditor is null; otherwise commit writes
   * synchronously on the calling thread and its boolean result is dropped.
   */
  public static void setFloatPref(String key, float value) {
    if (preferencesEditor == null) {
      return;
    }
    preferencesEditor.putFloat(key, value).commit();
  }

  public static void setLongPref(String key, long value) {
    if (preferencesEditor == null) {
      return;
    }
    preferencesEditor.putLong(key, value).commit();
  }

  public static void setStringPref(String key, String value) {
    if (preferencesEditor == null) {
      return;
    }
    preferencesEditor.putString(key, value).commit();
  }

  public static void setBooleanPref(String key, boolean value) {
    if (preferencesEditor == null) {
      return;
    }
    preferencesEditor.putBoolean(key, value).commit();
  }

  public static void removePref(String key) {
    if (preferencesEditor == null) {
      return;
    }
    preferencesEditor.remove(key).commit();
  }

  public static Context getContext() {
    return context;
  }

  /**
   * A still-zero value triggers measurement; with no activity it stays 0, so every call retries
   * and returns 0.
   */
  public static int getCachedPixelSize() {
    if (cachedPixelSize == 0) {
      updateCachedPixelSize();
    }
    return cachedPixelSize;
  }

  /**
   * Reads Dimens.baseSize from the current activity's resources; without an activity the previous
   * value is kept. Always returns true.
   */
  public static boolean updateCachedPixelSize() {
    if (MainActivity.currentActivity != null) {
      cachedPixelSize = MainActivity.currentActivity.getResources().getDimensionPixelSize(Dimens.baseSize);
    }
    return true;
  }

  //endregion

  //region Analytics

  private static final Map<Integer, String> customDimensions = new HashMap<>();
  /**
   * customDimensions persists and buildTrackingRequest attaches it to every event and screen.
   * pendingDimensions is filled by trackPiwikEvent and survives across its calls until an event
   * asks for a clear.
   */
  private static final Map<Integer, String> pendingDimensions = new HashMap<>();

  /**
   * Starts every sendEvent and sendScreen request. Dimension 2 is "android", 3 is the feature
   * summary and 4 is the package name. Then come each id set by addCustomDimension and finally the
   * session's tracking data, applied in that order.
   */
  private static org.piwik.sdk.extra.TrackHelper buildTrackingRequest() {

    org.piwik.sdk.extra.TrackHelper request = org.piwik.sdk.extra.TrackHelper.track()
        .dimension(2, "android");

    String dimensions = getDimensionsSummary();
    request.dimension(3, dimensions);

    // Dereferences context, so context must be set by now.
    request.dimension(4, context.getPackageName());

    for (Integer dimId : customDimensions.keySet()) {
      request.dimension(dimId, customDimensions.get(dimId));
    }

    addTrackingData(request);

    return request;
  }

  /**
   * Reads the session's trackingData as a JSON object and maps each key to a dimension id through
   * FieldUtils; keys that map to -1 and null values are skipped. Any parse failure is swallowed,
   * leaving the request with the dimensions already added. For instance, if "plan" maps to 7,
   * {"plan":"gold"} adds dimension 7 = "gold".
   */
  private static void addTrackingData(final org.piwik.sdk.extra.TrackHelper trackingRequest) {
    if (currentSession != null && currentSession.trackingData != null) {

      try {
        JSONObject trackingDataObj = new JSONObject(currentSession.trackingData);
        Iterator<String> keys = trackingDataObj.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          int customDimension = FieldUtils.getCustomDimensionId(key);
          Object value = trackingDataObj.opt(key);
          if (customDimension != -1 && value != null) {
            trackingRequest.dimension(customDimension, value.toString());
          }
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Setting the same id twice keeps the last value, and the entry stays for every later request.
   */
  public static void addCustomDimension(int dimensionId, String value) {
    customDimensions.put(dimensionId, value);
  }

  /**
   * Builds the tracker once and reuses it; synchronized so concurrent first calls do not build
   * two. The URL is ApiClient.baseUrl with a slash added if missing, then piwik/piwik.php, so a
   * base ending in /api becomes /api/piwik/piwik.php. The site id is the IntegerRes.piwikSiteId
   * resource.
   */
  private static synchronized org.piwik.sdk.Tracker getTracker() {
    if (tracker != null) {
      return tracker;
    }
    try {
      String url = ApiClient.baseUrl;
      if (!url.endsWith("/")) {
        url += "/";
      }
      url += "piwik/piwik.php";
      int siteId = context.getResources().getInteger(IntegerRes.piwikSiteId);
      TdLog.infoChunked(SdkCore.class, "setting piwik "
              + ", url:" +  url + " ,siteId: " + siteId);
      tracker = new org.piwik.sdk.TrackerBuilder(url, siteId, "Android Tracker").build(org.piwik.sdk.Piwik.getInstance(context));
    } catch (Exception e) {
      // On any failure, including a null baseUrl or context, the error is logged and tracker stays
      // null, so the next call tries again.
      TdLog.error(SdkCore.class, "Piwik url is malformed: " + e);
    }
    return tracker;
  }

  /**
   * Sends the tracker's queued events now; does nothing when no tracker can be built.
   */
  public static void dispatchPendingEvents() {
    final org.piwik.sdk.Tracker piwikTracker = getTracker();
    if (piwikTracker != null) {
      piwikTracker.dispatch();
    }
  }

  /**
   * Looks up the screen's screenTracking object by the result's label, e.g. a label "confirm"
   * selects screenTracking.confirm; a missing key gives null, which trackPiwikEvent ignores.
   */
  public static void trackScreenTrigger(Screen screen, PopupAction resultData, FormController controller) {
    Object screenTracking = FieldUtils.getValue(screen, "screenTracking");
    if (!(screenTracking instanceof JSONObject)) {
      return;
    }
    JSONObject screenTrackingJSON = (JSONObject) screenTracking;
    String resultKey = resultData.getLabel();
    JSONObject piwikEvent = screenTrackingJSON.optJSONObject(resultKey);

    trackPiwikEvent(piwikEvent, "screenTrigger",  resultData.toString(), controller.fieldViews);
  }


  /**
   * Works like trackScreenTrigger, but the rules sit under action.data.actionTracking and are
   * keyed by the event's tracking key; a missing data or actionTracking object ends the call.
   */
  public static void trackActionTrigger(Action action, AnalyticsEvent key, FormController controller) {

    JSONObject actionData = action.data;
    if (actionData == null) {
      return;
    }

    JSONObject actionTracking = actionData.optJSONObject("actionTracking");
    if (actionTracking == null) {
      return;
    }
    JSONObject eventData = actionTracking.optJSONObject(key.getTrackingKey());
    trackPiwikEvent(eventData, "actionTrigger", key.toString(), controller.fieldViews);
  }

  /**
   * Reads eventData.piwikEvent, logs it, then sends one event. The request starts empty, so none
   * of buildTrackingRequest's standard or custom dimensions are attached; only pendingDimensions
   * are.
   */
  private static void trackPiwikEvent(JSONObject eventData, String triggerType, String resultData, HashMap<String, View> uiMap) {
    if (eventData == null) {
      return;
    }

    JSONObject eventPiwik = eventData.optJSONObject("piwikEvent");
    if (eventPiwik == null) {
      return;
    }

    PiwikEvent event = PiwikEvent.PiwikEventJsonParser.fromJson(eventPiwik);
    String eventVal = String.valueOf(event);

    TdLog.infoChunked(SdkCore.class, triggerType + ": " + resultData +
            ", event: " + eventVal);

    org.piwik.sdk.extra.TrackHelper request = org.piwik.sdk.extra.TrackHelper.track();

    // Logging happens before this check, so an event is logged even when no tracker exists.
    final org.piwik.sdk.Tracker piwikTracker = getTracker();
    if (piwikTracker == null) {
      return;
    }

    // Add custom dimensions
    for (PiwikEvent.PiwikDimension piwikDim : event.getDimensions()) {
      // A fixed value wins; otherwise the value comes from the named form field
      if (!piwikDim.getValue().isEmpty()) {
        // A non-empty fixed value is stored as is, and the field name is then not consulted.
        pendingDimensions.put(piwikDim.getId(), piwikDim.getValue());
        TdLog.infoChunked(SdkCore.class, "piwik event. Setting event value dimension id: " +
                piwikDim.getId() + ", value: " + piwikDim.getValue());
      } else if (!piwikDim.getFieldName().isEmpty()) {
        // The field must be a FormFieldView with a non-null value; otherwise this dimension is
        // skipped and any earlier pending value for its id remains.
        View field = uiMap.get(piwikDim.getFieldName());
        if (field instanceof FormFieldView) {
          FormFieldView formField = (FormFieldView) field;
          Object fieldValue = formField.getFieldValue();
          if (fieldValue != null) {
            pendingDimensions.put(piwikDim.getId(), fieldValue.toString());
            TdLog.infoChunked(SdkCore.class, "piwik event. Setting event fieldValue dimension id: " +
                    piwikDim.getId() + ", value: " + fieldValue.toString());
          }
        }
      }
    }

    // Includes dimensions left from earlier events: if event A sets dimension 5 without clearing
    // and event B then sets 6, B is sent with both 5 and 6.
    for (Integer cd : pendingDimensions.keySet()) {
      request.dimension(cd, pendingDimensions.get(cd));
    }

    // Add custom action name and category
    request.event(event.getCategory(), event.getAction())
        .name(event.getEvent())
        .with(piwikTracker);

    // Clear custom dimensions if defined
    if (event.getClearDimensions()) {
      // Clearing happens only after the send, so the event that asks for it still carries the
      // dimensions.
      pendingDimensions.clear();
    }
  }

  /**
   * notifyActivity runs before the tracker check, so activity is recorded even when nothing is
   * sent; analytics must be non-null.
   */
  static void sendEvent(String action, String category, String label) {

    SdkCore.analytics.notifyActivity();

    final org.piwik.sdk.Tracker piwikTracker = getTracker();
    if (piwikTracker == null) {
      return;
    }
    org.piwik.sdk.extra.TrackHelper request = buildTrackingRequest();
    request.event(category, action).name(label).with(piwikTracker);
  }

  /**
   * Same flow as sendEvent, but records a screen view under name.
   */
  static void sendScreen(String name) {

    SdkCore.analytics.notifyActivity();

    final org.piwik.sdk.Tracker piwikTracker = getTracker();
    if(piwikTracker == null) {
      return;
    }

    org.piwik.sdk.extra.TrackHelper request = buildTrackingRequest();
    request.screen(name).with(piwikTracker);
  }

  /**
   * Touch exploration, which screen readers turn on, stands in for screen-reader use; the answer
   * is false without a context.
   */
  public static boolean isScreenReaderEnabled() {
    if (SdkCore.context == null) {
      return false;
    }
    // Get an instance of the Accessibility Manager
    AccessibilityManager accessibilityManager
            = (AccessibilityManager) SdkCore.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    return accessibilityManager.isTouchExplorationEnabled();
  }

  /**
   * Lists enabled features, sorts them and joins them with ", ". Example: suppose location is
   * allowed and monitoring is on, location permission is granted, biometrics, root and screen
   * reader are off, and the font is 18 over a base of 16. The result is then "font_size_1.13,
   * geofencing, location".
   */
  public static String getDimensionsSummary() {
    // collect the enabled features
    List<String> customDimensions = new ArrayList<>();

    // geofencing
    boolean allowed = getBooleanPref("pref_location_allowed", false);
    boolean enabled = getBooleanPref("pref_monitoring_location_enabled", false);
    // Geofencing counts only when both preferences are true; unset preferences read as false.
    if (allowed && enabled) {
      customDimensions.add("geofencing");
    }

    // fingerprint
    User loggedInUser = SdkCore.currentSession;
    if ((loggedInUser != null) && loggedInUser.hasBiometricsEnabled()) {
      customDimensions.add("fingerprint");
    }

    // location
    if (LocationPermissions.hasLocationPermission(SdkCore.context)) {
      customDimensions.add("location");
    }

    // root
    if (isRooted) {
      customDimensions.add("root");
    }

    // voice_assistant
    if (isScreenReaderEnabled()) {
      customDimensions.add("voice_assistant");
    }

    // font scale
    String fontScale = String.format(java.util.Locale.US, "%.2f", (currentFontSize / baseFontSize));
    // The ratio is formatted with two decimals in the US locale, so the decimal mark is always a
    // dot; if baseFontSize is still 0 the text becomes Infinity or NaN.
    customDimensions.add("font_size_" + fontScale);

    // sort so values are alphabetical
    Collections.sort(customDimensions);

    // convert to a string
    String dims = customDimensions.toString();

    // remove brackets
    dims = dims.replace("[", "");
    // The local list shadows the static customDimensions map, which is untouched here;
    // List.toString supplies the ", " separators once the brackets are gone.
    dims = dims.replace("]", "");

    return dims;
  }

  /**
   * Returns null when no tracker can be built.
   */
  public static String getTrackerVisitorId() {
    final org.piwik.sdk.Tracker piwikTracker = getTracker();
    if (piwikTracker != null) {
      return piwikTracker.getVisitorId();
    }

    return null;
  }

  /**
   * Loads each face only while it is still null, so repeated calls reuse faces already loaded;
   * context must be set.
   */
  public static void loadTypefaces() {
    if (fontLight == null) {
      fontLight = Typeface.createFromAsset(context.getAssets(),
              "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light.ttf");
    }
    if (fontLightItalic == null) {
      fontLightItalic = Typeface.createFromAsset(context.getAssets(),
              "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light Italic.ttf");
    }
    if (fontRegular == null) {
      fontRegular = Typeface.createFromAsset(context.getAssets(),
              "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra.ttf");
    }
    if (fontItalic == null) {
      fontItalic = Typeface.createFromAsset(context.getAssets(),
              "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Italic.ttf");
    }
    if (fontMedium == null) {
      fontMedium = Typeface.createFromAsset(context.getAssets(),
              "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium.ttf");
    }
    if (fontMediumItalic == null) {
      fontMediumItalic = Typeface.createFromAsset(context.getAssets(),
              "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium Italic.ttf");
    }
    if (fontBold == null) {
      fontBold = Typeface.createFromAsset(context.getAssets(),
              "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold.ttf");
    }
    if (fontBoldItalic == null) {
      fontBoldItalic = Typeface.createFromAsset(context.getAssets(),
              "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold Italic.ttf");
    }
  }
  //endregion
}
