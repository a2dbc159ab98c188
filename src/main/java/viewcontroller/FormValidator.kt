package viewcontroller

import com.gardafen.members.sdk.SdkCore
import android.view.View
import app.api.ApiRequest
import app.forms.isFlagged
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import app.ui.FieldErrorDisplay
import app.ui.ErrorDisplay as IErrorHandler
import app.ui.TdLog
import app.ui.collectFields
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.FormErrorModel
import com.gardafen.members.sdk.views.TdFieldView as FormTextFieldContainer
import java.util.Calendar
import org.json.JSONObject

//////////////////////////////////////////////////////////////////////////////
// Purpose: Performs form validation operations on view controller fields.
//////////////////////////////////////////////////////////////////////////////
class FormValidator(private val dataProvider: ViewControllerDataProvider) {

    private val fieldViews: LinkedHashMap<String, View> get() = dataProvider.fieldViews

    private val screenData: Screen get() = dataProvider.screenData

    private val request: ApiRequest? get() = dataProvider.request

    // Validate the expirationMonth for the credit card field.
    private fun validateExpiryMonth(field: FormField, expiryYearField: View?): String? {
        // Returns null, meaning no error, when either view is not a FormTextFieldContainer.
        val month: FormTextFieldContainer
        val year: FormTextFieldContainer
        if (field.view is FormTextFieldContainer) {
            month = field.view as FormTextFieldContainer
        } else {
            return null
        }
        if (expiryYearField is FormTextFieldContainer) {
            year = expiryYearField as FormTextFieldContainer
        } else {
            return null
        }
        val calendar = Calendar.getInstance()

        // Calendar.MONTH is zero-based, so March gives 2, plus 1 makes 3.
        val monthInt = calendar.get(Calendar.MONTH) + 1
        val yearInt = calendar.get(Calendar.YEAR)
        // Single expiry month validation.
        val monthVal = FieldUtils.toIntValue(month.getFieldValue())
        val yearVal = FieldUtils.toIntValue(year.getFieldValue())
        // Only the current year is checked here. With month 3 now, an entered month 2 is expired,
        // while month 3 is still accepted. Past years are left to validateExpiryYear.
        if (yearVal == yearInt) {
            if (monthVal < monthInt) {
                return SdkCore.sdkHelper.getLocalizedString("Your credit card is expired.")
            }
        }

        return null
    }

    // Validate expiration year
    private fun validateExpiryYear(field: FormField): String? {
        var ret: String? = null
        val year: FormTextFieldContainer
        if (field.view is FormTextFieldContainer) {
            year = field.view as FormTextFieldContainer
        } else {
            return null
        }

        val calendar = Calendar.getInstance()
        val yearInt = calendar.get(Calendar.YEAR)
        val yearVal = FieldUtils.toIntValue(year.getFieldValue())
        // Accepts the current year through ten years ahead. Eleven years ahead is invalid.
        if (yearVal < yearInt) {
            // Expired credit card
            ret = SdkCore.sdkHelper.getLocalizedString("Your credit card is expired.")
        } else if (yearVal > yearInt + 10) {
            // far out date
            ret = SdkCore.sdkHelper.getLocalizedString("Expiration year is invalid.")
        }
        return ret
    }

    // Validate that Password Confirmation matches Password.
    private fun validatePasswordConfirmation(field: FormField): String? {
        // Match the password_confirmation field to password field.
        // If they do not match, inform the user.
        val password = FormField.getFieldByName(screenData.fields, "password")
        // If the password field is missing or either view is not a text container, its text is
        // null. Two nulls compare equal and give no error.
        val passwordField = password?.view as? FormTextFieldContainer
        val view = field.view as? FormTextFieldContainer
        val passStr = passwordField?.getText()
        val confirmStr = view?.getText()

        if (passStr != confirmStr) {
            return SdkCore.sdkHelper.getLocalizedString("Password Confirmation does not match Password.")
        }
        return null
    }

    // Validates that the password does not include the username.
    // It's only validated when the password conf field is present.
    private fun validatePasswordUsername(field: FormField): String? {
        // has confirm?
        val hasConfirm = fieldViews.containsKey("password_confirmation")
        // This check runs only when a password_confirmation field is on screen.
        if (!hasConfirm) {
            return null
        }

        // Get the password (to compare against)
        val passView = field.view as? FormTextFieldContainer
        val passStr = passView?.getText()

        // Get the username text so we can compare to the password
        var username: CharSequence? = null
        if (fieldViews.containsKey("username")) {
            val uView = fieldViews["username"] as? FormTextFieldContainer
            username = uView?.getText()
        } else if (request?.params?.containsKey("username") == true) {
            // A non-String username param is swallowed here, which leaves username null and skips
            // the check.
            try {
                username = request?.params?.get("username") as String?
            } catch (e: Exception) {
            }

        }

        if (username.isNullOrEmpty()) {
            // No username? Nothing to compare then..
            return null
        }
        if (passStr.isNullOrEmpty()) {
            // Blank password? this will get caught later if field is required
            return null
        }
        // The substring match is case-sensitive. With username "ann", "xann1" is rejected but
        // "ANN1" passes.
        if (passStr.contains(username ?: "")) {
            // message
            return SdkCore.sdkHelper.getLocalizedString("Password cannot contain the word your username")
        }
        return null
    }

