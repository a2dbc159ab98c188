/*
 * Form error tied to one FormField; each read of formErrorModel builds a fresh model from that
 * field.
 */
package app.ui

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormErrorModel

class FieldFormError(private val field: FormField) : FormErrorBase(), FieldErrorDisplay {

    override val formErrorModel: FormErrorModel get() {
        return FormErrorModel(this.field)
    }
}
