/*
 * Extension on FieldContainer that takes a FormField; its body is empty, so calling it has no
 * effect.
 */
package app.form.fields

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer

fun FieldContainer.checkContainerAndField(field: FormField) {
    // Intentionally empty.
}