    // Updates the error state of the form fields and returns the error models of the fields in error.
    fun collectFieldErrors(): List<FormErrorModel> {
        val buf = ArrayList<FormErrorModel>()
        // LinkedHashMap keeps first-insertion order, so errors come out in field order. Replacing
        // a group's field keeps the group's original position.
        val fieldList: MutableMap<String, FormField> = LinkedHashMap()

        // loop all fields recursively, retrieving the list of form fields (not groups)
        val recursiveFields = ArrayList<FormField>()
        for (field in this.screenData.fields) {
            val subfields = field.collectFields()
            recursiveFields.addAll(subfields)
        }

        for (field: FormField in recursiveFields) {
            // field to populate
            val fieldNS: View? = field.view
            // group name, given either as a string or as a JSON object
            val blurbId: Any? = FieldUtils.getValue(field, "groupName")
            // groupName may be a JSONObject turned into a String by the registry, or a plain
            // String. Anything else, or a missing deserializer (logged), means the field is keyed
            // by name.
            val blurbKey: String? = (blurbId as? JSONObject)?.let { json ->
                val registry = JsonDeserializerRegistry
                val deserializer = runCatching {
                    registry.jsonDeserializableMap[String::class] as JsonDeserializer<*>?
                            ?: throw IllegalStateException(
                                    "No [${JsonDeserializer::class.simpleName}] found for class ${String::class}. " +
                                            "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap")
                }.onFailure { TdLog.error(registry, it.message) }.getOrNull()
                deserializer?.fromJsonOrNull(json) as String?
            } ?: blurbId as? String
            if (!blurbKey.isNullOrEmpty()) {
                // check if the key exists in fieldList
                val temp = fieldList.get(blurbKey)
                val tempNS = temp?.view

                // keep one field per group: a later field only replaces the stored one
                // when it reports isValid() and the stored one does not
                val replace = (tempNS is IErrorHandler && !tempNS.isValid &&
                        fieldNS is IErrorHandler && fieldNS.isValid)
                // The first field of a group is stored. A later one replaces it only under the
                // rule above.
                if (temp == null || replace) {
                    fieldList.put(blurbKey, field)
                }
            } else {
                // set using the name
                fieldList.put(field.name, field)
            }
        }

        // secondary interim map that holds the IErrorHandler fields only.
        val fields: MutableMap<String, FormField> = LinkedHashMap()
        // Views that are not IErrorHandler are dropped and never validated.
        for ((key, field) in fieldList) {
            val fieldNS = field.view
            if (fieldNS is IErrorHandler) {
                fields[key] = field
            }
        }

        // loop interim map (key, value)
        for ((key, field) in fields) {
            val fieldNS = field.view
            // This cast cannot fail, because fields holds only IErrorHandler views.
            val fieldDisplay = fieldNS as IErrorHandler
            // check field for a field flag
            val flagged = fieldNS.isFlagged()
            // flagged? no further validation.
            if (flagged) {
                if (fieldDisplay.isValid) {
                    // add error field
                    buf.add(FormErrorModel(field, key))
                }
                // Flagged fields skip the custom validators and keep their current error status.
                continue
            } else if (fieldDisplay is FieldErrorDisplay) {
                // field attrs
                val fieldIdentifier = field.name
                val fieldError = fieldDisplay.formErrorModel

                // Custom per-field validation logic
                var errorMessage: String? = when (fieldIdentifier) {
                    "password_confirmation" -> validatePasswordConfirmation(field)
                    "billing.exp_month" -> validateExpiryMonth(field, fieldViews["billing.exp_year"])
                    "exp_year" -> validateExpiryYear(field)
                    "billing.exp_year" -> validateExpiryYear(field)
                    "exp_month" -> validateExpiryMonth(field, fieldViews["exp_year"])
                    "password" -> validatePasswordUsername(field)
                    "cc_info.exp_year" -> validateExpiryYear(field)
                    "cc_info.exp_month" -> validateExpiryMonth(field, fieldViews["cc_info.exp_year"])
                    else -> null
                }
                // fall back to the field's own error message
                if (!fieldDisplay.isErrorShown) {
                    // The field's own message is used only when no error is already shown and no
                    // custom validator produced one.
                    if (errorMessage.isNullOrEmpty()) {
                        errorMessage = fieldDisplay.fieldErrorMessage
                    }
                }
                // A field not already showing an error always takes the else branch, with the
                // custom message or its own fieldErrorMessage. A shown error is cleared only when
                // no message remains.
                if (fieldDisplay.isErrorShown && errorMessage.isNullOrEmpty()) {
                    fieldDisplay.setErrorStatus(false)
                } else {
                    // Apply error state to the field.
                    fieldDisplay.setErrorMessage(errorMessage)
                    fieldDisplay.setErrorStatus(true)
                    // Add error to errors list
                    buf.add(fieldError)
                }
            }
        }

        return buf
    }

}
