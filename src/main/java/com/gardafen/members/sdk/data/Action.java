/*
 * ActiveAndroid model for a row in the "actions" table: an action type and value, navigation steps
 * to run before and after it, an optional tracking key, and the screen, form field or region
 * notification it belongs to. Several values have both an in-memory form and a stored column (data
 * with dbData, the navigation lists with their db strings). The conversion between the two forms
 * is not done in this class. deepCopy clones an action onto a new owning screen and field.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import geofence.RegionNotification;

@Table(name = "actions")
@Instrumented
public final class Action extends Model {
	/**
	 * Action identifier strings. Each constant's value equals its own name.
	 */
	public static final String TDActionNavActivateSuggestionChip = "TDActionNavActivateSuggestionChip";
	public static final String TDActionNavCloseModalScreen = "TDActionNavCloseModalScreen";
	public static final String TDActionNavDismissDialog = "TDActionNavDismissDialog";
	public static final String TDActionNavDismissDialogAsync = "TDActionNavDismissDialogAsync";
	public static final String TDActionNavForwardActionField = "TDActionNavForwardActionField";
	public static final String TDActionNavForwardUrlRequestParams = "TDActionNavForwardUrlRequestParams";
	public static final String TDActionNavGetGeolocation = "TDActionNavGetGeolocation";
	public static final String TDActionNavHighlightSuggestionChip = "TDActionNavHighlightSuggestionChip";
	public static final String TDActionNavPushViewController = "TDActionNavPushViewController";
	public static final String TDActionNavShowHUD = "TDActionNavShowHUD";
	public static final String TDActionNavShowPlaceholderBubble = "TDActionNavShowPlaceholderBubble";
	/**
	 * JSON keys used when reading action payloads.
	 */
	public static final String TYPE_KEY="type";
	public static final String URL_REQUEST_DATA_KEY="url_request_data";
	public static final String VALUE_KEY="value";
	/**
	 * Not a column. The persisted form is the dbData byte array below.
	 */
	public JSONObject data;
	@Column(name = "data")
	public byte[] dbData;
	@Column(name = "field")
	public FormField field;
	@Column(name = "method")
	public String method;
	@Column(name = "needsValidation")
	public boolean needsValidation;
	@Column(name = "notification")
	public RegionNotification notification;
	/**
	 * In-memory list. Its stored counterpart dbPostNavigation starts as an empty string, not null.
	 */
	public ArrayList<String> postNavigation = new ArrayList<>();
	@Column(name = "postNavigation")
	public String dbPostNavigation = "";
	public ArrayList<String> preNavigation = new ArrayList<>();
	@Column(name = "preNavigation")
	public String dbPreNavigation = "";
	@Column(name = "screen")
	public Screen screen;
	@Column(name = "trackingKey")
	public String trackingKey;
	@Column(name = "type")
	public String type;
	@Column(name = "value")
	public String value;

	/**
	 * The JSON is cloned by writing it to a string and parsing it back; if parsing fails, the copy
	 * keeps null data. Both navigation lists are copied into new ArrayLists, so edits to the copy
	 * do not reach the source. The notification is shared by reference, while field and screen
	 * come from the arguments. method, dbData and the db string columns stay at their defaults.
	 */
	public Action deepCopy(Screen screen, FormField field) {
		Action action = new Action();
		if (this.data != null)
			try {
				action.data = new JSONObject(JSONObjectInstrumentation.toString(this.data));
			} catch (JSONException ignored) {
			}
		action.needsValidation = this.needsValidation;
		action.type = this.type;
		action.value = this.value;
		action.preNavigation = new ArrayList<>(this.preNavigation);
		action.postNavigation = new ArrayList<>(this.postNavigation);
		action.trackingKey = this.trackingKey;
		action.field = field;
		action.screen = screen;
		action.notification = this.notification;
		return action;
	}

	/**
	 * Requires a non-null type. It is true only for "url" and "alert_url".
	 */
	public boolean isNetworkAction() {
		return this.type.equals("url") || this.type.equals("alert_url");
	}

	/**
	 * An empty tracking key is treated the same as a missing one.
	 */
	public boolean shouldTrackAction() {
		return this.trackingKey != null && !this.trackingKey.isEmpty();
	}

	/**
	 * Only type, value and data are printed. Ownership and navigation are left out.
	 */
	public String toString() {
		return "Action{type='" + this.type + '\'' + ", value='" + this.value + '\'' + ", data='" + this.data + '\'' + '}';
	}
}
