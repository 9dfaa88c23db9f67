package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the route PIN check server. A code is valid for a route (its original id) when
 * stubs/data/content/pins.json lists it; the answer is its date range ("" = open-ended), and any
 * other code gets null, which the app reads as refused.
 */
class PinServer implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = ContentServer.request(exchange);
        if (!exchange.getRequestURI().getPath().equalsIgnoreCase(ContentServer.ENDPOINT)
                || !request.containsKey("routeaccess")) {
            StubServer.reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        String answer = "null";
        for (JsonElement element : ContentServer.read("content/pins.json").getAsJsonArray()) {
            JsonObject pin = element.getAsJsonObject();
            if (pin.get("code").getAsString().equals(request.get("accesscode"))
                    && pin.get("routeId").getAsString().equals(request.get("routeId"))) {
                JsonObject range = new JsonObject();
                range.add("StartDate", pin.get("start"));
                range.add("EndDate", pin.get("end"));
                answer = range.toString();
            }
        }
        StubServer.reply(exchange, 200, ContentServer.JSON, answer);
    }
}
