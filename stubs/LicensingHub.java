/*
 * Stand-in for the licensing hub, which can't be reached from here, on the JDK's own HTTP server.
 * Start it with `java stubs/LicensingHub.java <port>` from the project's root and point the app at
 * it with -Dtrinity.hub.url=http://127.0.0.1:<port>. It answers the calls the app makes:
 * - POST /api/public/activations and /api/public/activations/verify: refused (403), as a licence
 *   server stand-in accepts no key;
 * - POST /api/public/vision/token: refused (401), since no licence is ever valid;
 * - GET /api/public/releases/latest?product_code=…&platform=…: the release with the highest
 *   version code for that product and platform in stubs/releases.json (a JSON array of flat
 *   objects), or 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicensingHub {
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path releases = Path.of(args.length > 1 ? args[1] : "stubs/releases.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/public/activations", exchange -> refuse(exchange, 403, "license_refused"));
        server.createContext("/api/public/vision/token", exchange -> refuse(exchange, 401, "license_verification_required"));
        server.createContext("/api/public/releases/latest", exchange -> latestRelease(exchange, releases));
        server.start();
        System.out.println("Licensing hub stand-in on http://127.0.0.1:" + port);
    }

    /** Reads the JSON body the app posts, then refuses it. */
    private static void refuse(HttpExchange exchange, int status, String reason) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!"POST".equals(exchange.getRequestMethod()) || !body.startsWith("{")) {
            answer(exchange, 400, "{\"valid\":false,\"reason\":\"invalid_request\"}");
            return;
        }
        answer(exchange, status, "{\"valid\":false,\"reason\":\"" + reason + "\"}");
    }

    private static void latestRelease(HttpExchange exchange, Path releases) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String best = null;
        long bestCode = -1L;
        Matcher release = OBJECT.matcher(Files.readString(releases));
        while (release.find()) {
            Map<String, String> fields = new HashMap<>();
            Matcher field = FIELD.matcher(release.group());
            while (field.find()) fields.put(field.group(1), field.group(2).replaceAll("^\"|\"$", ""));
            long code = Long.parseLong(fields.getOrDefault("latest_version_code", "-1"));
            if (fields.getOrDefault("product_code", "").equals(query.get("product_code"))
                    && fields.getOrDefault("platform", "").equals(query.get("platform")) && code > bestCode) {
                best = release.group();
                bestCode = code;
            }
        }
        if (best == null) answer(exchange, 404, "{\"reason\":\"release_not_found\"}");
        else answer(exchange, 200, best);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
