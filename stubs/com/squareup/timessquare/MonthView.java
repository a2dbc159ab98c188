// Stand-in for a fork of Square's android-times-square (the fork is not served; the served 1.6.5 lacks members this app calls): only the members this app calls.
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.gardafen.members.sdk.R;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One month: a top divider, the month's title (id month_header), the weekday names, then up to six
 * weeks of day cells (the first week has id month_first_row).
 */
public class MonthView extends LinearLayout {
  private final CalendarPickerView picker;
  private final View divider;
  private final TextView title;
  private final TextView[] weekdays = new TextView[7];
  private final LinearLayout[] weeks = new LinearLayout[6];
  private final CalendarCellView[][] cells = new CalendarCellView[6][7];

  /**
   * This stub builds its rows in code, while the library's MonthView is inflated from a layout
   * resource; only the ids month_header and month_first_row are set here.
   */
  MonthView(Context context, CalendarPickerView picker) {
    super(context);
    this.picker = picker;
    setOrientation(VERTICAL);
    int dp = Math.round(context.getResources().getDisplayMetrics().density);
    divider = new View(context);
    addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp)));
    title = new TextView(context);
    title.setId(R.id.month_header);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, 12 * dp, 0, 12 * dp);
    addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    addView(row(context, weekdays, 32 * dp));
    for (int w = 0; w < 6; w++) {
      weeks[w] = row(context, cells[w], 44 * dp);
      addView(weeks[w]);
    }
    weeks[0].setId(R.id.month_first_row);
  }

  private LinearLayout row(Context context, TextView[] slots, int height) {
    LinearLayout row = new LinearLayout(context);
    for (int d = 0; d < 7; d++) {
      TextView view;
      if (slots instanceof CalendarCellView[]) {
        final CalendarCellView cell = new CalendarCellView(context);
        cell.setOnClickListener(v -> picker.onCellClicked(cell.date));
        view = cell;
      } else {
        view = new TextView(context);
      }
      view.setGravity(Gravity.CENTER);
      slots[d] = view;
      row.addView(view, new LayoutParams(0, height, 1));
    }
    return row;
  }

  /** Shows the month starting at monthStart (a Calendar in the picker's zone and locale). */
  void bind(Calendar monthStart) {
    divider.setBackgroundColor(picker.topDividerColor);
    SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy", picker.locale);
    titleFormat.setTimeZone(picker.timeZone);
    title.setText(titleFormat.format(monthStart.getTime()));
    title.setTextColor(picker.titleTextColor);
    Typeface typeface = picker.getTitleTypeface();
    if (typeface != null) {
      title.setTypeface(typeface);
    }
    Calendar day = (Calendar) monthStart.clone();
    int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
    day.add(Calendar.DATE, -lead);
    SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", picker.locale);
    weekdayFormat.setTimeZone(picker.timeZone);
    for (int d = 0; d < 7; d++) {
      Calendar c = (Calendar) day.clone();
      c.add(Calendar.DATE, d);
      weekdays[d].setText(weekdayFormat.format(c.getTime()));
    }
    int month = monthStart.get(Calendar.MONTH);
    for (int w = 0; w < 6; w++) {
      weeks[w].setVisibility(w > 0 && day.get(Calendar.MONTH) != month ? GONE : VISIBLE);
      for (int d = 0; d < 7; d++) {
        bindCell(cells[w][d], day.getTime(), day.get(Calendar.MONTH) == month, day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DATE, 1);
      }
    }
  }

  private void bindCell(CalendarCellView cell, Date date, boolean inMonth, int dayOfMonth) {
    cell.date = date;
    cell.setVisibility(inMonth ? VISIBLE : INVISIBLE);
    cell.setClickable(inMonth);
    cell.setText(inMonth ? String.valueOf(dayOfMonth) : "");
    cell.selectable = inMonth && picker.isSelectable(date);
    cell.today = picker.sameDay(date, new Date());
    cell.setSelected(picker.sameDay(date, picker.getSelectedDate()));
    cell.setEnabled(cell.selectable);
    if (inMonth) {
      for (CalendarCellDecorator decorator : picker.decorators) {
        decorator.decorate(cell, date);
      }
    }
  }
}
