package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.typography.FieldRenderer
import app.ui.FormFieldView
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.FormField

/**
 * Chat marker (type "unread_message") that the message room puts before the first unread
 * message: a centred line with the field's title. It holds no value.
 */
class UnreadMessageView(context: Context, override val field: FormField) : AppCompatTextView(context), FormFieldView {

    init {
        field.view = this
        text = field.title
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun getBottomMargin(): Int = 0

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun commit() {}

    override fun refresh() {}

    companion object {
        private const val TYPE = "unread_message"

        /** A field for the marker, titled with the localized "Unread messages". */
        @JvmStatic
        fun createField(): FormField = FormField().apply {
            type = TYPE
            name = TYPE
            title = SdkCore.sdkHelper.getLocalizedString("Unread messages")
        }

        fun attach(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            FieldRenderer.addToParent(UnreadMessageView(context, field), root, index)
            return true
        }
    }
}
