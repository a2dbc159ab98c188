// The lists and details area's endpoints of the API server stand-in: choosing a pharmacy, which keeps
// the pharmacy posted and answers with a screen that shows it, and opening a message alert, which
// answers with the push alert screen of data/lists/push_alert.json filled in for the posted provider;
// filtering the providers, which answers the provider list of the screen data with the providers of
// the posted state and that state as the list's filter.
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ListEndpoints {

    private ListEndpoints() {
    }

    static void register(ApiServer server) {
        List<JSONObject> pharmacies = new ArrayList<>();
        server.route("pharmacies/select", request -> selectPharmacy(pharmacies, request));
        server.route("alerts/open", request -> openAlert(server, request));
        server.route("providers", request -> providers(server, request));
    }

    /** Keeps the chosen pharmacy; one posted without an eRx vendor id and code or a pharmacy id is refused. */
    private static ApiServer.Response selectPharmacy(List<JSONObject> pharmacies, ApiServer.Request request) throws JSONException {
        JSONObject posted = new JSONObject(request.text());
        boolean identified = given(posted, "erx_vendor_id") && given(posted, "erx_vendor_code") || given(posted, "pharmacy_id");
        if (!identified) {
            return ApiServer.Response.json(422, new JSONObject().put("error", "Choose a pharmacy first.").toString());
        }
        pharmacies.add(posted);
        JSONObject text = new JSONObject().put("name", "chosenPharmacy").put("type", "text")
                .put("title", "Pharmacy " + pharmacies.size() + " saved:\n" + posted.optString("pharmacy_view"));
        return screens(new JSONObject().put("name", "PharmacySaved").put("identifier", "lists_pharmacy_saved")
                .put("osController", "FormController").put("title", "Pharmacy saved").put("progress", 2)
                .put("fields", new JSONArray().put(text)));
    }

    /** The push alert for the posted provider; without a provider name there is none. */
    private static ApiServer.Response openAlert(ApiServer server, ApiServer.Request request) throws IOException, JSONException {
        String provider = new JSONObject(request.text()).optString("provider_name").trim();
        if (provider.isEmpty()) {
            return ApiServer.Response.json(422, new JSONObject().put("error", "Which provider?").toString());
        }
        JSONObject alert = new JSONObject(Files.readString(server.data("lists/push_alert.json")));
        JSONObject details = new JSONObject().put("alert_text", provider + " wrote to you");
        alert.put("data", new JSONObject().put("screen_data", new JSONObject().put("detail_data", details)));
        return screens(alert);
    }

    /** The provider list with the providers located in the posted state, which becomes its filter (its version). */
    private static ApiServer.Response providers(ApiServer server, ApiServer.Request request) throws IOException, JSONException {
        String state = new JSONObject(request.text()).optString("state").trim().toUpperCase();
        JSONObject list = server.storedScreen("lists", "ProviderList");
        if (list == null) {
            return ApiServer.Response.json(404, new JSONObject().put("error", "No provider list.").toString());
        }
        JSONObject data = list.getJSONObject("data");
        JSONArray cells = data.getJSONObject("screen_data").getJSONArray("cells");
        JSONArray kept = new JSONArray();
        for (int c = 0; c < cells.length(); c++) {
            if (cells.getJSONObject(c).getJSONObject("cell_data").optString("location_subtitle").endsWith(", " + state)) {
                kept.put(cells.getJSONObject(c));
            }
        }
        data.getJSONObject("screen_data").put("cells", kept);
        data.put("filter_data", new JSONObject().put("state", state));
        return screens(list.put("hashCode", "state " + state));
    }

    /** Whether the posted value under key is there, not null and not empty. */
    private static boolean given(JSONObject posted, String key) {
        return !posted.isNull(key) && !posted.optString(key).isEmpty();
    }

    private static ApiServer.Response screens(JSONObject screen) throws JSONException {
        return ApiServer.Response.json(200, new JSONObject().put("screens", new JSONArray().put(screen)).toString());
    }
}
