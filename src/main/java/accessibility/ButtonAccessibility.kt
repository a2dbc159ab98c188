/*
 * Describes a SelectableCellView to accessibility services as a Button, with its label taken from
 * the given TextView. An optional extra description is spoken after the label, and the activation
 * hint can be switched on or off after construction.
 */
package accessibility

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.views.SelectableCellView
import kotlin.reflect.KClass

@SuppressLint("UseSwitchCompatOrMaterialCode")
class ButtonAccessibility(view: SelectableCellView, label: TextView, private var hintEnabled: Boolean) : LabeledFieldAccessibility<SelectableCellView>(view, label) {

    private var extraDescription: String? = null

    override fun getWidgetClass(): KClass<*> {
        return widgetClass
    }

    override fun getLabelText(): String? {
        val labelText = super.getLabelText()
        val extra = extraDescription ?: return labelText
        // Example: label "Save" with extra "Draft" gives "Save\nDraft". With no label text, only
        // the extra is returned, and with no extra the label is returned unchanged, which may be
        // null.
        return if (labelText == null) extra else labelText + '\n' + extra
    }

    fun setExtraDescription(extraDescription: String?) {
        this.extraDescription = extraDescription
    }

    fun setHintEnabled(hintEnabled: Boolean) {
        this.hintEnabled = hintEnabled
    }

    override fun getActionHint(): String? {
        return when {
            // When hints are off, null replaces the inherited activation hint.
            hintEnabled -> super.getActionHint()
            else -> null
        }
    }

    private val widgetClass = Button::class
}
