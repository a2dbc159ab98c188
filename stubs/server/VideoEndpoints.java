// The video visit's endpoints of the API server stand-in. The consultations stand in
// data/video/consults.json; each keeps its status, which the provider's side moves on
// (provider/consult_status), and what the app sent about the visit: conference statistics, the
// video log and the member's location.
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VideoEndpoints {

    private final Map<String, JSONObject> consults = new HashMap<>();
    private final JSONObject statuses;

    private VideoEndpoints(JSONObject data) throws JSONException {
        JSONObject stored = data.getJSONObject("consults");
        for (Iterator<String> ids = stored.keys(); ids.hasNext(); ) {
            String id = ids.next();
            consults.put(id, stored.getJSONObject(id));
        }
        statuses = data.getJSONObject("statuses");
    }

    static void register(ApiServer server) throws IOException {
        VideoEndpoints video;
        try {
            video = new VideoEndpoints(new JSONObject(Files.readString(server.data("video/consults.json"))));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.route("consult_status", request -> video.answer(request, "consultation_id", (id, consult, body) -> video.status(id, consult)));
        server.route("provider/consult_status", request -> video.answer(request, "consultation_id", video::moveOn));
        server.route("api/v2/conference_stats", request -> video.answer(request, null, (id, consult, body) -> keep(consult, "conference_stats", body.getJSONObject("conference_statistic"))));
        server.route("video/log", request -> video.answer(request, "consultation_id", (id, consult, body) -> keep(consult, "video_log", body)));
        server.route("video/location", request -> video.answer(request, "consult_id", (id, consult, body) -> {
            consult.put("location", new JSONObject().put("lat", body.getDouble("geoLat")).put("lon", body.getDouble("geoLon"))
                    .put("accuracy", body.getDouble("geoAccuracy")));
            return new JSONObject().put("status", "ok");
        }));
    }

    /** What a route does with the consultation that a request names. */
    private interface Work {
        JSONObject on(String id, JSONObject consult, JSONObject body) throws JSONException;
    }

    /** Runs the work on the consultation named by the body's idKey (or by its conference statistic). */
    private synchronized ApiServer.Response answer(ApiServer.Request request, String idKey, Work work) throws JSONException {
        JSONObject body = new JSONObject(request.text());
        String id = idKey != null ? body.optString(idKey) : body.getJSONObject("conference_statistic").optString("consultation_id");
        JSONObject consult = consults.get(id);
        if (consult == null) {
            return ApiServer.Response.json(404, "{\"error\":\"No such consultation: " + id + "\"}");
        }
        return ApiServer.Response.json(200, work.on(id, consult, body).toString());
    }

    /** The consultation's status with the texts the member sees for it. */
    private JSONObject status(String id, JSONObject consult) throws JSONException {
        String status = consult.getString("consult_status");
        JSONObject texts = statuses.getJSONObject(status);
        return new JSONObject().put("consult_status", status).put("status_text", texts.getString("status_text"))
                .put("message_text", texts.getString("message_text")).put("consultation_id", Integer.parseInt(id))
                .put("member_id", consult.getInt("member_id"));
    }

    /** The provider's side moves the consultation on to a known status. */
    private JSONObject moveOn(String id, JSONObject consult, JSONObject body) throws JSONException {
        String status = body.getString("consult_status");
        if (!statuses.has(status)) {
            throw new JSONException("Unknown status: " + status);
        }
        consult.put("consult_status", status);
        return status(id, consult);
    }

    /** Adds the entry to the consultation's list of that name; answers how many it holds. */
    private static JSONObject keep(JSONObject consult, String list, JSONObject entry) throws JSONException {
        if (!consult.has(list)) {
            consult.put(list, new JSONArray());
        }
        consult.getJSONArray(list).put(entry);
        return new JSONObject().put("status", "ok").put(list, consult.getJSONArray(list).length());
    }
}
