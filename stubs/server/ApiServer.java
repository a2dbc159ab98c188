// Stand-in for the app's API server, which can't be had here: a small HTTP server on a loopback port.
// Each endpoint that does work of its own (login, search, uploads ...) is a route that an area's
// endpoint class registers; any other path is answered from the data files in stubs/server/data:
// PATH.json as JSON, or a file PATH (an image, a page, a document) with its own content type.
// A path with neither gets 404. Every request is kept in a log that tests read.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer implements AutoCloseable {

    /** One request as the server got it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            this.body = body;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type and body. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The work an endpoint does for a request. */
    public interface Route {
        Response answer(Request request) throws IOException, JSONException;
    }

    private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "gif", "image/gif",
            "html", "text/html", "pdf", "application/pdf", "txt", "text/plain");

    private final HttpServer http;
    private final Path data;
    private final Map<String, Route> routes = new HashMap<>();
    private final List<Request> log = new ArrayList<>();

    /** Starts serving on 127.0.0.1:port (0 picks a free port). */
    public ApiServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        // the areas' endpoints
        InputEndpoints.register(this);
        VideoEndpoints.register(this);
        AccountEndpoints.register(this);
        ListEndpoints.register(this);
        FormEndpoints.register(this);
        ChatEndpoints.register(this);
        NavigationEndpoints.register(this);
        http.start();
    }

    /** Has the route answer requests for path (no leading slash), whatever the method; a path ending in '/' takes every path under it. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The data file at path (relative to stubs/server/data). */
    public Path data(String path) {
        return data.resolve(path);
    }

    /** A fresh copy of the screen of this name in data/screens/background_download/AREA.json, or null. */
    public JSONObject storedScreen(String area, String name) throws IOException, JSONException {
        JSONArray screens = new JSONObject(Files.readString(data("screens/background_download/" + area + ".json"))).getJSONArray("screens");
        for (int i = 0; i < screens.length(); i++) {
            if (screens.getJSONObject(i).getString("name").equals(name)) {
                return screens.getJSONObject(i);
            }
        }
        return null;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The requests got so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(log);
    }

    /** The last request for path, or null. */
    public synchronized Request last(String path) {
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).path.equals(path)) {
                return log.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange, exchange.getRequestBody().readAllBytes());
        synchronized (this) {
            log.add(request);
        }
        Response response;
        try {
            Route route = routes.get(request.path);
            for (Map.Entry<String, Route> under : routes.entrySet()) {
                if (route == null && under.getKey().endsWith("/") && request.path.startsWith(under.getKey())) {
                    route = under.getValue();
                }
            }
            response = route != null ? route.answer(request) : file(request.path);
        } catch (JSONException e) {
            // a body (or a kept file) that is no JSON the route can read
            response = Response.json(400, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        } catch (RuntimeException e) {
            response = Response.json(500, "{\"error\":\"" + e + "\"}");
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response file(String path) throws IOException {
        Path folder = data.resolve(path).normalize();
        if (folder.startsWith(data) && Files.isDirectory(folder)) {
            return screens(folder);
        }
        Path json = data.resolve(path + ".json").normalize();
        if (json.startsWith(data) && Files.isRegularFile(json)) {
            return new Response(200, "application/json", Files.readAllBytes(json));
        }
        Path file = data.resolve(path).normalize();
        String extension = path.substring(path.lastIndexOf('.') + 1);
        if (file.startsWith(data) && Files.isRegularFile(file) && TYPES.containsKey(extension)) {
            return new Response(200, TYPES.get(extension), Files.readAllBytes(file));
        }
        return Response.json(404, "{\"error\":\"not found\"}");
    }

    /** A screen download whose screens stand in a folder, a file an area: all their "screens" as one list. */
    private static Response screens(Path folder) throws IOException {
        JSONArray screens = new JSONArray();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                try {
                    JSONArray part = new JSONObject(Files.readString(file)).getJSONArray("screens");
                    for (int i = 0; i < part.length(); i++) {
                        screens.put(part.get(i));
                    }
                } catch (JSONException e) {
                    throw new IOException(file + ": " + e.getMessage(), e);
                }
            }
        }
        return Response.json(200, "{\"screens\":" + screens + "}");
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** Runs the stand-in alone: ApiServer [port]. */
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089, Paths.get("stubs/server/data").toAbsolutePath());
        System.out.println("API stand-in at " + server.url());
    }
}
