/*
 * Handles the appointment scheduling form: it checks that the requested times differ, sets up the
 * communication method from formState, and adds delivery fields to the request. validateFields
 * runs super first and then requires exactly three distinct requested_dates values. onScreenLoaded
 * edits field params and option selections before super builds the views, and afterwards removes
 * the arrow from a locked communication field.
 */
package app.screens;

import app.api.ApiManager;
import app.api.ApiRequest;
import app.navigation.FormController;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.DateTimeFieldView;
import com.gardafen.members.sdk.views.TdFieldView;

import java.util.HashSet;
import java.util.Set;

/**
 * Controller for the appointment scheduling screen.
 */
public final class ScheduleFormViewController extends FormController {

    /**
     * Cache of error text, used only from getUniqueTimesErrorText().
     */
    private String cachedErrorText = "";

    /**
     * Gets and caches error text for when the selected appointment times are not unique.
     *
     * @return The error text.
     */
    private String getUniqueTimesErrorText() {
        // The cache is filled once, from the screen's alternative_time_error_text when it is
        // non-empty, or else from the localized default. The screen-reader prefix is added on each
        // call and is not cached.
        if (cachedErrorText.isEmpty() && screen.data
                .containsKey("alternative_time_error_text") &&
                !screen.data.get("alternative_time_error_text").toString()
                        .isEmpty()) {
            cachedErrorText = (String) screen.data.get("alternative_time_error_text");
        }
        if (cachedErrorText.isEmpty()) {
            cachedErrorText = SdkCore.sdkHelper.getLocalizedString("Selected appointment times must be unique");
        }
        if (SdkCore.isScreenReaderEnabled()) {
            return SdkCore.sdkHelper.getLocalizedString("1 of 1: %s", cachedErrorText);
        }
        return cachedErrorText;
    }

    @Override
    public boolean validateFields() {
        boolean fieldsValid = super.validateFields();
        //If all fields are valid, check that the chosen appointment times are unique
        if (fieldsValid) {
            // The set collapses duplicates. For example, two pickers with the same value plus one
            // different value give a size of 2 and fail. Only String values are added, so an unset
            // picker also lowers the count.
            Set<String> scheduledTimes = new HashSet<>();

            for (FormField field : screen.fields) {
                if (field.name.contains("requested_dates.") &&
                        fieldViews.containsKey(field.name) &&
                        fieldViews.get(field.name) instanceof DateTimeFieldView) {
                    DateTimeFieldView dateTimePicker =
                            (DateTimeFieldView) fieldViews.get(field.name);
                    if (dateTimePicker.getFieldValue() instanceof String) {
                        //Collect unique appointment times
                        scheduledTimes.add((String) dateTimePicker.getFieldValue());
                    }
                }
            }
            // Exactly three distinct times are required; any other count shows the error.
            if (scheduledTimes.size() == 3) {
                hideError();
            } else {
                showError(getUniqueTimesErrorText());
                fieldsValid = false;
            }
        }
        return fieldsValid;
    }

    @Override
    public void onRequestCompleted(final ApiManager apiCaller) {
        // Any open modal is dismissed before super handles the completed request.
        if (mainActivity.rootNavigator.hasModal()) {
            mainActivity.rootNavigator.dismissModal();
        }
        super.onRequestCompleted(apiCaller);
    }

    @Override
    public void onScreenLoaded(final Screen screen) {

        //Lock and default to phone for members with phone only consults
        for (FormField field : screen.fields) {
            if (field.name.equals("communication_method")) {
                // The lock is removed first so each load starts unlocked; it is re-added only for
                // phone-only members.
                if (field.params != null && field.params.contains("TDFieldOptionLocked")) {
                    field.params.remove("TDFieldOptionLocked");
                }
                // phone_only must be a Boolean true. For those members PHONE is selected, VIDEO is
                // cleared and the field is locked. Everyone else defaults to VIDEO. Option names
                // are compared in upper case.
                if (formState.values.containsKey("phone_only") &&
                        formState.values.get("phone_only") instanceof Boolean &&
                        (Boolean) formState.values.get("phone_only")) {
                    for (FieldOption option : field.options) {
                        if (option.name.toUpperCase().equals("VIDEO")) {
                            option.selected = false;
                        } else if (option.name.toUpperCase().equals("PHONE")) {
                            option.selected = true;
                        }
                    }
                    field.params.add("TDFieldOptionLocked");
                } else {
                    for (FieldOption option : field.options) {
                        if (option.name.toUpperCase().equals("VIDEO")) {
                            option.selected = true;
                        } else if (option.name.toUpperCase().equals("PHONE")) {
                            option.selected = false;
                        }
                    }
                }
            }
        }
        super.onScreenLoaded(screen);
        // This second pass runs after super because the field views exist only then.
        for (FormField field : screen.fields) {
            if (field.name.equals("communication_method") &&
                    field.params.contains("TDFieldOptionLocked")) {
                ((TdFieldView) field.view).removeDownArrow();
            }
        }
    }

    @Override
    public void populateField(final FormField field) {
        // Date-time fields are only populated when their view allows it.
        if (!field.type.equals("formDateTimePicker")) {
            // Fields that are not date-time pickers always populate; pickers do so only when
            // shouldPopulate allows.
            super.populateField(field);
        } else if (((DateTimeFieldView) field.view).shouldPopulate()) {
            super.populateField(field);
        }
    }

    @Override
    public ApiRequest buildRequestParams() {
        ApiRequest params = super.buildRequestParams();
        // A non-empty communication_method is copied into method_of_delivery, and mode_of_delivery
        // is set to "Scheduled".
        if (params.params.containsKey("communication_method") &&
                !params.params.get("communication_method").toString().isEmpty()) {
            params.params.put("mode_of_delivery", "Scheduled");
            params.params.put("method_of_delivery", params.params.get("communication_method").toString());
        }
        return params;
    }

}
