/*
 * Callback contract for delivering an action event along with its optional list of event states.
 */
package app.fieldstate

import field.FieldActionEvent
import field.FieldActionEventState

interface ActionEventListener {
    fun handleActionEvent(event: FieldActionEvent, eventStatesList: List<FieldActionEventState>?)
}
