/*
 * Show and hide callbacks that take a direction code and an optional duration; only onShowView
 * gives the duration a default of null.
 */
package app.ui

interface ViewShowCallback {
    fun onShowView(direction: Int, ratio: Float, duration: Long? = null)
    fun onHideView(direction: Int, duration: Long?)
}
