package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the content server (translations, routes, prices, schedules, push, media).
 * Every answer is built from stubs/data/content/ (content.json: routes with their texts in each
 * language, prices, seasons; labels.json: the app's labels) and the request: the server makes the
 * translation keys the app looks up (Route_name_11, Point_name_1101, ...) and the per-language
 * tables, the WKT line, the schedule texts, and the media base URL from the Host it was called by.
 */
class ContentServer implements HttpHandler {

    static final String ENDPOINT = "/handlers/JsonProtocolHandler.ashx";
    static final String MEDIA = "/media/";
    static final String JSON = "application/json; charset=utf-8";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Push registrations: token to server id. */
    private final Map<String, Integer> tokens = new HashMap<>();
    private final AtomicInteger nextTokenId = new AtomicInteger(1);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(MEDIA)) {
            File file = StubServer.data("content/media/" + path.substring(MEDIA.length()));
            if (!file.isFile() || file.getName().startsWith(".")) {
                StubServer.reply(exchange, 404, "text/plain", "No such file");
            } else {
                StubServer.reply(exchange, 200, file.getName().endsWith(".png") ? "image/png"
                        : "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
            return;
        }
        if (!path.equalsIgnoreCase(ENDPOINT)) {
            StubServer.reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        Map<String, String> request = request(exchange);
        JsonObject data = read("content/content.json").getAsJsonObject();
        if (!data.get("customerId").getAsString().equals(request.get("customerId"))) {
            StubServer.reply(exchange, 403, "text/plain", "Unknown customer");
            return;
        }
        String base = "http://" + String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                .replaceAll(":80$", "") + MEDIA;
        JsonElement answer;
        if (request.containsKey("translationlabels")) {
            JsonObject container = new JsonObject();
            container.add("translations", read("content/labels.json"));
            answer = container;
        } else if (request.containsKey("routelisting")) {
            answer = listing(data, base);
        } else if (request.containsKey("routedescription")) {
            JsonObject route = route(data, request.get("routeid"));
            answer = route == null ? null : description(route, base);
        } else if (request.containsKey("pricing")) {
            answer = prices(data);
        } else if (request.containsKey("schedules")) {
            answer = schedules(data);
        } else if (request.containsKey("registertoken")) {
            answer = GSON.toJsonTree(register(request.get("token")));
        } else if (request.containsKey("removetoken")) {
            answer = GSON.toJsonTree(remove(request.get("tokenid")));
        } else {
            StubServer.reply(exchange, 400, "text/plain", "Unknown request");
            return;
        }
        StubServer.reply(exchange, 200, JSON, answer == null ? "null" : GSON.toJson(answer));
    }

    /** The Request=[k=v;k=v;...] list of the query. */
    static Map<String, String> request(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = StubServer.query(exchange).get("Request");
        if (raw == null) {
            return params;
        }
        raw = raw.trim();
        if (raw.startsWith("[") && raw.endsWith("]")) {
            raw = raw.substring(1, raw.length() - 1);
        }
        for (String item : raw.split(";")) {
            int eq = item.indexOf('=');
            if (!item.isEmpty()) {
                params.put(eq < 0 ? item : item.substring(0, eq), eq < 0 ? "" : item.substring(eq + 1));
            }
        }
        return params;
    }

    static JsonElement read(String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(StubServer.data(name).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    static JsonObject route(JsonObject data, String id) {
        for (JsonElement route : data.getAsJsonArray("routes")) {
            if (route.getAsJsonObject().get("id").getAsString().equals(id)) {
                return route.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject listing(JsonObject data, String base) {
        JsonObject translations = new JsonObject();
        JsonArray routes = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("routes")) {
            JsonObject r = element.getAsJsonObject();
            String id = r.get("id").getAsString();
            JsonObject route = new JsonObject();
            route.add("id_route", r.get("id"));
            route.add("originalRouteId", r.get("originalRouteId"));
            route.addProperty("code_name", text(translations, "Route_name_" + id, r.get("name")));
            route.addProperty("code_summary", text(translations, "Route_summary_" + id, r.get("summary")));
            route.addProperty("code_description", text(translations, "Route_description_" + id, r.get("description")));
            route.add("routeTypeCode", r.get("type"));
            route.add("num_order", r.get("order"));
            route.add("version", r.get("version"));
            if (r.has("startDate")) {
                route.add("start_date", r.get("startDate"));
                route.add("end_date", r.get("endDate"));
            }
            route.add("valid_days", new JsonArray());
            route.add("seasons", new JsonArray());
            JsonArray rgb = r.getAsJsonArray("color");
            JsonObject color = new JsonObject();
            color.add("red", rgb.get(0));
            color.add("green", rgb.get(1));
            color.add("blue", rgb.get(2));
            route.add("color", color);
            route.add("multimedia", multimedia(r));
            route.add("distance", r.get("distance"));
            route.add("poiFenceRadius", r.get("poiFenceRadius"));
            route.add("exec_time", r.get("execTime"));
            route.addProperty("baseMultimediaUrl", base);
            routes.add(route);
        }
        JsonObject listing = new JsonObject();
        listing.add("routes", routes);
        listing.add("calendar_version", data.get("calendarVersion"));
        listing.add("translations", translations);
        return listing;
    }

    private JsonObject description(JsonObject r, String base) {
        JsonObject translations = new JsonObject();
        JsonArray routePoints = new JsonArray();
        for (JsonElement element : r.getAsJsonArray("points")) {
            JsonObject stop = point(element.getAsJsonObject(), translations, base);
            stop.addProperty("type", "Stop");
            stop.addProperty("radius", 30);
            stop.add("conflicts", new JsonArray());
            stop.addProperty("max_time_to_next", 0);
            routePoints.add(stop);
        }
        JsonArray pois = new JsonArray();
        for (JsonElement element : r.getAsJsonArray("pois")) {
            JsonObject p = element.getAsJsonObject();
            JsonObject poi = point(p, translations, base);
            poi.add("type", p.get("type"));
            poi.add("radius", p.get("radius"));
            for (String key : new String[] {"link", "coords"}) {
                if (p.has(key)) {
                    poi.add(key, p.get(key));
                }
            }
            pois.add(poi);
        }
        StringBuilder line = new StringBuilder();
        for (JsonElement element : r.getAsJsonArray("line")) {
            JsonArray lngLat = element.getAsJsonArray();
            line.append(line.length() == 0 ? "LINESTRING(" : ",")
                    .append(lngLat.get(0).getAsString()).append(' ').append(lngLat.get(1).getAsString());
        }
        JsonObject description = new JsonObject();
        description.add("translations", translations);
        description.add("routePoints", routePoints);
        description.add("pois", pois);
        description.addProperty("baseMultimediaUrl", base);
        description.addProperty("mapPoint", line.length() == 0 ? "" : line.append(')').toString());
        return description;
    }

    /** The fields stops and points of interest share. */
    private static JsonObject point(JsonObject p, JsonObject translations, String base) {
        String id = p.get("id").getAsString();
        JsonObject point = new JsonObject();
        point.add("id", p.get("id"));
        point.add("originalId", p.get("originalId"));
        point.addProperty("code_name", text(translations, "Point_name_" + id, p.get("name")));
        point.addProperty("code_summary", text(translations, "Point_summary_" + id, p.get("summary")));
        point.addProperty("code_description", text(translations, "Point_description_" + id, p.get("description")));
        point.add("lat", p.get("lat"));
        point.add("long", p.get("long"));
        point.add("multimedia", multimedia(p));
        if (p.has("iconLink")) {
            point.addProperty("icon_link", base + p.get("iconLink").getAsString());
        }
        return point;
    }

    private static JsonObject multimedia(JsonObject o) {
        JsonObject multimedia = new JsonObject();
        multimedia.add("gallery", o.has("gallery") ? o.get("gallery") : new JsonArray());
        if (o.has("icon")) {
            JsonArray icon = new JsonArray();
            icon.add(o.get("icon"));
            multimedia.add("icon", icon);
        }
        return multimedia;
    }

    /** Puts each language's text under key in translations; returns the key, or null without texts. */
    static String text(JsonObject translations, String key, JsonElement texts) {
        if (texts == null) {
            return null;
        }
        for (Map.Entry<String, JsonElement> text : texts.getAsJsonObject().entrySet()) {
            if (!translations.has(text.getKey())) {
                translations.add(text.getKey(), new JsonObject());
            }
            translations.getAsJsonObject(text.getKey()).add(key, text.getValue());
        }
        return key;
    }

    private JsonObject prices(JsonObject data) {
        JsonObject translations = new JsonObject();
        JsonObject types = new JsonObject();
        for (JsonElement element : data.getAsJsonArray("prices")) {
            JsonObject p = element.getAsJsonObject();
            String code = p.get("code").getAsString();
            JsonArray tickets = new JsonArray();
            for (JsonElement t : p.getAsJsonArray("tickets")) {
                JsonObject ticket = t.getAsJsonObject();
                String key = "Price_" + code + "_" + ticket.get("code").getAsString();
                JsonObject out = new JsonObject();
                out.addProperty("name", text(translations, key + "_name", ticket.get("name")));
                out.addProperty("description", text(translations, key + "_description", ticket.get("description")));
                out.add("price", ticket.get("price"));
                tickets.add(out);
            }
            JsonObject type = new JsonObject();
            type.add("num_order", p.get("order"));
            type.add("tickets", tickets);
            type.add("routes", p.get("routes"));
            types.add(text(translations, "Price_" + code, p.get("name")), type);
        }
        JsonObject prices = new JsonObject();
        prices.add("types", types);
        prices.add("translations", translations);
        return prices;
    }

    private JsonObject schedules(JsonObject data) {
        JsonObject translations = new JsonObject();
        Map<String, JsonObject> seasons = new HashMap<>();
        for (JsonElement element : data.getAsJsonArray("seasons")) {
            JsonObject season = element.getAsJsonObject();
            String code = season.get("code").getAsString();
            seasons.put(code, season);
            text(translations, "Season_name_" + code, season.get("name"));
            text(translations, "Season_summary_" + code, season.get("summary"));
            text(translations, "Season_description_" + code, season.get("description"));
        }
        JsonArray routeSchedules = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("routes")) {
            JsonObject r = element.getAsJsonObject();
            int routeId = r.get("id").getAsInt();
            text(translations, "Route_name_" + routeId, r.get("name"));
            JsonArray list = new JsonArray();
            for (JsonElement s : r.getAsJsonArray("schedules")) {
                JsonObject schedule = s.getAsJsonObject();
                String code = schedule.get("season").getAsString();
                int every = schedule.get("every").getAsInt();
                JsonObject hours = new JsonObject();
                JsonObject frequency = new JsonObject();
                for (Map.Entry<String, JsonElement> f : data.getAsJsonObject("frequency").entrySet()) {
                    hours.addProperty(f.getKey(), schedule.get("first").getAsString() + " - " + schedule.get("last").getAsString());
                    frequency.addProperty(f.getKey(), String.format(f.getValue().getAsString(), every));
                }
                JsonObject out = new JsonObject();
                out.addProperty("seasonTypeId", routeId * 10 + seasons.get(code).get("id").getAsInt());
                out.addProperty("routeId", routeId);
                out.addProperty("seasonNameCode", "Season_name_" + code);
                out.addProperty("seasonCode", code);
                out.addProperty("scheduleCode", text(translations, "Schedule_" + routeId + "_" + code, hours));
                out.addProperty("frequencyCode", text(translations, "Frequency_" + routeId + "_" + code, frequency));
                out.addProperty("seasonDescriptionCode", "Season_description_" + code);
                out.addProperty("seasonSummaryCode", "Season_summary_" + code);
                list.add(out);
            }
            JsonObject route = new JsonObject();
            route.addProperty("routeSeasonId", routeId);
            route.addProperty("routeId", routeId);
            route.addProperty("routeNameCode", "Route_name_" + routeId);
            route.add("schedules", list);
            routeSchedules.add(route);
        }
        JsonObject schedules = new JsonObject();
        schedules.add("translations", translations);
        schedules.add("routeSchedules", routeSchedules);
        return schedules;
    }

    /** The server id of a push token; the same token keeps its id. */
    private synchronized Integer register(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        Integer id = tokens.get(token);
        if (id == null) {
            id = nextTokenId.getAndIncrement();
            tokens.put(token, id);
        }
        return id;
    }

    private synchronized boolean remove(String tokenId) {
        return tokens.values().remove(tokenId == null ? null : Integer.valueOf(tokenId.trim()));
    }
}
