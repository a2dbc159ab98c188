/*
 * Contract for deciding whether a form field fits into a view group after an optional previous
 * child, plus a reset.
 */
package app.typography

import android.view.ViewGroup
import com.gardafen.members.sdk.data.FormField

interface FieldFitChecker {
    fun fits(view: ViewGroup, prevChild: Int?, field: FormField): Boolean
    fun reset()
}
