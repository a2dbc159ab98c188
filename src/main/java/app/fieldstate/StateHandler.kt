/*
 * Contract for applying a batch of field states; ActionEventFilter forwards its matched states
 * here.
 */
package app.fieldstate

import field.FieldState

interface StateHandler {
    fun handleStates(states: List<FieldState>)
}
