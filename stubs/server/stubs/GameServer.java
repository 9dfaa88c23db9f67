package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's server: a plain stand-in that answers the game's eight requests from
 * one small game in stubs/data/game/game.json (game, places, prizes, tickets, extra-credit
 * actions), keeping users, found places and won prizes in memory. Files under /files/ come from
 * stubs/data/game/files/.
 */
class GameServer implements HttpHandler {

    private final Gson gson = new Gson();
    private final Map<Integer, User> users = new HashMap<>();
    /** Prizes won so far, by prize id, over all users. */
    private final Map<Integer, Integer> won = new HashMap<>();

    private static class User {
        int id;
        int numberCredits;
        int numberActionCreditsWon;
        Set<String> actionsDone = new HashSet<>();
        Set<String> pointsFound = new HashSet<>();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            File file = StubServer.data("game" + path);
            if (file.isFile()) {
                StubServer.reply(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                StubServer.reply(exchange, 404, "text/plain", "");
            }
            return;
        }
        Map<String, String> p = request(StubServer.query(exchange).get("Request"));
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(StubServer.data("game/game.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject game = data.getAsJsonObject("game");
        String body;
        if (p.containsKey("game")) {
            body = "{\"game\":" + game + "}";
        } else if (p.containsKey("points")) {
            JsonArray near = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("points")) {
                JsonObject point = e.getAsJsonObject();
                if (metres(Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude")),
                        point.get("latitude").getAsDouble(), point.get("longitude").getAsDouble())
                        <= Double.parseDouble(p.get("radius"))) {
                    near.add(point);
                }
            }
            body = "{\"points\":" + near + "}";
        } else if (p.containsKey("registeruser")) {
            if (!contains(data.getAsJsonObject("tickets").getAsJsonArray("accepted"), p.get("ticket"))) {
                body = "null";
            } else {
                User user = new User();
                user.id = users.size() + 1;
                user.numberCredits = game.get("numberCredits").getAsInt();
                users.put(user.id, user);
                body = "{\"user\":" + user(user) + ",\"actions\":" + actions(user) + "}";
            }
        } else if (p.containsKey("actionsavailable")) {
            body = "{\"actions\":" + data.getAsJsonArray("actions") + "}";
        } else if (p.containsKey("registeraction")) {
            User user = users.get(Integer.valueOf(p.get("userid")));
            for (String action : p.get("action").replaceAll("[\\[\\]]", "").split(",")) {
                for (JsonElement e : data.getAsJsonArray("actions")) {
                    String code = e.getAsJsonObject().get("refCode").getAsString();
                    if (code.equalsIgnoreCase(action) && user.actionsDone.add(code)) {
                        int credits = e.getAsJsonObject().get("nCredits").getAsInt();
                        user.numberCredits += credits;
                        user.numberActionCreditsWon += credits;
                    }
                }
            }
            body = "{\"user\":" + user(user) + "}";
        } else if (p.containsKey("pointfound")) {
            User user = users.get(Integer.valueOf(p.get("userid")));
            body = pointFound(data, user, p.get("pointid"));
            if (body == null) {
                StubServer.reply(exchange, 403, "text/plain", "No credits left");
                return;
            }
        } else if (p.containsKey("gameresultsresponse")) {
            User user = users.get(Integer.valueOf(p.get("userid")));
            JsonArray prizeResults = new JsonArray();
            for (JsonElement e : game.getAsJsonArray("prizes")) {
                int id = e.getAsJsonObject().get("id").getAsInt();
                prizeResults.add(JsonParser.parseString("{\"id\":" + id + ",\"numberOfPrizes\":" + e.getAsJsonObject().get("quantity")
                        + ",\"numberOfPrizesDiscovered\":" + won.getOrDefault(id, 0) + "}"));
            }
            body = "{\"nCredits\":" + user.numberCredits + ",\"results\":{\"gameVersion\":" + game.get("version")
                    + ",\"numberOfPoints\":" + data.getAsJsonArray("points").size()
                    + ",\"numberOfPointsDiscovered\":" + user.pointsFound.size()
                    + ",\"prizeResults\":" + prizeResults + "}}";
        } else if (p.containsKey("registerprizewinner")) {
            body = "TRUE";
        } else {
            StubServer.reply(exchange, 400, "text/plain", "Unknown request");
            return;
        }
        StubServer.reply(exchange, 200, "application/json; charset=utf-8", body);
    }

    /**
     * A play costs a credit. A place's prize is won by the first plays while any is left; a place
     * already found by this user answers null. Returns null (refused) without credits.
     */
    private String pointFound(JsonObject data, User user, String pointId) {
        if (user.pointsFound.contains(pointId)) {
            return "null";
        }
        if (user.numberCredits <= 0) {
            return null;
        }
        user.numberCredits--;
        user.pointsFound.add(pointId);
        for (JsonElement e : data.getAsJsonArray("points")) {
            JsonObject point = e.getAsJsonObject();
            if (point.get("id").getAsString().equals(pointId) && point.has("prizeId")) {
                for (JsonElement pe : data.getAsJsonObject("game").getAsJsonArray("prizes")) {
                    JsonObject prize = pe.getAsJsonObject();
                    int id = prize.get("id").getAsInt();
                    if (id == point.get("prizeId").getAsInt() && won.getOrDefault(id, 0) < prize.get("quantity").getAsInt()) {
                        won.merge(id, 1, Integer::sum);
                        return "{\"prize\":" + prize + "}";
                    }
                }
            }
        }
        return "{}";
    }

    /** "[k=v;k=v;action=[a,b]]" into its pairs. */
    private static Map<String, String> request(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        String inner = raw == null ? "" : raw.replaceAll("^\\[|\\]$", "");
        for (String pair : inner.split(";")) {
            int eq = pair.indexOf('=');
            result.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return result;
    }

    private String user(User user) {
        Map<String, Integer> u = new LinkedHashMap<>();
        u.put("id", user.id);
        u.put("numberCredits", user.numberCredits);
        u.put("numberActionCreditsWon", user.numberActionCreditsWon);
        return gson.toJson(u);
    }

    /** The actions as the server reports them: true when the user has already done it. */
    private static String actions(User user) {
        return "{\"LIKE\":" + user.actionsDone.contains("LIKE") + ",\"SHARE\":" + user.actionsDone.contains("SHARE")
                + ",\"RFLEX\":" + user.actionsDone.contains("RFLEX") + ",\"MYRNETICKET\":" + user.actionsDone.contains("MYRNETICKET") + "}";
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
