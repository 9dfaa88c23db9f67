package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the bus tracking server. Each bus of stubs/data/tracking/buses.json drives round
 * the line of the route whose original id is its LineId (stubs/data/content/content.json) at its
 * speed, from its start offset, by the wall clock: two polls a few seconds apart differ.
 */
class TrackingServer implements HttpHandler {

    private static final String PATH = "/Tracking/EquipmentPosition/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(PATH)) {
            StubServer.reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        JsonObject data = ContentServer.read("tracking/buses.json").getAsJsonObject();
        JsonObject content = ContentServer.read("content/content.json").getAsJsonObject();
        String customer = path.substring(PATH.length()).replace("/", "");
        JsonArray positions = new JsonArray();
        if (customer.equals(data.get("customerId").getAsString())) {
            long now = System.currentTimeMillis();
            for (JsonElement element : data.getAsJsonArray("buses")) {
                JsonObject bus = element.getAsJsonObject();
                JsonObject route = routeOfLine(content, bus.get("LineId").getAsInt());
                if (route != null) {
                    double metres = bus.get("startMetres").getAsDouble()
                            + bus.get("speedKmh").getAsDouble() / 3.6 * now / 1000.0;
                    positions.add(position(bus, route, metres, now));
                }
            }
        }
        StubServer.reply(exchange, 200, ContentServer.JSON, positions.toString());
    }

    private static JsonObject routeOfLine(JsonObject content, int lineId) {
        for (JsonElement route : content.getAsJsonArray("routes")) {
            if (route.getAsJsonObject().get("originalRouteId").getAsInt() == lineId) {
                return route.getAsJsonObject();
            }
        }
        return null;
    }

    /** Where the bus is after driving the given metres round the route's line. */
    private static JsonObject position(JsonObject bus, JsonObject route, double metres, long now) {
        JsonArray line = route.getAsJsonArray("line");
        double[] along = new double[line.size()];
        for (int i = 1; i < line.size(); i++) {
            along[i] = along[i - 1] + distance(lngLat(line, i - 1), lngLat(line, i));
        }
        double total = along[line.size() - 1];
        double d = total > 0 ? metres % total : 0;
        int segment = 0;
        while (segment < line.size() - 2 && along[segment + 1] < d) {
            segment++;
        }
        double[] a = lngLat(line, segment);
        double[] b = lngLat(line, Math.min(segment + 1, line.size() - 1));
        double length = along[Math.min(segment + 1, line.size() - 1)] - along[segment];
        double f = length > 0 ? (d - along[segment]) / length : 0;

        // The last stop passed: the stop nearest to the line vertex at or before the bus.
        JsonArray stops = route.getAsJsonArray("points");
        JsonElement lastStop = stops.get(stops.size() - 1).getAsJsonObject().get("originalId");
        double best = -1;
        for (JsonElement element : stops) {
            JsonObject stop = element.getAsJsonObject();
            double[] at = {stop.get("long").getAsDouble(), stop.get("lat").getAsDouble()};
            int nearest = 0;
            for (int i = 1; i < line.size(); i++) {
                if (distance(at, lngLat(line, i)) < distance(at, lngLat(line, nearest))) {
                    nearest = i;
                }
            }
            if (along[nearest] <= d && along[nearest] > best) {
                best = along[nearest];
                lastStop = stop.get("originalId");
            }
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject position = new JsonObject();
        position.add("AssetId", bus.get("AssetId"));
        position.add("LineId", bus.get("LineId"));
        position.add("LastStopId", lastStop);
        position.add("EquipmentName", bus.get("EquipmentName"));
        position.addProperty("LastTimestamp", format.format(new Date(now)));
        position.addProperty("Latitude", String.format(Locale.US, "%.6f", a[1] + (b[1] - a[1]) * f));
        position.addProperty("Longitude", String.format(Locale.US, "%.6f", a[0] + (b[0] - a[0]) * f));
        position.add("DeviceModelName", bus.get("DeviceModelName"));
        return position;
    }

    private static double[] lngLat(JsonArray line, int i) {
        JsonArray point = line.get(i).getAsJsonArray();
        return new double[] {point.get(0).getAsDouble(), point.get(1).getAsDouble()};
    }

    /** Metres between two lng/lat points (flat-earth, fine at town scale). */
    private static double distance(double[] a, double[] b) {
        double dy = (b[1] - a[1]) * 111320.0;
        double dx = (b[0] - a[0]) * 111320.0 * Math.cos(Math.toRadians((a[1] + b[1]) / 2));
        return Math.sqrt(dx * dx + dy * dy);
    }
}
