// The stand-in's endpoints for the billing, scheduling and upload screens: photo uploads, visit
// requests with three times, and visit payments. Each keeps what it got and answers from it.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FormEndpoints {

    /** One file part of a multipart upload: its disposition's values and its bytes. */
    static final class Upload {
        final Map<String, String> disposition = new LinkedHashMap<>();
        byte[] bytes;
    }

    private final List<Upload> uploads = new ArrayList<>();
    private final List<JSONObject> appointments = new ArrayList<>();
    private final List<JSONObject> payments = new ArrayList<>();

    private FormEndpoints() {
    }

    static void register(ApiServer server) {
        FormEndpoints endpoints = new FormEndpoints();
        server.route("photo_uploads", endpoints::photoUpload);
        server.route("photo_uploads/list", request -> endpoints.photoList(server));
        server.route("appointments/request", endpoints::requestAppointment);
        server.route("visits/pay", endpoints::pay);
        server.route("consults/search", request -> doctors(server, request));
    }

    /** The doctors of the stand-in's data licensed in the state that the form sends; a state none serves is refused. */
    private static ApiServer.Response doctors(ApiServer server, ApiServer.Request request) throws IOException, JSONException {
        String state = new JSONObject(request.text()).optString("state");
        JSONArray doctors = new JSONArray(Files.readString(server.data("forms/doctors.json")));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < doctors.length(); i++) {
            JSONObject doctor = doctors.getJSONObject(i);
            if (doctor.getJSONArray("states").toString().contains("\"" + state + "\"")) {
                names.add(doctor.getString("name"));
            }
        }
        if (names.isEmpty()) {
            return ApiServer.Response.json(422, "{\"error\":\"No doctor is licensed there.\"}");
        }
        return answer(screen("ConsultResults", "Licensed in " + state + ": " + String.join(", ", names)));
    }

    /** Keeps a visit request whose three requested times differ; the answer's screen lists them and how the visit is held. */
    private synchronized ApiServer.Response requestAppointment(ApiServer.Request request) throws JSONException {
        JSONObject form = new JSONObject(request.text());
        Set<String> times = new TreeSet<>();
        for (int i = 0; i < 3; i++) {
            times.add(form.optString("requested_dates." + i));
        }
        times.remove("");
        if (times.size() != 3) {
            return ApiServer.Response.json(422, "{\"error\":\"Three different times are needed.\"}");
        }
        appointments.add(form);
        return answer(screen("ScheduleSent", "Request " + appointments.size() + ": " + String.join(", ", times) + " by "
                + form.optString("method_of_delivery") + " (" + form.optString("mode_of_delivery") + ")"));
    }

    /**
     * Keeps a payment made with a card or PayPal (a PayPal token, or "Paypal" in the card's place);
     * the receipt tells the card's last digits or PayPal, and the visit's date, or "now".
     */
    private synchronized ApiServer.Response pay(ApiServer.Request request) throws JSONException {
        JSONObject form = new JSONObject(request.text());
        String card = form.optString("tmp_card_number", form.optString("cc_info.masked_card_number"));
        boolean paypal = !form.optString("paypal_token").isEmpty() || card.equalsIgnoreCase("Paypal");
        if (card.length() < 4 && !paypal) {
            return ApiServer.Response.json(422, "{\"error\":\"A card is needed.\"}");
        }
        payments.add(form);
        // The reply's data tells the app whether the payment was asked from the message room.
        JSONObject data = new JSONObject().put("payment_id", payments.size())
                .put("from_message_room", form.optInt("from_message_room"));
        return answer(screen("PaymentReceipt", "Payment " + payments.size() + " with "
                + (paypal ? "PayPal" : "the card ending " + card.substring(card.length() - 4)) + " for a visit " + form.optString("request_date", "now"))
                .put("responseData", data));
    }

    /** A reply holding one screen with one line of text. */
    private static JSONObject screen(String name, String text) throws JSONException {
        JSONObject line = new JSONObject().put("name", "received").put("type", "text").put("title", text);
        JSONObject screen = new JSONObject().put("name", name).put("identifier", name).put("osController", "FormController")
                .put("title", name).put("progress", 4).put("fields", new JSONArray().put(line));
        return new JSONObject().put("screens", new JSONArray().put(screen));
    }

    private static ApiServer.Response answer(JSONObject reply) {
        return ApiServer.Response.json(200, reply.toString());
    }

    /** Keeps the file of a multipart POST and answers with what it kept; a body without a file is refused. */
    private synchronized ApiServer.Response photoUpload(ApiServer.Request request) {
        String type = request.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        Upload upload = at < 0 ? null : filePart(request.body, type.substring(at + "boundary=".length()));
        if (upload == null || upload.bytes.length == 0) {
            return ApiServer.Response.json(400, "{\"error\":\"No file in the upload\"}");
        }
        uploads.add(upload);
        Map<String, Object> answer = new LinkedHashMap<>(upload.disposition);
        answer.put("status", "ok");
        answer.put("upload_id", uploads.size());
        answer.put("size", upload.bytes.length);
        answer.put("uuid", "upload-" + uploads.size());
        answer.put("description", upload.disposition.get("name"));
        // the reply is also the action that a screen told it (the images list) runs: it lists the uploads
        answer.put("type", "url");
        answer.put("value", "photo_uploads/list");
        return ApiServer.Response.json(200, new JSONObject(answer).toString());
    }

    /** The first part of the body that has a file name, or null. */
    private static Upload filePart(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split("--" + Pattern.quote(boundary.replace("\"", "")));
        for (String part : parts) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            Upload upload = new Upload();
            for (String header : part.substring(0, headersEnd).trim().split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    for (String item : header.substring(header.indexOf(':') + 1).split(";")) {
                        int eq = item.indexOf('=');
                        if (eq > 0) {
                            upload.disposition.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim().replace("\"", ""));
                        }
                    }
                }
            }
            if (upload.disposition.containsKey("filename")) {
                String data = part.substring(headersEnd + 4);
                upload.bytes = data.substring(0, data.endsWith("\r\n") ? data.length() - 2 : data.length())
                        .getBytes(StandardCharsets.ISO_8859_1);
                return upload;
            }
        }
        return null;
    }

    /** The images list of data/screens/background_download/lists.json with a row for each upload kept (its name and file). */
    private synchronized ApiServer.Response photoList(ApiServer server) throws IOException, JSONException {
        JSONObject list = server.storedScreen("lists", "ImagesList");
        JSONArray images = list.getJSONObject("data").getJSONObject("screen_data").getJSONArray("images");
        for (Upload upload : uploads) {
            images.put(new JSONObject().put("description", upload.disposition.get("name")).put("sub_label", upload.disposition.get("filename")));
        }
        // a new hash: the app replaces the list it shows
        return answer(new JSONObject().put("screens", new JSONArray().put(list.put("hashCode", "uploads-" + uploads.size()))));
    }
}
