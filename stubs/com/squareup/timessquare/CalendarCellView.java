// Stand-in for a fork of Square's android-times-square (the fork is not served; the served 1.6.5 lacks members this app calls): only the members this app calls.
package com.squareup.timessquare;

import android.content.Context;
import android.widget.TextView;
import java.util.Date;

/** One day of a month grid: shows the day's number and knows whether it can be picked and is today. */
public class CalendarCellView extends TextView {
  Date date;
  boolean selectable;
  boolean today;

  CalendarCellView(Context context) {
    super(context);
  }

  public boolean isSelectable() {
    return selectable;
  }

  public boolean isToday() {
    return today;
  }
}
