/*
 * Chooses and builds the container view for a form field, then fills in its hint. createFormField
 * is the entry point. createContainer picks a container class from the field's options and params.
 * applyHint then sets the placeholder from FieldTextHelper.resolvePlaceholder, but only for
 * containers implementing FieldCallbacks. createAdditionalValueField separately builds a
 * standalone text FormField holding a free-text extra value.
 */
package app.form.fields

import app.navigation.FormController
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFieldView
import com.gardafen.members.sdk.views.form.text.field.container.CreditCardFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.DateTimeField
import com.gardafen.members.sdk.views.form.text.field.container.DropdownTextField
import com.gardafen.members.sdk.views.form.text.field.container.FieldCallbacks
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormDatePickerField
import com.gardafen.members.sdk.views.form.text.field.container.PickerFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextInputField
import com.gardafen.members.sdk.views.form.text.field.container.TextInputField2

object FormFieldFactory {

    /**
     * Builds a synthetic text field named "additionalValue".
     */
    @JvmStatic
    fun createAdditionalValueField(
        value: String,
        placeholder: String?
    ): FormField {
        val newField = FormField()
        newField.name = "additionalValue"
        newField.type = "formTextField"
        // A null or empty placeholder falls back to the literal "Please Describe". For example,
        // placeholder "" gives title "Please Describe", and "Other" gives "Other".
        newField.title = if (placeholder.isNullOrEmpty()) "Please Describe" else placeholder
        newField.text = value
        return newField
    }

    /**
     * Maps a field to its container class.
     */
    private fun createContainer(
        field: FormField,
        mainAct: MainActivity2,
        tdFieldView: TdFieldView,
        formController: FormController?
    ): FieldContainer {
        // The first matching branch wins. A non-empty options list beats every param, so a field
        // with options and TDFieldOptionDatePicker becomes a dropdown. A field matching no branch,
        // including one with null params, gets TextInputField2.
        return when {
            field.options.size > 0 -> {
                DropdownTextField(mainAct, tdFieldView, formController, field)
            }
            field.params?.contains("TDFieldOptionDatePicker") == true -> {
                FormDatePickerField(field, mainAct, formController)
            }
            field.params?.contains("TDFieldOptionCalendarPicker") == true -> {
                DateTimeField(mainAct, tdFieldView, formController, field)
            }
            field.params?.contains("TDFieldOptionTimePicker") == true -> {
                PickerFieldContainer(mainAct, tdFieldView, formController, field)
            }
            field.params?.contains("TDFieldOptionAutocomplete") == true -> {
                TextFieldContainer(mainAct, tdFieldView, formController, field)
            }
            field.params?.contains("TDFieldOptionTextArea") == true -> {
                TextInputField(mainAct, formController, field, tdFieldView)
            }
            field.params?.contains("TDFieldOptionCreditCard") == true -> {
                CreditCardFieldContainer(mainAct, tdFieldView, formController, field)
            }
            else -> {
                TextInputField2(mainAct, tdFieldView, formController, field)
            }
        }
    }

    /**
     * Non-FieldCallbacks containers get no hint. A null placeholder leaves the container's
     * existing hint untouched.
     */
    private fun applyHint(container: FieldContainer, field: FormField) {
        if (container is FieldCallbacks) {
            val hint = FieldTextHelper.resolvePlaceholder(field)
            hint?.let {
                container.textInputView.hint = it
            }
        }
    }

    fun createFormField(
        field: FormField,
        mainAct: MainActivity2,
        host: TdFieldView,
        formController: FormController?
    ): FieldContainer {
        // The hint is applied after construction, so a resolved placeholder replaces any hint the
        // container set itself.
        val container = createContainer(field, mainAct, host, formController)
        applyHint(container, field)
        return container
    }
}
