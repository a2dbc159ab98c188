// The chat endpoints of the API server stand-in. It keeps each room's messages: the older ones
// from data/chat/rooms.json, then each message a member or an agent sends. A sent message is
// answered as the bubble the room shows; older messages come a page at a time, before the
// record_id the room sends. The live agent chat (data/chat/live_agent.json) is answered with the
// address of its live socket: a websocket peer on loopback (OkHttp's MockWebServer) that takes
// the screen's token and pushes a frame for each agent message; a live refresh answers the room's
// messages. Recommendations logged and sessions closed are kept. A consult chat polls its room
// for the messages it has not had yet, and is told to stop polling once the session is closed.
// A payment a room's message asks for is charged for a valid card number. Suggestions a member
// dismisses are kept per room.
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatEndpoints {

    /** Older messages a page holds. */
    private static final int PAGE = 2;
    /** The member's own participant id. */
    private static final int MEMBER = 1;

    /** The agent's participant id in the live chat. */
    private static final int AGENT = 6;
    /** How long a consult chat's poll waits for a new message before answering none (a long poll). */
    private static final long POLL_WAIT = 500;

    /** The token the live chat's socket opens with. */
    private static final String SOCKET_TOKEN = "live-socket-token";

    private final ApiServer server;
    private final Map<Integer, List<JSONObject>> rooms = new HashMap<>();
    private final List<JSONObject> recommendations = new ArrayList<>();
    /** Payments the rooms' messages ask for (data/chat/payments_due.json), oldest first, until made. */
    private final List<JSONObject> paymentsDue = new ArrayList<>();
    private final List<JSONObject> payments = new ArrayList<>();
    private final Set<Integer> closedSessions = new HashSet<>();
    /** Per room, the values of the suggestions the member dismissed. */
    private final Map<Integer, List<String>> dismissed = new HashMap<>();
    /** Per room, how many of its messages the consult chat's polls have had. */
    private final Map<Integer, Integer> polled = new HashMap<>();
    private int lastId = 1000;
    private MockWebServer socketPeer;
    private WebSocket socket;
    /** Frames of agent messages sent before the live chat's socket opened; it gets them on opening. */
    private final List<String> pendingFrames = new ArrayList<>();

    private ChatEndpoints(ApiServer server) throws IOException, JSONException {
        this.server = server;
        JSONObject data = new JSONObject(Files.readString(server.data("chat/rooms.json")));
        for (String room : (Iterable<String>) data::keys) {
            List<JSONObject> messages = new ArrayList<>();
            JSONArray stored = data.getJSONArray(room);
            for (int i = 0; i < stored.length(); i++) {
                messages.add(stored.getJSONObject(i));
            }
            rooms.put(Integer.parseInt(room), messages);
        }
        JSONArray due = new JSONArray(Files.readString(server.data("chat/payments_due.json")));
        for (int i = 0; i < due.length(); i++) {
            paymentsDue.add(due.getJSONObject(i));
        }
    }

    static void register(ApiServer server) throws IOException {
        ChatEndpoints chat;
        try {
            chat = new ChatEndpoints(server);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.route("chat/messages", chat::send);
        server.route("chat/messages/older", chat::older);
        server.route("chat/actions", chat::answer);
        server.route("chat/live", chat::live);
        server.route("chat/agent", chat::agent);
        server.route("chat/messages/latest", chat::latest);
        server.route("chat/recommendations", chat::recommend);
        server.route("chat/sessions/close", chat::close);
        server.route("chat/poll", chat::poll);
        server.route("chat/payments", chat::pay);
        server.route("chat/suggestions/dismiss", chat::dismiss);
    }

    /** Keeps the member's message in its room and answers it as the room's bubble. */
    private synchronized ApiServer.Response send(ApiServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.text());
        String text = body.optString("body", "").trim();
        if (text.isEmpty() && body.optString("attachment_id", "").isEmpty()) {
            return ApiServer.Response.json(422, "{\"error\":\"The message is empty.\"}");
        }
        if (closedSessions.contains(body.optInt("message_room_id"))) {
            return ApiServer.Response.json(409, "{\"error\":\"This chat has ended.\"}");
        }
        JSONObject message = add(body.optInt("message_room_id"), MEMBER, text).put("attachment_id", body.optString("attachment_id", null));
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

    /** The live agent chat's screen, with the address and token of its live socket. */
    private synchronized ApiServer.Response live(ApiServer.Request request) throws JSONException {
        JSONObject screen;
        try {
            screen = new JSONObject(Files.readString(server.data("chat/live_agent.json")));
            startSocketPeer();
        } catch (IOException e) {
            return ApiServer.Response.json(500, "{\"error\":\"no live chat\"}");
        }
        String url = "ws://" + socketPeer.getHostName() + ":" + socketPeer.getPort() + "/live";
        screen.getJSONObject("data").getJSONObject("screen_data")
                .put("websocket_auth", new JSONObject().put("url", url).put("token", SOCKET_TOKEN));
        return ApiServer.Response.json(200, new JSONObject().put("screens", new JSONArray().put(screen)).toString());
    }

    /** The socket peer: opens for the live chat's token only and keeps the open socket to push frames. */
    private void startSocketPeer() throws IOException {
        if (socketPeer != null) {
            return;
        }
        socketPeer = new MockWebServer();
        socketPeer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!("Bearer " + SOCKET_TOKEN).equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        synchronized (ChatEndpoints.this) {
                            socket = webSocket;
                            pendingFrames.forEach(webSocket::send);
                            pendingFrames.clear();
                        }
                    }
                });
            }
        });
        socketPeer.start();
    }

    /**
     * A message of the agent (posted by the agent's side): kept in its room with its field data
     * (the agent status, a closed session), and announced by a frame on the live socket.
     */
    private synchronized ApiServer.Response agent(ApiServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.text());
        int room = body.getInt("message_room_id");
        JSONObject message = add(room, AGENT, body.getString("text"));
        message.put("field_data", body.optJSONObject("field_data"));
        String frame = new JSONObject().put("message_room_id", room).put("message_id", message.getInt("message_id")).toString();
        if (socket == null || !socket.send(frame)) {
            pendingFrames.add(frame);
        }
        return ApiServer.Response.json(200, new JSONObject().put("message_id", message.getInt("message_id")).toString());
    }

    /** The room's messages, for a chat refreshing on a frame of its live socket. */
    private synchronized ApiServer.Response latest(ApiServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.text());
        int room = body.getInt("message_room_id");
        JSONArray messages = new JSONArray();
        for (JSONObject message : room(room)) {
            messages.put(bubble(message));
        }
        return ApiServer.Response.json(200, new JSONObject().put("message_room_id", room).put("messages", messages).toString());
    }

    /** Keeps a fulfillment the member chose from the assistant's recommendation. */
    private synchronized ApiServer.Response recommend(ApiServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.text());
        recommendations.add(body);
        return ApiServer.Response.json(200, new JSONObject().put("logged", recommendations.size()).toString());
    }

    /**
     * The payment due that the posted message_id names, asked for by a room's message: charged when
     * the card number has 16 digits, and answered as coming from the room, with that message, whose
     * buttons the room disables.
     */
    private synchronized ApiServer.Response pay(ApiServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.text());
        if (!body.optString("cc_info.masked_card_number").replace(" ", "").matches("\\d{16}")) {
            return ApiServer.Response.json(422, "{\"error\":\"The card number is not valid.\"}");
        }
        JSONObject paid = paymentsDue.stream().filter(due -> due.optInt("message_id") == body.optInt("message_id", -1)).findFirst().orElse(null);
        if (paid == null) {
            return ApiServer.Response.json(409, "{\"error\":\"Nothing is due for this message.\"}");
        }
        paymentsDue.remove(paid);
        payments.add(body.put("amount", paid.getInt("amount")));
        JSONObject result = new JSONObject().put("from_message_room", 1).put("disable_message_id", paid.getInt("message_id"));
        return ApiServer.Response.json(200, new JSONObject().put("responseData", result).toString());
    }

    /** Keeps a suggestion the member dismissed in its room; answers the room's dismissed ones. */
    private synchronized ApiServer.Response dismiss(ApiServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.text());
        int room = body.getInt("message_room_id");
        List<String> values = dismissed.computeIfAbsent(room, r -> new ArrayList<>());
        values.add(body.getString("suggestion"));
        return ApiServer.Response.json(200, new JSONObject().put("message_room_id", room).put("dismissed", new JSONArray(values)).toString());
    }

    /** Ends the room's live session. */
    private synchronized ApiServer.Response close(ApiServer.Request request) throws JSONException {
        int room = new JSONObject(request.text()).getInt("message_room_id");
        closedSessions.add(room);
        return ApiServer.Response.json(200, new JSONObject().put("message_room_id", room).put("closed", true).toString());
    }

    /**
     * A consult chat's poll: the room's messages (the member's and the agent's) that no poll has had
     * yet, as soon as there are any or after POLL_WAIT; once the room's session is closed, with the
     * action that ends polling.
     */
    private synchronized ApiServer.Response poll(ApiServer.Request request) throws JSONException {
        int room = new JSONObject(request.text()).getInt("message_room_id");
        List<JSONObject> messages = room(room);
        if (polled.getOrDefault(room, 0) == messages.size() && !closedSessions.contains(room)) {
            try {
                wait(POLL_WAIT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        JSONArray fields = new JSONArray();
        for (JSONObject message : messages.subList(polled.getOrDefault(room, 0), messages.size())) {
            fields.put(bubble(message));
        }
        polled.put(room, messages.size());
        JSONObject answer = new JSONObject().put("fields", fields);
        if (closedSessions.contains(room)) {
            answer.put("actions", new JSONArray().put(new JSONObject().put("type", "chatPollingStop")));
        }
        return ApiServer.Response.json(200, answer.toString());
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
        notifyAll();
        return message;
    }

    /** A message as the room's bubble field; the member's own on the right. */
    private static JSONObject bubble(JSONObject message) throws JSONException {
        JSONObject fieldData = new JSONObject(message, new String[] {"message_id", "participantId", "bubbleTimestamp"});
        JSONObject extra = message.optJSONObject("field_data");
        for (String key : extra == null ? List.<String>of() : (Iterable<String>) extra::keys) {
            fieldData.put(key, extra.get(key));
        }
        JSONObject bubble = new JSONObject().put("name", "m" + message.getInt("message_id")).put("type", "messageRoomBubble")
                .put("text", message.getString("text")).put("data", new JSONObject().put("field_data", fieldData));
        if (message.getInt("participantId") == MEMBER) {
            bubble.put("params", new JSONArray().put("TDFieldOptionRight"));
        }
        return bubble;
    }
}
