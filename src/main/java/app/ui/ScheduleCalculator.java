/*
 * Works out the allowed scheduling window and the selectable times for a schedule form field. The
 * limits come from the field's action data (min_hour, max_hour, allow_schedule_delay,
 * start_date_interval and end_date_interval, all optional) and from flags in its params. The time
 * zone is the screen's subtitle when set, otherwise the device default. getStartDate and
 * getEndDate bound the window, isInRange tests a picked time against them, and getTimeOptions
 * lists half-hour slots between the minimum and maximum hours.
 */
package app.ui;

import android.util.Pair;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.FieldUtils;

import app.screens.ScreenCallbacks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class ScheduleCalculator {
	FormField schedule;
	ScreenCallbacks timeZoneProvider;

	/**
	 * The activity is not kept; the screen is used only for its subtitle, as a time zone ID.
	 */
	public ScheduleCalculator(MainActivity activity, ScreenCallbacks screen, FormField schedule) {
		this.schedule = schedule;
		this.timeZoneProvider = screen;
	}

	/**
	 * Example: "9:30 p.m." becomes "9:30 PM", so English is used to parse the AM/PM marker; other
	 * values use the default locale.
	 */
	public static SimpleDateFormat createFormat(String value, String pattern) {
		String cleanValue = value.toUpperCase().replace(".", "");
		return !cleanValue.isEmpty() && (cleanValue.contains("AM") || cleanValue.contains("PM"))
			? new SimpleDateFormat(pattern, Locale.ENGLISH)
			: new SimpleDateFormat(pattern);
	}

	/**
	 * Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the result is midnight
	 * of the current day in tz.
	 */
	public static Calendar startOfDay(TimeZone tz) {
		Calendar todayCalendar = Calendar.getInstance(tz);
		todayCalendar.set(11, 0);
		todayCalendar.set(12, 0);
		todayCalendar.set(13, 0);
		todayCalendar.set(14, 0);
		return todayCalendar;
	}

	public static TimeZone getZone(ScreenCallbacks screen) {
		String subtitle = screen.getSubtitle();
		// TimeZone.getTimeZone gives GMT for an unknown ID instead of failing.
		return subtitle != null && !subtitle.isEmpty() ? TimeZone.getTimeZone(subtitle) : TimeZone.getDefault();
	}

	public static String stripColon(String date) {
		// Example: "+05:30" becomes "+0530"; only the last colon is removed.
		int pos = date.lastIndexOf(":");
		return pos == -1 ? date : date.substring(0, pos) + date.substring(pos + 1);
	}

	/**
	 * Seconds from allow_schedule_delay become milliseconds. Any other value type, or a missing
	 * key, gives 259200000 ms (72 hours), while missing action data gives no delay. Values above
	 * 2147483 seconds overflow the int.
	 */
	private int getDelayMillis() {
		if(this.schedule.action != null && this.schedule.action.data != null) {
			if(this.schedule.action.data.has("allow_schedule_delay")) {
				Object delayVal = this.schedule.action.data.opt("allow_schedule_delay");
				if(delayVal instanceof String) {
					return (int) FieldUtils.toIntValue((String) delayVal) * 1000;
				} else {
					return delayVal instanceof Integer ? (int) delayVal * 1000 : 259200000;
				}
			} else {
				return 259200000;
			}
		} else {
			return 0;
		}
	}

	public Pair<LocalDate, Date> getToday() {
		// The current instant is converted to the schedule's zone before the date is taken, so
		// near midnight the result can differ from the device's date.
		LocalDate today = (new DateTime()).withZone(FieldUtils.toDateTimeZone(this.getTimeZoneId())).toLocalDate();
		// LocalDate.toDate gives midnight of that date in the device's default zone.
		return new Pair<>(today, today.toDate());
	}

	/**
	 * Only the integer part counts: "9.5" gives 9, and 0 or a missing key gives 9. Non-numeric
	 * text throws NumberFormatException.
	 */
	public int getMinHour() {
		int min = 0;
		if(this.schedule != null && this.schedule.action != null && this.schedule.action.data != null) {
			String minStr = this.schedule.action.data.optString("min_hour", "0");
			if(minStr.contains(".")) {
				min = Integer.parseInt(minStr.split("\\.")[0]);
			} else {
				min = Integer.parseInt(minStr);
			}
		}

		return min == 0 ? 9 : min;
	}

	public GregorianCalendar parseTime(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
		// With the international option, times are read as 24-hour, such as "14:30"; otherwise as
		// 12-hour with AM/PM, such as "2:30 PM".
		if(this.schedule.params.contains("TDFieldOptionInternationalFormat")) {
			sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		}

		try {
			Date parsed = sdf.parse(time);
			GregorianCalendar timeCalendar = new GregorianCalendar();
			// Only the time of day is meaningful; the date part is the epoch day produced by
			// parsing.
			timeCalendar.setTimeInMillis(parsed.getTime());
			return timeCalendar;
		} catch(Exception e) {
			// Unparseable input gives null, so callers must check the result.
			return null;
		}
	}

	public String getTimeZoneId() {
		String tz = this.timeZoneProvider.getSubtitle();
		return tz != null && !tz.isEmpty() ? tz : TimeZone.getDefault().getID();
	}

	/**
	 * Zeroes the seconds and milliseconds of pickedTime in place, which changes the caller's
	 * calendar. For start dates the day is ignored; otherwise day feeds getStartDate's past-time
	 * check.
	 */
	public boolean isInRange(GregorianCalendar day, GregorianCalendar pickedTime, boolean isStartDate) {
		boolean result = false;
		pickedTime.set(13, 0);
		pickedTime.set(14, 0);
		if(isStartDate) {
			result = pickedTime.getTimeInMillis() >= this.getStartDate(null).getTime() && pickedTime.getTimeInMillis() <= this.getEndDate().getTime();
		} else {
			result = pickedTime.getTimeInMillis() >= this.getStartDate(day).getTime() && pickedTime.getTimeInMillis() <= this.getEndDate().getTime();
		}

		return result;
	}

	public Date getEndDate() {
		// Defaults to one year ahead
		long minEndInterval = 31536000000L;
		long timeAfterStartInterval;
		if(this.schedule != null && this.schedule.action != null && this.schedule.action.data != null && this.schedule.action.data.has("end_date_interval")) {
			timeAfterStartInterval = this.schedule.action.data.optLong("end_date_interval");
			// end_date_interval is in seconds; for example, 86400 gives one day after now.
			minEndInterval = timeAfterStartInterval * 1000L;
		}

		GregorianCalendar now = new GregorianCalendar();
		now.getTimeInMillis();
		now.set(13, 0);
		now.set(14, 0);
		// Measured from now with the seconds cleared, not from the start date.
		return new Date(now.getTimeInMillis() + minEndInterval);
	}

	public Date getStartDate(GregorianCalendar scheduledDay) {
		// With this option the window starts at midnight of today in the schedule's zone, and the
		// delays are ignored.
		if(this.schedule.params.contains("TDFieldOptionAdjustForTimezone")) {
			return this.getToday().second;
		} else {
			GregorianCalendar today = new GregorianCalendar();
			GregorianCalendar startDate = new GregorianCalendar();
			if(this.schedule != null && this.schedule.action != null && this.schedule.action.data != null && this.schedule.action.data.has("start_date_interval")) {
				// start_date_interval is in seconds after now; the hour limits are not applied on
				// this path.
				long minTimeAfterStart = this.schedule.action.data.optLong("start_date_interval") * 1000L;
				startDate.getTimeInMillis();
				startDate.set(13, 0);
				startDate.set(14, 0);
				return new Date(startDate.getTimeInMillis() + minTimeAfterStart);
			} else {
				// Default path: now plus the delay, pushed to the next day's first slot when the
				// current time is past max_hour or past the scheduled day's hour and minute.
				int minTimeAfterStart = this.getDelayMillis();
				Date earliestDate = new Date(today.getTimeInMillis() + (long) minTimeAfterStart);
				GregorianCalendar earliestCalendar = new GregorianCalendar();
				earliestCalendar.setTime(earliestDate);
				startDate.setTime(earliestDate);
				// startDate and earliestCalendar hold the same time here, so the result rests on
				// the current hour and minute against max_hour.
				boolean todayAvailable = startDate.before(earliestCalendar) || today.get(11) > this.getMaxHour() || today.get(11) == this.getMaxHour() && today.get(12) > 0;
				// Compares only the time of day of now with scheduledDay; the dates are not
				// compared.
				boolean pastSelectedDay = scheduledDay != null && (today.get(11) > scheduledDay.get(11) || today.get(11) == scheduledDay.get(11) && today.get(12) > scheduledDay.get(12));

				// Move to the first slot of the following day
				if(todayAvailable || pastSelectedDay) {
					// Field 6 is DAY_OF_YEAR. Example: with max_hour "18", min_hour "9.5", delay 0
					// and a current time of 18:05, the day moves forward by one and the slot
					// becomes 9:30.
					startDate.set(6, earliestCalendar.get(6) + 1);
					startDate.set(11, this.getMinHour());
					startDate.set(12, this.getHalfHourStep());
				}

				startDate.set(13, 0);
				startDate.set(14, 0);
				return startDate.getTime();
			}
		}
	}

	/**
	 * Example: min_hour "9.5" and max_hour "11" give 9:30 AM, 10:00 AM, 10:30 AM and 11:00 AM;
	 * both ends are included.
	 */
	public String[] getTimeOptions() {
		ArrayList<String> options = new ArrayList<>();
		float min = (float) this.getMinHour();
		float max = (float) this.getMaxHour();
		if(this.getHalfHourStep() != 0) {
			min = (float) ((double) min + 0.5D);
		}

		// Half-hour steps from the minimum to the maximum hour, in 12-hour format
		while(min <= max) {
			String meridiem = min >= 12.0F && min < 24.0F ? " PM" : " AM";
			// Hours 0 and 12 show as 12; 12 to 23.5 are PM, and 24 wraps to 12:00 AM.
			int hour = (int) min % 12;
			if(hour == 0) {
				hour = 12;
			}

			String minutes;
			double frac = (double) min - Math.floor((double) min);
			if(frac == 0.5D) {
				minutes = "30";
			} else {
				minutes = "00";
			}

			options.add(hour + ":" + minutes + meridiem);
			min = (float) ((double) min + 0.5D);
		}

		return options.toArray(new String[options.size()]);
	}

	private int getMaxHour() {
		// Without action data the day ends at 24. max_hour must be a whole-number string, since
		// "18.5" throws NumberFormatException.
		return this.schedule.action != null && this.schedule.action.data != null ? Integer.parseInt(this.schedule.action.data.optString("max_hour", "18")) : 24;
	}

	private int getHalfHourStep() {
		// Example: min_hour "9.5" or "9.30" gives 30, so slots start at the half hour, while
		// getMinHour still gives 9.
		return this.schedule != null && this.schedule.action != null && this.schedule.action.data != null && (this.schedule.action.data.optString("min_hour", "0").contains("30") || this.schedule.action.data.optString("min_hour", "0").contains(".5")) ? 30 : 0;
	}
}
