package app.api;

import android.content.Context;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionJsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed reply of the app server: the screen definitions it carries ("screens"), the fields and
 * actions for the screen that asked ("fields", "actions"), the data it hands to the next request
 * ("responseData") and the whole reply (json).
 */
public final class ApiManager {
	public final List<Action> actions = new ArrayList<>();
	public final List<FormField> fields = new ArrayList<>();
	public final JSONObject json;
	public final JSONObject responseData;
	public final List<Screen> screens = new ArrayList<>();

	public ApiManager(Context context, JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
		this.responseData = this.json.optJSONObject("responseData");

		JSONArray screenArray = this.json.optJSONArray("screens");
		if (screenArray != null) {
			for (int i = 0; i < screenArray.length(); i++) {
				JSONObject screen = screenArray.optJSONObject(i);
				if (screen != null) {
					screens.add(ActionJsonUtils.parseScreen(screen, null));
				}
			}
		}

		JSONArray fieldArray = this.json.optJSONArray("fields");
		if (fieldArray != null) {
			for (int i = 0; i < fieldArray.length(); i++) {
				JSONObject field = fieldArray.optJSONObject(i);
				if (field != null) {
					fields.add(ActionJsonUtils.parseFormField(field, fields, false, null, null));
				}
			}
		}

		JSONArray actionArray = this.json.optJSONArray("actions");
		if (actionArray != null) {
			for (int i = 0; i < actionArray.length(); i++) {
				Action action = ActionJsonUtils.parseAction(actionArray.optJSONObject(i));
				if (action != null) {
					actions.add(action);
				}
			}
		}
	}
}
