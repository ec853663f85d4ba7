/*
 * Stand-in for the radio station's now-playing server, which can't be had here. It plays through
 * playlist.txt by the clock, over and over, and serves what the app reads from the station:
 *   /api/NowPlaying  {"current_track": {"title", "artwork_url_large"}}
 *   /api/History     {"tracks": [{"title", "artwork_url"}, ...]}, the tracks before, newest first
 *   /logo.png and /art/N.png, placeholder images of one colour each.
 * The audio stream itself is not served: under Robolectric the device's player stands in for it.
 * Run: java stubs/StationServer.java [port] [playlist]   (defaults: 8090, stubs/playlist.txt)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class StationServer {
    private static final int HISTORY_LENGTH = 10;

    private final List<String> titles = new ArrayList<>();
    private final List<Integer> seconds = new ArrayList<>();
    private int cycle;

    StationServer(String playlist) throws IOException {
        // Each line: the track's length in seconds, a space, then "Artist - Song".
        for (String line : Files.readAllLines(Paths.get(playlist), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] parts = line.trim().split(" ", 2);
            seconds.add(Integer.parseInt(parts[0]));
            titles.add(parts[1]);
            cycle += Integer.parseInt(parts[0]);
        }
    }

    /** The index of the track that is on the air now. */
    int current() {
        long position = System.currentTimeMillis() / 1000 % cycle;
        int i = 0;
        while (position >= seconds.get(i)) {
            position -= seconds.get(i++);
        }
        return i;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        int now = current();
        byte[] body;
        String type = "application/json";
        if (path.equals("/api/NowPlaying")) {
            body = ("{\"current_track\": " + track(now, "artwork_url_large", base) + "}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/api/History")) {
            StringBuilder tracks = new StringBuilder();
            for (int back = 1; back <= Math.min(HISTORY_LENGTH, titles.size() - 1); back++) {
                tracks.append(back > 1 ? ", " : "").append(track((now - back + titles.size()) % titles.size(), "artwork_url", base));
            }
            body = ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/logo.png")) {
            body = image(new Color(20, 40, 120));
            type = "image/png";
        } else if (path.matches("/art/\\d+\\.png") && Integer.parseInt(path.replaceAll("\\D", "")) < titles.size()) {
            body = image(Color.getHSBColor(Integer.parseInt(path.replaceAll("\\D", "")) / (float) titles.size(), 0.7f, 0.9f));
            type = "image/png";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String track(int i, String artworkKey, String base) {
        String title = titles.get(i).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\": \"" + title + "\", \"" + artworkKey + "\": \"" + base + "/art/" + i + ".png\"}";
    }

    private static byte[] image(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        StationServer station = new StationServer(args.length > 1 ? args[1] : "stubs/playlist.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", station::handle);
        server.start();
        System.out.println("Station stand-in on http://localhost:" + port + "/");
    }
}
