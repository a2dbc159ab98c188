package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.FieldUtils;

import org.json.JSONObject;

import app.api.ApiManager;
import app.api.ApiRequest;
import app.navigation.FormController;

/**
 * Makes the controller of a stored screen for an action that opens it.
 */
public final class FieldViewHelper {

	private FieldViewHelper() {
	}

	/**
	 * The controller for the stored screen with this identifier, or null when there is none. The
	 * controller gets the request it will send and the reply it came from; the action's data is
	 * added to the screen's data, where the screen reads its values.
	 */
	public static FormController loadScreenByIdentifier(MainActivity activity, String identifier, ApiRequest request,
	                                                    ApiManager response, JSONObject data) {
		Screen screen = SdkCore.analytics.getScreenByIdentifier(identifier);
		if (screen == null) {
			return null;
		}
		FieldUtils.copyInto(screen.data, data);
		FormController controller = activity.screenFactory.create(screen.osController);
		controller.screen = screen;
		// The action's url_request_data goes with the screen's requests (RequestBuilder sends the selected data).
		if (data != null && data.has("url_request_data")) {
			controller.selectedData.put("url_request_data", data.opt("url_request_data"));
		}
		controller.attachRequest(request);
		// A screen opened without a reply keeps none (PushAlertScreen reads the reply it is given).
		if (response != null) {
			controller.setResponseHandler(response);
		}
		return controller;
	}
}
