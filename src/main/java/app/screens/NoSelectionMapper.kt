/*
 * Private extension mapping any string to NO_SELECTION, whatever the receiver's value.
 */
package app.screens

private fun (String).noSelection(): SelectionScreen.SelectionState = SelectionScreen.SelectionState.NO_SELECTION
