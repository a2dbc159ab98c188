// The stand-in's account endpoints: login checks the posted credentials against
// data/account/members.json and opens a session under a new JWT; token refresh swaps a live
// session's token for a new one; logout ends the session; push registration keeps the device's
// token for the session's member; analytics hits (the tracker's GETs) and rooted-device reports (the device
// info in the path) are kept.
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountEndpoints {

    /** JWT to the member's authentication data, one entry a live session. */
    public static final Map<String, JSONObject> SESSIONS = new HashMap<>();
    /** Member id to the push token its device registered. */
    public static final Map<String, String> DEVICES = new HashMap<>();
    /** The analytics hits got, as their query parameters. */
    public static final List<Map<String, String>> HITS = new ArrayList<>();
    /** The device info of each rooted-device report got. */
    public static final List<String> ROOTED_DEVICES = new ArrayList<>();

    private AccountEndpoints() {
    }

    static void register(ApiServer server) {
        server.route("authentication/login", request -> login(server, request));
        server.route("authentication/token_refresh", AccountEndpoints::refresh);
        server.route("authentication/logout", request -> {
            synchronized (SESSIONS) {
                return SESSIONS.remove(token(request)) != null ? ApiServer.Response.json(200, "{}") : unauthorized();
            }
        });
        server.route("push/register", request -> {
            JSONObject member = session(request);
            if (member == null) {
                return unauthorized();
            }
            String device = json(request).optString("FirebaseToken");
            synchronized (DEVICES) {
                DEVICES.put(member.optString("member_id"), device);
            }
            return ApiServer.Response.json(200, "{\"registered\":true}");
        });
        server.route("piwik/piwik.php", request -> {
            synchronized (HITS) {
                HITS.add(new HashMap<>(request.query));
            }
            return new ApiServer.Response(204, "image/gif", new byte[0]);
        });
        server.route("notifications/rooted_device/", request -> {
            synchronized (ROOTED_DEVICES) {
                ROOTED_DEVICES.add(request.path.substring("notifications/rooted_device/".length()));
            }
            return ApiServer.Response.json(200, "{}");
        });
    }

    private static ApiServer.Response login(ApiServer server, ApiServer.Request request) throws IOException, JSONException {
        JSONObject posted = json(request);
        JSONArray members = new JSONObject(Files.readString(server.data("account/members.json"))).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.getString("username").equals(posted.optString("username"))
                    && member.getString("password").equals(posted.optString("password"))) {
                return authenticated(new JSONObject(member.getJSONObject("authentication").toString()));
            }
        }
        return ApiServer.Response.json(401, "{\"error\":\"Invalid username and/or password.\"}");
    }

    private static ApiServer.Response refresh(ApiServer.Request request) throws JSONException {
        JSONObject member;
        synchronized (SESSIONS) {
            member = SESSIONS.remove(token(request));
        }
        return member == null ? unauthorized() : authenticated(member);
    }

    /** Opens a session for the member under a new JWT and answers with it. */
    private static ApiServer.Response authenticated(JSONObject member) throws JSONException {
        String jwt = "jwt-" + UUID.randomUUID();
        synchronized (SESSIONS) {
            SESSIONS.put(jwt, member);
        }
        return ApiServer.Response.json(200, new JSONObject().put("authentication", new JSONObject(member.toString()).put("jwt_token", jwt)).toString());
    }

    /** The member of the request's live session, or null. */
    static JSONObject session(ApiServer.Request request) {
        synchronized (SESSIONS) {
            return SESSIONS.get(token(request));
        }
    }

    private static String token(ApiServer.Request request) {
        String authorization = request.header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static JSONObject json(ApiServer.Request request) throws JSONException {
        return request.text().isEmpty() ? new JSONObject() : new JSONObject(request.text());
    }

    private static ApiServer.Response unauthorized() {
        return ApiServer.Response.json(401, "{\"error\":\"No session\"}");
    }
}
