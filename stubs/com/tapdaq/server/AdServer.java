// Stand-in for the ad server (an ad service, not rebuilt here): answers the SDK's three GETs on
// localhost:8080 from adverts held in code. Start it alone with `java stubs/com/tapdaq/server/AdServer.java`.
package com.tapdaq.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.stream.Collectors.joining;

public class AdServer {
    public static final String FIRST_LIVE_URL = "market://details?id=com.example.first";
    public static final String SECOND_LIVE_URL = "market://details?id=com.example.second";
    public static final String TEST_URL = "market://details?id=com.example.test";
    /** The IDFA that has blocked the first live advert. */
    public static final String BLOCKING_IDFA = "blocking-device";

    /** Adverts by base ("" or "test/") and queue id: each a targeting id and its url. */
    private static final Map<String, String[][]> ADVERTS = Map.of(
            "interstitial_portrait-queue", new String[][]{{"live-1", FIRST_LIVE_URL}, {"live-2", SECOND_LIVE_URL}},
            "test/interstitial_portrait-queue", new String[][]{{"test-1", TEST_URL}});
    private static final Map<String, List<String>> BLOCKED = Map.of(BLOCKING_IDFA, List.of("live-1"));

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", AdServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        start();
        System.out.println("Ad server stand-in on http://localhost:8080/");
    }

    private static void handle(final HttpExchange exchange) throws IOException {
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        final String appId = auth == null || !auth.startsWith("Basic ") ? ""
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath().substring(1);
        final String base = path.startsWith("test/") ? "test/" : "";
        path = path.substring(base.length());
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        for (final String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            final String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        if (appId.isEmpty()) {
            reply(exchange, 401, "{}");
        } else if (path.equals("queue_ids")) {
            reply(exchange, 200, "{" + Arrays.stream(query.getOrDefault("creative_types", "").split(","))
                    .map(type -> quote(type) + ":" + quote(type.toLowerCase() + "-queue")).collect(joining(",")) + "}");
        } else if (path.equals("ads")) {
            reply(exchange, 200, "{\"adverts\":[" + Arrays.stream(ADVERTS.getOrDefault(base + query.get("queue_id"), new String[0][]))
                    .map(advert -> "{\"targeting_id\":" + quote(advert[0]) + ",\"url\":" + quote(advert[1]) + "}")
                    .collect(joining(",")) + "]}");
        } else if (path.equals("blocked_targeting_ids")) {
            reply(exchange, 200, "[" + BLOCKED.getOrDefault(query.getOrDefault("idfa", ""), List.of()).stream()
                    .map(AdServer::quote).collect(joining(",")) + "]");
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private static String quote(final String text) {
        return "\"" + text + "\"";
    }

    private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
