package com.gardafen.members.sdk.utils

/**
 * App-side events that an action can have tracked: trackingKey names the event's entry in the
 * action's "actionTracking" data.
 */
enum class AnalyticsEvent(val trackingKey: String) {
    CALENDAR_INFO_PROMPT_ACCEPTED("calendarInfoPromptAccepted"),
    CALENDAR_INFO_PROMPT_REJECTED("calendarInfoPromptRejected"),
    CALENDAR_PERMISSION_GRANTED("calendarPermissionGranted"),
    CALENDAR_PERMISSION_DENIED("calendarPermissionDenied"),
    CALENDAR_EVENT_ALREADY_EXISTS("calendarEventAlreadyExists"),
    CALENDAR_EVENT_ADDED("calendarEventAdded")
}
