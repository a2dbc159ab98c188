/*
 * Adjusts what the payment form shows and what it sends. onScreenLoaded reads values from
 * formState into field text before super builds the views: it masks card numbers, shows "Paypal"
 * when a token exists, and localizes two choice fields. buildRequestParams removes request_date in
 * on-demand mode and provider_id when it is "Next Available". A completed request that came from
 * the message room is sent back to that screen and the modal is closed.
 */
package app.screens;

import app.api.ApiManager;
import app.api.ApiRequest;
import app.navigation.FormController;
import forms.ScreenLookup;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

/**
 * Controller for the payment form screen.
 */
public final class PaymentFormViewController extends FormController {

    /**
     * True only when formState has "mode" equal to "OND".
     */
    public Boolean isOnDemand() {
        return (formState.values.containsKey("mode") && formState.values.get("mode")
                .equals("OND"));
    }

    /********************
     * PUBLIC OVERRIDES *
     ********************/

    @Override
    public void onRequestCompleted(final ApiManager apiCaller) {
        // if coming from message room, dismiss with action performed
        if (MessageRoomScreen.isFromMessageRoom(apiCaller.responseData)) {
            // The message room is looked up on the root screen stack; it is notified only if it is
            // found, but the modal is dismissed either way.
            MessageRoomScreen messageRoom = ScreenLookup
                    .findOfType(mainActivity.rootNavigator.screenStack,
                            MessageRoomScreen.class);
            if (messageRoom != null) {
                messageRoom.onEnableMessage(apiCaller.responseData);
            }
            mainActivity.rootNavigator.dismissModal();
        } else {
            super.onRequestCompleted(apiCaller);
        }
    }

    @Override
    public void onScreenLoaded(final Screen screen) {
        // A missing, empty or unparseable cost leaves 0, which blanks the card field's title
        // below.
        float cost = 0f;
        FormField costField =
                FormField.getFieldByName(screen.hiddenFields, "cost");
        if (costField != null && !costField.text.isEmpty()) {
            try {
                cost = Float.parseFloat(costField.text);
            } catch (Exception e) { /*do nothing*/ }
        }
        for (FormField field : screen.fields) {
            Object value = formState.values.get(field.name);
            // A field renamed on an earlier load is mapped back first, so masking is checked again
            // on each load.
            if (field.name.equals("tmp_card_number")) {
                field.name = "cc_info.masked_card_number";
            }
            if (field.name.contains("masked_card_number")) {
                // With a positive cost, a non-empty paypal_token takes priority over any card
                // number.
                if (cost > 0f) {
                    if (formState.values.containsKey("paypal_token") &&
                            !formState.values.get("paypal_token").toString().isEmpty()) {
                        value = "Paypal";
                    } else if (value != null && !value.toString().contains("XX") &&
                            value.toString().length() > 4) {
                        // show only the last four digits of the card number
                        int valueLength = value.toString().length();
                        // For example, "1234567812345678" becomes "XXXX5678". Values already
                        // containing "XX", or of 4 characters or fewer, are left as they are.
                        value = "XXXX" +
                                value.toString()
                                        .substring(valueLength - 4, valueLength);
                        field.name = "tmp_card_number";
                    }
                } else {
                    field.title = "";
                }
            }

            if (value != null &&
                    (field.name.equals("health_category") ||
                            field.name.equals("communication_method"))) {
                // The stored value is cast to String and used as the localization key.
                value = SdkCore.sdkHelper.getLocalizedString((String) value);
            }

            // Non-String values do not overwrite the field's existing text.
            if (value instanceof String) {
                field.text = (String) value;
            }
        }
        // super runs after these edits so it builds views from the adjusted fields.
        super.onScreenLoaded(screen);
    }

    @Override
    public ApiRequest buildRequestParams() {
        ApiRequest params = super.buildRequestParams();

        if (params.params.containsKey("request_date") && isOnDemand()) {
            params.params.remove("request_date");
        }
        if (params.params.containsKey("provider_id")) {
            // The comparison is against the literal "Next Available"; removing the key sends no
            // provider at all.
            if (params.params.get("provider_id").toString().equals("Next Available")) {
                params.params.remove("provider_id");
            }
        }
        return params;
    }

}
