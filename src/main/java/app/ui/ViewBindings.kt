/*
 * JVM-static hooks for leading, trailing and center binding, taking a form controller and a
 * position; each has an empty body, so calling it changes nothing.
 */
package app.ui

import app.navigation.FormController

object ViewBindings {
    @JvmStatic
    fun bindLeading(
        vc: FormController,
        position: Int
    ) {
    }

    @JvmStatic
    fun bindTrailing(
        vc: FormController,
        position: Int
    ) {
    }

    @JvmStatic
    fun bindCenter(
        vc: FormController,
        position: Int
    ) {
    }
}
