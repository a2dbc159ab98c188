/*
 * Gives a SwitchCellView a localized "switch" role while reporting Button as its widget class. The
 * spoken state comes from the given ToggleSwitch.
 */
package accessibility

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.views.SwitchCellView
import com.gardafen.members.sdk.views.ToggleSwitch
import kotlin.reflect.KClass

@SuppressLint("UseSwitchCompatOrMaterialCode")
internal class SwitchAccessibility(view: SwitchCellView, label: TextView, private val tdSwitch: ToggleSwitch) : LabeledFieldAccessibility<SwitchCellView>(view, label) {

    override fun getRoleDescription(): String {
        return "switch".localize()
    }

    override fun getWidgetClass(): KClass<*> {
        return widgetClass
    }

    override fun getStateDescription(): String {
        // This uses the same selected or not selected wording as the checkbox delegate, driven
        // here by isChecked.
        return if (tdSwitch.isChecked) "selected".localize() else "not selected".localize()
    }

    private val widgetClass = Button::class
}
