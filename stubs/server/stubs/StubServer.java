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
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers: one HTTP server on 127.0.0.1:80 (the hosts file points the
 * code's host names here) that hands each request to the stand-in of its Host header. Tests and
 * the start command start it in-process, once per JVM.
 */
public final class StubServer {

    private static final String HOSTS_KEY = "stubs.hosts";
    private static final String SERVER_KEY = "stubs.server";
    private static Map<String, HttpHandler> handlers;

    private StubServer() {
    }

    /**
     * Starts the server once per JVM and puts this class's handlers in place. Robolectric loads
     * this class once per sandbox, so the server and its host table live in the system
     * properties, and the handlers of the sandbox that started last answer.
     */
    @SuppressWarnings("unchecked")
    public static void start() {
        Properties global = System.getProperties();
        synchronized (global) {
            if (handlers == null) {
                handlers = new HashMap<>();
                ContentServer content = new ContentServer();
                handlers.put("api.example", content);
                handlers.put("api-staging.example", content);
                handlers.put("staging.service.example", new PinServer());
                handlers.put("tracking.service.example", new TrackingServer());
                SurveyServer surveys = new SurveyServer();
                handlers.put("rest.surveys.example", surveys);
                handlers.put("staging.surveys.example", surveys);
                handlers.put("rest.surveyhost.example", surveys);
                GameServer game = new GameServer();
                handlers.put("api.vendor.example", game);
                handlers.put("staging.vendor.example", game);
            }
            Map<String, HttpHandler> hosts = (Map<String, HttpHandler>) global.get(HOSTS_KEY);
            if (hosts == null) {
                hosts = new ConcurrentHashMap<>();
                global.put(SERVER_KEY, listen(hosts));
                global.put(HOSTS_KEY, hosts);
            }
            hosts.putAll(handlers);
        }
    }

    /** Stops the server, so that no server is reachable until the next start. */
    public static void stop() {
        Properties global = System.getProperties();
        synchronized (global) {
            HttpServer server = (HttpServer) global.remove(SERVER_KEY);
            global.remove(HOSTS_KEY);
            if (server != null) {
                server.stop(0);
            }
        }
    }

    private static HttpServer listen(Map<String, HttpHandler> hosts) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Can't listen on 127.0.0.1:80", e);
        }
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            HttpHandler handler = hosts.get(host);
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
        return server;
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
