// Stand-in for the app's API server, which can't be had here: a small HTTP server on a loopback port.
// It answers each endpoint that the app's jobs call from the data files in stubs/server/data
// (PATH.json for the request path PATH), whatever the method; a path with no file gets 404.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ApiServer implements AutoCloseable {

    private final HttpServer http;
    private final Path data;

    /** Starts serving on 127.0.0.1:port (0 picks a free port). */
    public ApiServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Path file = data.resolve(path + ".json").normalize();
        byte[] body;
        int status;
        if (file.startsWith(data) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            status = 200;
        } else {
            body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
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
