// The navigation area's endpoint of the API server stand-in: the notes screen's save, which keeps
// each note it gets and answers with a new version of the notes screen that lists them.
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NavigationEndpoints {

    private NavigationEndpoints() {
    }

    static void register(ApiServer server) {
        List<String> notes = new ArrayList<>();
        server.route("navigation/notes", request -> saveNote(server, notes, request));
    }

    /** Keeps the posted note (an empty one keeps nothing); the answer is the served notes screen listing the notes, its hash their count. */
    private static ApiServer.Response saveNote(ApiServer server, List<String> notes, ApiServer.Request request) throws IOException, JSONException {
        String note = new JSONObject(request.text()).optString("note");
        if (!note.isEmpty()) {
            notes.add(note);
        }
        JSONObject screen = server.storedScreen("navigation", "navigation_notes");
        if (screen == null) {
            return ApiServer.Response.json(404, "{\"error\":\"not found\"}");
        }
        screen.put("hashCode", String.valueOf(notes.size()));
        if (!notes.isEmpty()) {
            screen.getJSONArray("fields").getJSONObject(0).put("title", "Notes: " + String.join(", ", notes));
        }
        return ApiServer.Response.json(200, new JSONObject().put("screens", new JSONArray().put(screen)).toString());
    }
}
