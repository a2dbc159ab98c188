/*
 * Holds a month, year, date and a changeable label.
 */
package calendar

import java.util.Date

data class MonthDescriptor(val month: Int, val year: Int, val date: Date, var label: String)
