// Stand-in for a fork of Square's android-times-square (the fork is not served; the served 1.6.5 lacks members this app calls): only the members this app calls.
package com.squareup.timessquare;

import java.util.Date;

/** Restyles a day cell each time its month is shown. */
public interface CalendarCellDecorator {
  void decorate(CalendarCellView cellView, Date date);
}
