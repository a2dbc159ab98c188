/*
 * Presents a CheckCellView as a CheckBox whose spoken state follows a separate check button view,
 * not the cell itself. The class is open so that subclasses can add to its hint.
 */
package accessibility

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.gardafen.members.sdk.views.CheckCellView
import kotlin.reflect.KClass

open class CheckBoxAccessibility(view: CheckCellView, label: TextView, private val checkButton: View) : LabeledFieldAccessibility<CheckCellView>(view, label) {

    override fun getRoleDescription(): String {
        return "checkbox".localize()
    }

    override fun getWidgetClass(): KClass<*> {
        return widgetClass
    }

    override fun getStateDescription(): String {
        // The selected flag is read on each call, so the spoken state always matches the current
        // selection.
        return if (checkButton.isSelected) "selected".localize() else "not selected".localize()
    }

    private val widgetClass = CheckBox::class
}
