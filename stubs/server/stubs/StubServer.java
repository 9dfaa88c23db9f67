package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers: one HTTP server on 127.0.0.1:80 (the hosts file points the
 * code's host names here) that hands each request to the stand-in of its Host header. Tests and
 * the start command start it in-process, once per JVM.
 */
public final class StubServer {

    private static HttpServer server;
    private static final Map<String, HttpHandler> HOSTS = new HashMap<>();

    private StubServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        ContentServer content = new ContentServer();
        HOSTS.put("api.example", content);
        HOSTS.put("api-staging.example", content);
        HOSTS.put("staging.service.example", new PinServer());
        HOSTS.put("tracking.service.example", new TrackingServer());
        SurveyServer surveys = new SurveyServer();
        HOSTS.put("rest.surveys.example", surveys);
        HOSTS.put("staging.surveys.example", surveys);
        HOSTS.put("rest.surveyhost.example", surveys);
        GameServer game = new GameServer();
        HOSTS.put("api.vendor.example", game);
        HOSTS.put("staging.vendor.example", game);
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Can't listen on 127.0.0.1:80", e);
        }
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            HttpHandler handler = HOSTS.get(host);
            try {
                if (handler == null) {
                    reply(exchange, 404, "text/plain", "No stand-in for " + host);
                } else {
                    handler.handle(exchange);
                }
            } catch (RuntimeException e) {
                reply(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** A file of the stand-ins' data, under stubs/data/. */
    public static File data(String name) {
        return new File(System.getProperty("user.dir"), "stubs/data/" + name);
    }

    /** The request's query parameters, decoded. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(decode(key), decode(value));
        }
        return result;
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
