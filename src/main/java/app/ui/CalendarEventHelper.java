/*
 * Adds a scheduled visit to the device's primary calendar after getting the user's consent and the
 * calendar runtime permissions. start stores the screen, session, time-zone label and activity,
 * then shows a consent prompt, requests permissions, or posts the given runnable on the main
 * handler. addVisitToCalendar skips visits whose derived event id already exists, finds the
 * primary calendar through the Calendars provider, inserts a 30-minute event with an optional
 * reminder, and reports the result in an alert. Consent is kept in the pref_calendar_allowed
 * preference, and most steps record an analytics trigger.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Pair;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.AnalyticsEvent;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONObject;

import app.navigation.FormController;

public final class CalendarEventHelper {

    /**
     * Column order matters: queryPrimaryCalendar reads the id at index 0 and the primary flag at
     * index 4 by position.
     */
    public static final String[] CALENDAR_PROJECTION = new String[]{
            "_id",                              // 0
            "account_name",                     // 1
            "calendar_displayName",             // 2
            "ownerAccount",                     // 3
            "isPrimary"                         // 4
    };

    /**
     * The screen, session, time-zone label and activity fields are all set by start, so start must
     * run before any instance method that shows alerts or tracks events.
     */
    private FormController screen;
    private Action userSession;
    private String zoneId;
    MainActivity activity;

    /**
     * Runs when the consent prompt's Okay button is tapped. It stores consent so
     * needsCalendarPrompt turns false, and clears the busy state that showCalendarPrompt set. It
     * then asks for permissions, which run onSuccess only after both are granted, or posts
     * onSuccess on the main handler right away if they are already held.
     */
    private void acceptPrompt(Runnable onSuccess) {
        SdkCore.trackActionTrigger(this.userSession, AnalyticsEvent.CALENDAR_INFO_PROMPT_ACCEPTED, this.screen);
        SdkCore.setBooleanPref("pref_calendar_allowed", true);
        this.activity.setBusy(false);
        if (!hasCalendarPermission(this.activity)) {
            requestCalendarPermission(onSuccess);
        } else if (onSuccess != null) {
            this.activity.getMainHandler().post(onSuccess);
        }
    }

    /**
     * Copies the year, month, day, hour and minute of the DateTime into a Calendar in the device
     * zone, then moves the instant forward by that zone's raw offset, plus the DST savings while
     * daylight time applies. Example: in a zone at +1 hour without DST, fields for 10:00 become an
     * instant that reads 11:00 local. Seconds and milliseconds keep the values from
     * Calendar.getInstance(), because the five-argument set does not touch them. A null input
     * means the current time.
     */
    private Calendar toCalendarTime(DateTime dateTime) {
        if (dateTime == null) {
            dateTime = new DateTime(Calendar.getInstance().getTimeInMillis());
        }
        Calendar gregorianCalendar = Calendar.getInstance();
        // Joda months run from 1 to 12 and Calendar months from 0 to 11, so one is subtracted.
        gregorianCalendar.set(dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth(), dateTime.getHourOfDay(), dateTime.getMinuteOfHour());
        if (gregorianCalendar.getTimeZone().inDaylightTime(gregorianCalendar.getTime())) {
            gregorianCalendar.setTime(new Date(gregorianCalendar.getTime().getTime() + gregorianCalendar.getTimeZone().getRawOffset() + gregorianCalendar.getTimeZone().getDSTSavings()));
        } else {
            gregorianCalendar.setTime(new Date(gregorianCalendar.getTime().getTime() + gregorianCalendar.getTimeZone().getRawOffset()));
        }
        return gregorianCalendar;
    }

    @SuppressLint("MissingPermission")
    public static Pair<Integer, String> queryPrimaryCalendar(MainActivity mainActivity) {
        int calendarId = -1;
        ContentResolver contentResolver = mainActivity.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String displayName = "";

        Cursor query = null;
        try {
            query = contentResolver.query(uri, CALENDAR_PROJECTION, null, null, null);
            while (query.moveToNext()) {
                int id = (int) query.getLong(0);
                if (query.getString(4).equals("1")) {
                    calendarId = id;
                    displayName = query.getString(query.getColumnIndex("calendar_displayName"));
                }
            }
            query.close();
        } catch (Exception unused) {
        } finally {
            if (query != null && !query.isClosed()) {
                query.close();
            }
        }
        return new Pair<>(calendarId, displayName);
    }

    @SuppressLint({"NewApi"})
    public static boolean canUseCalendar(MainActivity mainActivity) {
        // True only when no consent prompt is pending and both calendar permissions are granted.
        return !needsCalendarPrompt() && hasCalendarPermission(mainActivity);
    }

    @SuppressLint({"NewApi"})
    private static boolean hasCalendarPermission(Context context) {
        // API 22 and below grant permissions at install time, so those builds always pass. A
        // checkSelfPermission result of 0 is PERMISSION_GRANTED, and both read and write are
        // needed.
        return Build.VERSION.SDK_INT <= 22 || (context.checkSelfPermission("android.permission.WRITE_CALENDAR") == 0 && context.checkSelfPermission("android.permission.READ_CALENDAR") == 0);
    }

    private String permissionDeniedMessage() {
        return SdkCore.sdkHelper.getLocalizedString("Visit could not be saved to your calendar. Please grant us permission to do so in settings.");
    }

    /**
     * Shows nothing when the activity is closing or in the background. A null details value falls
     * back to "Success". The Okay button clears the busy state.
     */
    private void showSuccessDialog(String title, String details, String calendarName) {
        String message;
        if (!this.activity.isClosing() && !this.activity.state.inBackground) {
            if (details == null) {
                message = "Success";
            } else {
                message = details;
            }
            ArrayList<FormField> arrayList = new ArrayList<>();
            FormField fieldVar = new FormField();
            fieldVar.title = SdkCore.sdkHelper.getLocalizedString("Okay");
            fieldVar.color = "purple";
            fieldVar.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField item) {
                    CalendarEventHelper.this.activity.setBusy(false);
                }
            };
            arrayList.add(fieldVar);
            this.activity.showAlert(title, SdkCore.sdkHelper.getLocalizedString("Calendar: \"%s\"", calendarName), message, null, arrayList, false, null);
        }
    }

    /**
     * A prompt is needed unless it has been skipped or consent is already recorded; on API 22 and
     * below consent always counts as given.
     */
    private static boolean needsCalendarPrompt() {
        return !FieldUtils.isCalendarPromptSkipped() && !isCalendarAllowed();
    }

    @SuppressLint({"NewApi"})
    private void requestCalendarPermission(Runnable runnable) {
        if (!hasCalendarPermission(this.activity)) {
            this.activity.setPermissionCallback(new PermissionCallback() {
                @Override
                public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    MainActivity mainActivity = CalendarEventHelper.this.activity;
                    // The requesting flag is cleared on every result, whatever its outcome.
                    mainActivity.isRequestingPermissions = false;
                    // Two results are expected, matching the two permissions requested, and both
                    // must be 0 (granted) for the runnable to be posted. A denial is tracked and
                    // shows the settings message. A different request code or result count shows
                    // the same message without tracking.
                    if (requestCode == 908123 && grantResults.length == 2) {
                        if (grantResults[0] == 0 && grantResults[1] == 0) {
                            SdkCore.trackActionTrigger(CalendarEventHelper.this.userSession, AnalyticsEvent.CALENDAR_PERMISSION_GRANTED, CalendarEventHelper.this.screen);
                            if (runnable != null) {
                                CalendarEventHelper.this.activity.getMainHandler().post(runnable);
                                return;
                            }
                            return;
                        }
                        SdkCore.trackActionTrigger(CalendarEventHelper.this.userSession, AnalyticsEvent.CALENDAR_PERMISSION_DENIED, CalendarEventHelper.this.screen);
                        CalendarEventHelper.this.showFailureDialog(CalendarEventHelper.this.permissionDeniedMessage());
                        return;
                    }
                    CalendarEventHelper.this.showFailureDialog(CalendarEventHelper.this.permissionDeniedMessage());
                }
            });
            MainActivity mainActivity = this.activity;
            mainActivity.isRequestingPermissions = true;
            mainActivity.requestPermissions(new String[]{"android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR"}, 908123);
        }
    }

    private static boolean isCalendarAllowed() {
        // Before API 23 there is no runtime consent, so the stored preference is checked only on
        // newer builds.
        return Build.VERSION.SDK_INT <= 22 || SdkCore.getBooleanPref("pref_calendar_allowed", false);
    }

    /**
     * Sets the activity busy and shows the consent alert. Okay goes to acceptPrompt with the
     * runnable. "Not now" or a dismissal goes to rejectPrompt, which only records the rejection.
     */
    public void showCalendarPrompt(MainActivity mainActivity, final Runnable runnable) {
        mainActivity.setBusy(true);
        ArrayList<FormField> arrayList = new ArrayList<>();
        FormField fieldVar = new FormField();
        fieldVar.title = SdkCore.sdkHelper.getLocalizedString("Okay");
        fieldVar.color = "purple";
        fieldVar.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField item) {
                CalendarEventHelper.this.acceptPrompt(runnable);
            }
        };
        arrayList.add(fieldVar);
        mainActivity.showAlert(SdkCore.sdkHelper.getLocalizedString("Put this on your calendar"), SdkCore.sdkHelper.getLocalizedString("Don't Forget"), SdkCore.sdkHelper.getLocalizedString("Enable calendar access to remind you of your visit"), SdkCore.sdkHelper.getLocalizedString("Not now"), arrayList, false, new MainActivity.DismissListener() {
            @Override
            public void onDismiss() {
                CalendarEventHelper.this.rejectPrompt();
            }
        });
    }

    public void rejectPrompt() {
        SdkCore.trackActionTrigger(this.userSession, AnalyticsEvent.CALENDAR_INFO_PROMPT_REJECTED, this.screen);
    }

    /**
     * Reads consult_id, consult_type, patient_name and scheduled_dt from the visit JSON. When
     * scheduled_dt cannot be parsed, the event starts now and no reminder is added.
     */
    public void addVisitToCalendar(JSONObject visit) {
        int hasScheduledTime;
        int consultId = visit.optInt("consult_id");
        String consultType = visit.optString("consult_type");
        String patientName = visit.optString("patient_name");
        String eventTitle = SdkCore.sdkHelper.getAppName() + " " + consultType + " Visit";
        String eventDescription = SdkCore.sdkHelper.getAppName() + " Visit #" + consultId;
        String scheduledDate = visit.optString("scheduled_dt");
        DateTime visitDateTime = FieldUtils.parseDateTime(scheduledDate);
        if (visitDateTime == null) {
            visitDateTime = new DateTime(Calendar.getInstance().getTimeInMillis());
            hasScheduledTime = 0;
        } else {
            hasScheduledTime = 1;
        }
        Calendar startTime = toCalendarTime(visitDateTime);
        Calendar endTime = Calendar.getInstance();
        // visits are saved as 30 minute events
        endTime.setTimeInMillis(startTime.getTimeInMillis() + 1800000);
        StringBuilder details = new StringBuilder();
        details.append(consultType);
        details.append("\n");
        details.append("for ");
        details.append(patientName);
        details.append("\n");
        // The details text is shown only in the success alert; it is not written into the event.
        details.append(FieldUtils.formatVisitTime(this.zoneId, scheduledDate));
        String detailsText = details.toString();
        // The event key is the consult id with "8362" appended as text, so consult 42 gives
        // "428362". The same key is checked here and written as _id below, which is how a second
        // save of one visit is detected.
        if (eventExists(this.activity, consultId + "8362")) {
            SdkCore.trackActionTrigger(this.userSession, AnalyticsEvent.CALENDAR_EVENT_ALREADY_EXISTS, this.screen);
            this.activity.setBusy(false);
            showFailureDialog(SdkCore.sdkHelper.getLocalizedString("Visit already saved to calendar"));
            return;
        }
        Pair<Integer, String> primaryCalendar = queryPrimaryCalendar(this.activity);
        // If consent or permissions are missing, or no primary calendar was found, the method
        // records a rejection and returns without any alert.
        if (!canUseCalendar(this.activity) || primaryCalendar.first.intValue() == -1) {
            rejectPrompt();
            return;
        }

        try {
            ContentResolver contentResolver = this.activity.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put("dtstart", Long.valueOf(startTime.getTimeInMillis()));
            contentValues.put("dtend", Long.valueOf(endTime.getTimeInMillis()));
            contentValues.put("title", eventTitle);
            contentValues.put("_id", consultId + "8362");
            contentValues.put("description", eventDescription);
            contentValues.put("calendar_id", primaryCalendar.first);
            contentValues.put("eventTimezone", Calendar.getInstance().getTimeZone().getID());
            Uri eventUri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, contentValues);
            // The new event's row id is the last path segment of the returned URI; -1 marks a
            // failed insert.
            long eventId = (eventUri == null || eventUri.getLastPathSegment() == null) ? -1 : Long.parseLong(eventUri.getLastPathSegment());
            if (eventId != -1) {
                // The reminder is only added when the visit had a real scheduled time. Method 1 is
                // the alert method, fired 15 minutes before the start.
                if (hasScheduledTime != 0) {
                    ContentValues reminderValues = new ContentValues();
                    reminderValues.put("minutes", Integer.valueOf(15));
                    reminderValues.put("event_id", Long.valueOf(eventId));
                    reminderValues.put("method", Integer.valueOf(1));
                    contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
                }
                SdkCore.trackActionTrigger(this.userSession, AnalyticsEvent.CALENDAR_EVENT_ADDED, this.screen);
                showSuccessDialog(SdkCore.sdkHelper.getLocalizedString("Visit event was added"), detailsText, primaryCalendar.second);
                return;
            }
            showFailureDialog(SdkCore.sdkHelper.getLocalizedString("Visit could not be saved to calendar"));
        } catch (Exception e) {
            TdLog.error(this, e.getMessage());
            showFailureDialog(SdkCore.sdkHelper.getLocalizedString("Visit could not be saved to calendar"));
        }

    }

    /**
     * Stores the screen, session, activity and zone label, which is taken from the controller's
     * subtitle, for later use. If consent is pending, it shows the prompt. If permissions are
     * already held, it posts the runnable at once. Otherwise it requests permissions, but only
     * when there is a runnable to run after they are granted.
     */
    public void start(FormController formController, Action action, Runnable runnable) {
        this.screen = formController;
        this.zoneId = formController.getSubtitle();
        this.activity = (MainActivity) formController.mainActivity;
        this.userSession = action;
        if (needsCalendarPrompt()) {
            showCalendarPrompt(this.activity, runnable);
        } else if (hasCalendarPermission(this.activity)) {
            this.activity.getMainHandler().post(runnable);
        } else if (runnable != null) {
            requestCalendarPermission(runnable);
        }
    }

    /**
     * Looks up the calendar events provider for a row whose _id equals eventId. Any exception,
     * such as missing read permission, gives false.
     */
    public boolean eventExists(Context context, String eventId) {
        boolean exists = false;

        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), new String[]{"_id"}, " _id = ? ", new String[]{eventId}, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                exists = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception unused) {
        }
        return exists;
    }

    /**
     * Shows nothing when the activity is closing or in the background. The gray Okay button clears
     * the busy state, which addVisitToCalendar and the permission flow rely on to unblock the
     * screen.
     */
    public void showFailureDialog(String message) {
        if (!this.activity.isClosing() && !this.activity.state.inBackground) {
            ArrayList<FormField> arrayList = new ArrayList<>();
            FormField fieldVar = new FormField();
            fieldVar.title = SdkCore.sdkHelper.getLocalizedString("Okay");
            fieldVar.color = "gray";
            fieldVar.image = "icn-close-white";
            fieldVar.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField item) {
                    CalendarEventHelper.this.activity.setBusy(false);
                }
            };
            arrayList.add(fieldVar);
            this.activity.showAlert(message, SdkCore.sdkHelper.getLocalizedString("Failure"), null, null, arrayList, false, null);
        }
    }
}
