// The chat endpoints of the API server stand-in. It keeps each room's messages: the older ones
// from data/chat/rooms.json, then each message a member sends. A sent message is answered as the
// bubble the room shows; older messages come a page at a time, before the record_id the room
// sends; a live refresh answers the room's messages, with the one the socket frame announced.
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatEndpoints {

    /** Older messages a page holds. */
    private static final int PAGE = 2;
    /** The member's own participant id. */
    private static final int MEMBER = 1;

    private final Map<Integer, List<JSONObject>> rooms = new HashMap<>();
    private int lastId = 1000;

    /** The work of one endpoint on a JSON body. */
    private interface JsonRoute {
        ApiServer.Response answer(ApiServer.Request request) throws JSONException;
    }

    private ChatEndpoints(ApiServer server) throws IOException, JSONException {
        JSONObject data = new JSONObject(Files.readString(server.data("chat/rooms.json")));
        for (String room : (Iterable<String>) data::keys) {
            List<JSONObject> messages = new ArrayList<>();
            JSONArray stored = data.getJSONArray(room);
            for (int i = 0; i < stored.length(); i++) {
                messages.add(stored.getJSONObject(i));
            }
            rooms.put(Integer.parseInt(room), messages);
        }
    }

    static void register(ApiServer server) throws IOException {
        ChatEndpoints chat;
        try {
            chat = new ChatEndpoints(server);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        route(server, "chat/messages", chat::send);
        route(server, "chat/messages/older", chat::older);
        route(server, "chat/actions", chat::answer);
    }

    /** A body that is no JSON object is answered 400. */
    private static void route(ApiServer server, String path, JsonRoute route) {
        server.route(path, request -> {
            try {
                return route.answer(request);
            } catch (JSONException e) {
                return ApiServer.Response.json(400, "{\"error\":\"bad request\"}");
            }
        });
    }

    /** Keeps the member's message in its room and answers it as the room's bubble. */
    private synchronized ApiServer.Response send(ApiServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.text());
        String text = body.optString("body", "").trim();
        if (text.isEmpty() && body.optString("attachment_id", "").isEmpty()) {
            return ApiServer.Response.json(422, "{\"error\":\"The message is empty.\"}");
        }
        JSONObject message = add(body.optInt("message_room_id"), MEMBER, text);
        return ApiServer.Response.json(200, new JSONObject().put("message", bubble(message)).toString());
    }

    /**
     * The member's answer to a message's action buttons: kept as the member's message and answered
     * as its bubble, which tells the room to disable the answered message's buttons.
     */
    private synchronized ApiServer.Response answer(ApiServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.text());
        JSONObject bubble = bubble(add(body.getInt("message_room_id"), MEMBER, body.getString("answer")));
        bubble.getJSONObject("data").getJSONObject("field_data").put("disable_message_id", body.getInt("message_id"));
        return ApiServer.Response.json(200, new JSONObject().put("message", bubble).toString());
    }

    /** The page of messages before record_id, oldest first, and the record_id of the page before it. */
    private synchronized ApiServer.Response older(ApiServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.text());
        List<JSONObject> before = new ArrayList<>();
        for (JSONObject message : room(body.optInt("message_room_id"))) {
            if (message.getInt("message_id") < body.optInt("record_id")) {
                before.add(message);
            }
        }
        List<JSONObject> page = before.subList(Math.max(0, before.size() - PAGE), before.size());
        JSONArray messages = new JSONArray();
        for (JSONObject message : page) {
            messages.put(bubble(message));
        }
        JSONObject pagination = new JSONObject();
        if (page.size() < before.size()) {
            pagination.put("record_id", page.get(0).getInt("message_id"));
        }
        return ApiServer.Response.json(200, new JSONObject().put("messages", messages).put("pagination", pagination).toString());
    }

    private List<JSONObject> room(int id) {
        return rooms.computeIfAbsent(id, key -> new ArrayList<>());
    }

    private JSONObject add(int room, int participant, String text) throws JSONException {
        JSONObject message = new JSONObject().put("message_id", ++lastId).put("participantId", participant).put("text", text)
                .put("bubbleTimestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
        room(room).add(message);
        return message;
    }

    /** A message as the room's bubble field; the member's own on the right. */
    private static JSONObject bubble(JSONObject message) throws JSONException {
        JSONObject bubble = new JSONObject().put("name", "m" + message.getInt("message_id")).put("type", "messageRoomBubble")
                .put("text", message.getString("text"))
                .put("data", new JSONObject().put("field_data", new JSONObject(message, new String[] {"message_id", "participantId", "bubbleTimestamp"})));
        if (message.getInt("participantId") == MEMBER) {
            bubble.put("params", new JSONArray().put("TDFieldOptionRight"));
        }
        return bubble;
    }
}
