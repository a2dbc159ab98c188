package app.ui

import com.gardafen.members.sdk.data.FormField

/**
 * A view that shows one form field: it gives back the field it was made for, reads and sets the
 * field's value, and commits or refreshes what it shows.
 */
interface FormFieldView {
    val field: FormField?

    fun getBottomMargin(): Int

    fun getFieldValue(): Any?

    fun setFieldValue(value: Any?)

    fun commit()

    fun refresh()
}
