/*
 * Receives an action event and keeps only the event states whose event matches it. The field
 * states of those matches are flattened in list order and handed to the StateHandler.
 */
package app.fieldstate

import android.text.TextUtils
import app.ui.TdLog
import field.FieldActionEvent
import field.FieldActionEventState
import field.FieldState

class ActionEventFilter(private val fieldStateHandler: StateHandler) : ActionEventListener {
    /**
     * Events match when equal, or when the types match and the state's event has an empty
     * value.
     */
    private fun matchesEvent(
        stateEvent: FieldActionEvent,
        event: FieldActionEvent
    ) = stateEvent == event || (stateEvent.type == event.type && TextUtils.isEmpty(stateEvent.value))

    override fun handleActionEvent(
        event: FieldActionEvent,
        eventStatesList: List<FieldActionEventState>?
    ) {
        TdLog.debug(this, "Called handleActionEvent.")

        TdLog.debug(
            this, "Filtering states by event: $event. Event states size: ${eventStatesList?.size}."
        )

        // A null list is skipped entirely. An empty list, or one with no match, still calls
        // handleStates, with an empty list.
        eventStatesList?.let {
            val statesFiltered = it.filter { stateObj ->
                matchesEvent(stateObj.event, event)
            }

            val nestedStates = mutableListOf<FieldState>()
            statesFiltered.forEach { stateObj ->
                nestedStates.addAll(stateObj.states)
            }

            fieldStateHandler.handleStates(nestedStates)
        }
    }
}
