/*
 * Callback contract for calendar event creation, update and cancellation.
 */
package app.ui;

public interface CalendarEventListener {
    void onEventCreated(long id, String text);

    void onEventUpdated(long id, String text);

    void onCancel();
}
