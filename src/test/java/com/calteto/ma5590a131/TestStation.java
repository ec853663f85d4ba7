/*
 * Tests fill bodies and read requests while the server thread answers, which is why the map is
 * concurrent and the counter atomic.
 */
package com.calteto.ma5590a131;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A station server for the tests on the port that the settings name: each API name answers the
 * body set for it, and counts those answers; logo.png answers an image, anything else 404.
 */
class TestStation {
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    TestStation() throws IOException {
        // Binding fails while an earlier server still holds the port, so each instance needs stop
        // before another is created.
        server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Only the last path segment is the key: "/api/History" looks up "History", whatever comes
        // before it.
        String body = bodies.get(path.substring(path.lastIndexOf('/') + 1));
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8)
                : path.equals("/logo.png") ? Files.readAllBytes(Paths.get("src/main/res/drawable/ic_alarm_black_24dp.png"))
                : null;
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
        // The count rises only after the reply is closed, so a test that waits on it sees finished
        // answers; logo and 404 replies are not counted.
        if (body != null) {
            requests.incrementAndGet();
        }
    }
}
