/*
 * Before the base controller prepares the screen, the field named last_completed_field gets a new
 * title. If that field carries a JSON object with a non-empty completed_at_date, the title becomes
 * a localized "Last Completed Date" label holding the formatted date.
 */
package app.screens;

import app.navigation.FormController;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;

import org.json.JSONObject;

public final class LastCompletedDateScreen extends FormController {
    @Override
    public void onPrepareFields(Screen screen) {
        FormField lastCompletedField = FormField.getFieldByName(screen.fields, "last_completed_field");
        if (lastCompletedField != null) {
            Object dataObj = lastCompletedField.data.get("field_data");
            // Only a JSONObject payload is read. optString returns an empty string when the key is
            // missing, so in that case the title stays unchanged.
            if (dataObj != null && (dataObj instanceof JSONObject)) {
                JSONObject jsonObj = (JSONObject) dataObj;
                String completedAtDate = jsonObj.optString("completed_at_date");
                if (completedAtDate != null && !completedAtDate.isEmpty()) {
                    lastCompletedField.title = SdkCore.sdkHelper.getLocalizedString("Last Completed Date: %s", FieldUtils.formatDate(null, completedAtDate));
                }
            }
        }
        // The title is set before this call, so the base preparation works with the changed title.
        super.onPrepareFields(screen);
    }
}
