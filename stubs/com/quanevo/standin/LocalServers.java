// Stand-in for the servers the app talks to, which are not reachable from here: the club server
// (/club/), the invite-friends server (/invite/) and the more-games page server (/moregames), in one
// small program on the JDK's HttpServer with its state in memory. The app's settings (string
// resources) point at it on localhost:18089. Alone: see the README.
package com.quanevo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LocalServers {
    public static final int PORT = 18089;

    private final HttpServer server;
    private final JSONObject config = new JSONObject();
    /** Club users by uid. */
    private final Map<String, JSONObject> users = new HashMap<>();
    /** Invite codes by (platform) uid, then game id. */
    private final Map<String, Map<String, String>> inviteCodes = new HashMap<>();
    /** Codes used by (platform) uid, by game id. */
    private final Map<String, Map<String, String>> usedCodes = new HashMap<>();
    /** Invite sessions by id: owner, gameId, confirmed. */
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final Map<String, String[]> aliases = new HashMap<>();
    private String pageUpdatedAt;
    private String pageBody;

    public LocalServers(int port) throws IOException {
        try {
            config.put("registrationBonus", new JSONObject().put("COINS", new JSONObject().put("FREE", 100)));
            config.put("time_between_checks_ms", 5000);
            config.put("the_service_is_down_for_maintance", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        publishMoreGamesPage("<h1>More games</h1>", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static LocalServers start() throws IOException {
        LocalServers servers = new LocalServers(PORT);
        servers.server.start();
        return servers;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LocalServers servers = new LocalServers(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        servers.server.start();
        System.out.println("club, invite and more-games stand-in on " + servers.server.getAddress());
    }

    /** A new more-games page, as the page's editors would publish it. */
    public synchronized void publishMoreGamesPage(String body, String updatedAt) {
        pageBody = body;
        pageUpdatedAt = updatedAt;
    }

    public synchronized void setConfig(String key, Object value) throws JSONException {
        config.put(key, value);
    }

    public synchronized void addGameAlias(String base, String alias) {
        String[] pair = {base, alias};
        aliases.put(base, pair);
        aliases.put(alias, pair);
    }

    public synchronized void createUser(String uid, String email) throws JSONException {
        user(uid).put("email", email);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String answer;
        try {
            if (path.equals("/moregames")) {
                answer = moreGames(new JSONObject(params.get("json")));
            } else if (path.startsWith("/club/") || path.startsWith("/invite/")) {
                answer = func(path.substring(path.indexOf('/', 1) + 1), params);
            } else {
                answer = null;
            }
        } catch (JSONException | RuntimeException e) {
            answer = null;
        }
        byte[] body = (answer != null ? answer : "not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String moreGames(JSONObject request) {
        // "false": the client's copy is current
        if (request.optString("updated_at").compareTo(pageUpdatedAt) >= 0)
            return "false";
        return "<html><head><meta name=\"updated_at\" content=\"" + pageUpdatedAt + "\"></head><body>"
                + pageBody + "</body></html>";
    }

    private String func(String func, Map<String, String> p) throws JSONException {
        String uid = p.get("uid");
        String gameId = p.get("gameId");
        switch (func) {
            case "getDominiClubConfig":
                return config.toString();
            case "getUserInfo":
                return user(uid).toString();
            case "getGameIdAlias": {
                String[] pair = aliases.get(gameId);
                return new JSONObject().put("base", pair != null ? pair[0] : gameId).put("alias", pair != null ? pair[1] : "").toString();
            }
            case "setStartRes": {
                JSONObject user = user(uid);
                JSONArray games = user.getJSONArray("registeredGames");
                if (!games.toString().contains("\"" + gameId + "\"")) {
                    games.put(gameId);
                    addRes(user, p.get("resources"), 1);
                    addRes(user, p.get("bonusForInstall"), 1);
                }
                return user.toString();
            }
            case "addRes":
                return addRes(user(uid), p.get("resources"), 1).toString();
            case "subRes":
                return addRes(user(uid), p.get("resources"), -1).toString();
            case "getInviteCodes":
                return inviteCodes(uid, gameId).toString();
            case "applyInviteCode":
                return applyInviteCode(uid, p.get("inviteCode"), gameId).toString();
            case "confirmApplyInviteCode": {
                JSONArray confirmed = new JSONArray();
                for (String id : p.getOrDefault("inviteSessionId", "").split(",")) {
                    JSONObject session = sessions.get(id);
                    if (session != null && session.getString("owner").equals(uid) && !session.getBoolean("confirmed")) {
                        session.put("confirmed", true);
                        confirmed.put(id);
                    }
                }
                return new JSONObject().put("success", true).put("confirmed", confirmed).toString();
            }
            default:
                return null;
        }
    }

    private JSONObject user(String uid) throws JSONException {
        if (uid == null || uid.isEmpty())
            throw new IllegalArgumentException("no uid");
        JSONObject user = users.get(uid);
        if (user == null) {
            user = new JSONObject().put("created", System.currentTimeMillis()).put("email", "")
                    .put("registeredGames", new JSONArray()).put("resources", new JSONObject());
            users.put(uid, user);
        }
        return user;
    }

    /** Adds (sign 1) or takes away (sign -1) resources in the shape {"COINS":{"FREE":n}}. */
    private static JSONObject addRes(JSONObject user, String resources, int sign) throws JSONException {
        if (resources == null || resources.isEmpty())
            return user;
        JSONObject change = new JSONObject(resources);
        JSONObject owned = user.getJSONObject("resources");
        for (String type : keys(change)) {
            JSONObject byCurrency = change.getJSONObject(type);
            JSONObject ownedByCurrency = owned.optJSONObject(type);
            if (ownedByCurrency == null)
                owned.put(type, ownedByCurrency = new JSONObject());
            for (String currency : keys(byCurrency))
                ownedByCurrency.put(currency, ownedByCurrency.optLong(currency) + sign * byCurrency.getLong(currency));
        }
        return user;
    }

    private JSONObject inviteCodes(String uid, String gameId) throws JSONException {
        Map<String, String> codes = inviteCodes.computeIfAbsent(uid, k -> new HashMap<>());
        if (gameId != null && !codes.containsKey(gameId))
            codes.put(gameId, UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        JSONArray pending = new JSONArray();
        for (Map.Entry<String, JSONObject> session : sessions.entrySet()) {
            JSONObject s = session.getValue();
            if (s.getString("owner").equals(uid) && !s.getBoolean("confirmed"))
                pending.put(new JSONObject().put("id", session.getKey()).put("gameId", s.getString("gameId")));
        }
        return new JSONObject().put("inviteCodes", new JSONObject(codes)).put("inviteSessions", pending)
                .put("usedInviteCodes", new JSONObject(usedCodes.getOrDefault(uid, new HashMap<>())));
    }

    private JSONObject applyInviteCode(String uid, String code, String gameId) throws JSONException {
        Map<String, String> used = usedCodes.computeIfAbsent(uid, k -> new HashMap<>());
        for (Map.Entry<String, Map<String, String>> owner : inviteCodes.entrySet()) {
            if (code.equals(owner.getValue().get(gameId)) && !owner.getKey().equals(uid) && !used.containsKey(gameId)) {
                used.put(gameId, code);
                String id = UUID.randomUUID().toString();
                sessions.put(id, new JSONObject().put("owner", owner.getKey()).put("gameId", gameId).put("confirmed", false));
                return new JSONObject().put("success", true).put("sessionId", id);
            }
        }
        return new JSONObject().put("success", false);
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
