package app.accessibility

import android.view.View
import com.gardafen.members.sdk.data.FormField

/**
 * Screen-reader delegate of a form field's view: the field gives the texts; isActionable says
 * whether the view acts on a tap even without a field action.
 */
abstract class FormFieldAccessibilityBase<V : View>(
    view: V,
    protected val field: FormField?,
    protected val isActionable: () -> Boolean = { false }
) : ViewAccessibilityBase<V>(view)
