// Stand-in for a fork of Square's android-times-square (the fork is not served; the served 1.6.5 lacks members this app calls): only the members this app calls.
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A scrolling list of month grids from init(min, max) on; one day at a time can be selected, by a tap
 * (reported to the OnDateSelectedListener) or by selectDate. Days from min up to but not including max
 * that pass the DateSelectableFilter can be selected.
 */
public class CalendarPickerView extends ListView {
  public interface OnDateSelectedListener {
    void onDateSelected(Date date);

    void onDateUnselected(Date date);
  }

  public interface OnInvalidDateSelectedListener {
    void onInvalidDateSelected(Date date);
  }

  public interface DateSelectableFilter {
    boolean isDateSelectable(Date date);
  }

  /** Position in the list of the month holding a date. */
  public static class MonthCellWithMonthIndex {
    public final int monthIndex;

    MonthCellWithMonthIndex(int monthIndex) {
      this.monthIndex = monthIndex;
    }
  }

  public class FluentInitializer {
    public FluentInitializer withSelectedDate(Date date) {
      selectDate(date);
      return this;
    }
  }

  final List<Calendar> months = new ArrayList<>();
  List<CalendarCellDecorator> decorators = Collections.emptyList();
  TimeZone timeZone = TimeZone.getDefault();
  Locale locale = Locale.getDefault();
  int titleTextColor = Color.BLACK;
  int topDividerColor = Color.TRANSPARENT;
  private Typeface titleTypeface;
  private Date minDate;
  private Date maxDate;
  private Date selectedDate;
  private OnDateSelectedListener dateListener;
  private OnInvalidDateSelectedListener invalidDateListener;
  private DateSelectableFilter selectableFilter;
  private final MonthAdapter monthAdapter = new MonthAdapter();

  public CalendarPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setDivider(new ColorDrawable(Color.TRANSPARENT));
    setAdapter(monthAdapter);
  }

  public FluentInitializer init(Date minDate, Date maxDate) {
    return init(minDate, maxDate, null);
  }

  /** Shows the months from minDate's to the one holding the day before maxDate; clears the selection. */
  public FluentInitializer init(Date minDate, Date maxDate, TimeZone timeZone) {
    // Unlike the library's init, which rejects a minDate after maxDate with
    // IllegalArgumentException, this stub accepts any range, and an inverted one shows few or no
    // months.
    this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
    this.locale = Locale.getDefault();
    this.minDate = startOfDay(minDate).getTime();
    this.maxDate = startOfDay(maxDate).getTime();
    selectedDate = null;
    months.clear();
    Calendar month = startOfDay(this.minDate);
    month.set(Calendar.DAY_OF_MONTH, 1);
    Calendar last = startOfDay(new Date(this.maxDate.getTime() - 1));
    while (!month.after(last)) {
      months.add((Calendar) month.clone());
      month.add(Calendar.MONTH, 1);
    }
    monthAdapter.notifyDataSetChanged();
    return new FluentInitializer();
  }

  public boolean selectDate(Date date) {
    return selectDate(date, false);
  }

  /** Selects the day holding date and scrolls to its month; false if that day can't be selected. */
  public boolean selectDate(Date date, boolean notifyListener) {
    // The stub returns false for a null date or a day it cannot select, where the library's
    // selectDate throws IllegalArgumentException for a null date or one outside minDate and
    // maxDate.
    if (!select(date, notifyListener)) {
      return false;
    }
    MonthCellWithMonthIndex month = getMonthCellWithIndexByDate(date);
    if (month != null) {
      setSelection(month.monthIndex);
    }
    return true;
  }

  public MonthCellWithMonthIndex getMonthCellWithIndexByDate(Date date) {
    Calendar day = startOfDay(date);
    for (int i = 0; i < months.size(); i++) {
      Calendar month = months.get(i);
      if (month.get(Calendar.YEAR) == day.get(Calendar.YEAR) && month.get(Calendar.MONTH) == day.get(Calendar.MONTH)) {
        return new MonthCellWithMonthIndex(i);
      }
    }
    return null;
  }

  public Date getSelectedDate() {
    return selectedDate;
  }

  public void setOnDateSelectedListener(OnDateSelectedListener listener) {
    dateListener = listener;
  }

  public void setOnInvalidDateSelectedListener(OnInvalidDateSelectedListener listener) {
    invalidDateListener = listener;
  }

  public void setDateSelectableFilter(DateSelectableFilter filter) {
    selectableFilter = filter;
    monthAdapter.notifyDataSetChanged();
  }

  public void setDecorators(List<CalendarCellDecorator> decorators) {
    this.decorators = decorators;
    monthAdapter.notifyDataSetChanged();
  }

  public void setTitleTextColor(int color) {
    titleTextColor = color;
    monthAdapter.notifyDataSetChanged();
  }

  public Typeface getTitleTypeface() {
    return titleTypeface;
  }

  public void setTitleTypeface(Typeface typeface) {
    titleTypeface = typeface;
    monthAdapter.notifyDataSetChanged();
  }

  public void setTopDividerColor(int color) {
    topDividerColor = color;
    monthAdapter.notifyDataSetChanged();
  }

  void onCellClicked(Date date) {
    if (!isSelectable(date)) {
      if (invalidDateListener != null) {
        invalidDateListener.onInvalidDateSelected(date);
      }
      return;
    }
    select(date, true);
  }

  boolean isSelectable(Date date) {
    if (minDate == null || date.before(minDate) || !date.before(maxDate)) {
      return false;
    }
    return selectableFilter == null || selectableFilter.isDateSelectable(date);
  }

  boolean sameDay(Date a, Date b) {
    if (a == null || b == null) {
      return false;
    }
    return startOfDay(a).getTimeInMillis() == startOfDay(b).getTimeInMillis();
  }

  private boolean select(Date date, boolean notifyListener) {
    if (date == null || !isSelectable(startOfDay(date).getTime())) {
      return false;
    }
    selectedDate = startOfDay(date).getTime();
    monthAdapter.notifyDataSetChanged();
    if (notifyListener && dateListener != null) {
      dateListener.onDateSelected(selectedDate);
    }
    return true;
  }

  private Calendar startOfDay(Date date) {
    Calendar day = Calendar.getInstance(timeZone, locale);
    day.setTime(date);
    day.set(Calendar.HOUR_OF_DAY, 0);
    day.set(Calendar.MINUTE, 0);
    day.set(Calendar.SECOND, 0);
    day.set(Calendar.MILLISECOND, 0);
    return day;
  }

  private class MonthAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return months.size();
    }

    @Override
    public Object getItem(int position) {
      return months.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      MonthView view = convertView instanceof MonthView ? (MonthView) convertView : new MonthView(getContext(), CalendarPickerView.this);
      view.bind(months.get(position));
      return view;
    }
  }
}
