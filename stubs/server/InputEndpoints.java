// The form and input area's endpoints of the API server stand-in: the form submit, which keeps each
// form it gets and answers with the next screen, and the async check of one field's value; for the
// field display screens, the screen that shows one of the stand-in's pictures by its web address.
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InputEndpoints {

    private InputEndpoints() {
    }

    static void register(ApiServer server) {
        List<JSONObject> forms = new ArrayList<>();
        server.route("forms/submit", request -> submit(server, forms, request));
        server.route("field_validation", request -> validate(server, request));
        server.route("display/picture", request -> picture(server, request));
    }

    /** A screen of one field, pushed after the screen that asked for it. */
    private static ApiServer.Response screen(String identifier, String title, JSONObject field) throws JSONException {
        JSONObject screen = new JSONObject().put("name", identifier).put("identifier", identifier)
                .put("osController", "FormController").put("title", title).put("progress", 2)
                .put("fields", new JSONArray().put(field));
        return ApiServer.Response.json(200, new JSONObject().put("screens", new JSONArray().put(screen)).toString());
    }

    /** The screen with an image field of the picture named by the query's "name", at this server's address; an unknown name is refused. */
    private static ApiServer.Response picture(ApiServer server, ApiServer.Request request) throws IOException, JSONException {
        String file = "images/" + request.query.getOrDefault("name", "") + ".png";
        if (!Files.isRegularFile(server.data(file))) {
            return ApiServer.Response.json(404, new JSONObject().put("error", "No such picture.").toString());
        }
        return screen("display_picture", "Picture", new JSONObject().put("name", "picture").put("type", "image").put("image", server.url() + "/" + file));
    }

    /** Keeps the form; the answer is the next screen, which tells what was received. An email already registered is refused. */
    private static ApiServer.Response submit(ApiServer server, List<JSONObject> forms, ApiServer.Request request) throws IOException, JSONException {
        JSONObject form = new JSONObject(request.text());
        String name = form.optString("full_name", "you");
        if (listed(server, "input/registered_emails.json", form.optString("email"))) {
            return ApiServer.Response.json(422, new JSONObject().put("error", form.optString("email") + " is already registered.").toString());
        }
        forms.add(form);
        JSONObject text = new JSONObject().put("name", "received").put("type", "text")
                .put("title", "Request " + forms.size() + " for " + name + ", plan " + form.optString("plan", "none"));
        return screen("input_sent", "Sent", text);
    }

    /** A username is valid unless the stand-in's data lists it as taken; the answer's "error" says why. */
    private static ApiServer.Response validate(ApiServer server, ApiServer.Request request) throws IOException, JSONException {
        JSONObject field = new JSONObject(request.text());
        JSONObject answer = new JSONObject();
        if ("username".equals(field.optString("field_name")) && listed(server, "input/taken_usernames.json", field.optString("value"))) {
            answer.put("error", "That username is taken.");
        }
        return ApiServer.Response.json(200, answer.toString());
    }

    /** Whether the data file's list holds the value. */
    private static boolean listed(ApiServer server, String file, String value) throws IOException, JSONException {
        JSONArray list = new JSONArray(Files.readString(server.data(file)));
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
