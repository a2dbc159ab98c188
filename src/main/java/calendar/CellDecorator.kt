package calendar

import com.squareup.timessquare.CalendarCellView
import java.util.Date

/**
 * Decorates a calendar cell for the given date.
 */
interface CellDecorator {
    /**
     * Both arguments are nullable, so implementations must handle a null cell or date.
     */
    fun decorate(cellView: CalendarCellView?, date: Date?)
}
