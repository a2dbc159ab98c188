package app.screens

/** A screen on which the user selects something. */
interface SelectionScreen {

    /** Where the selection stands. */
    enum class SelectionState {
        NO_SELECTION
    }
}
