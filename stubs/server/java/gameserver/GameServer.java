// Stand-in for the game's server (not part of the app, the real server is not here): answers the
// app's HTTP use cases (ServerUrlMapper.UseCase) and, through ChatServer below, its WebSocket
// frames, computed from what the app sends and the demo data in stubs/server/gamedata.json.
// One file, so that `java -cp <gson, Java-WebSocket, slf4j-api> GameServer.java` starts it.
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import static gameserver.GameServer.i;
import static gameserver.GameServer.s;

public class GameServer {

    public static final int HTTP_PORT = 8180, WS_PORT = 8181;
    private static final String[] SERVER_KEYS = {"public", "branding", "waypoints", "qr"};
    private static final String[] USER_FIELDS = {"username", "firstname", "name", "gender", "street", "number",
            "zipcode", "city", "country", "phone", "mobile"};

    private final int httpPortWanted, wsPortWanted;
    private final File filesDir;
    public final JsonObject data;
    private HttpServer http;
    ChatServer chat;

    /** token -> account id */
    final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    /** What the app sent, for tests to look at. */
    public final List<JsonObject> checkins = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> solves = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> uploads = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> passwordResets = Collections.synchronizedList(new ArrayList<>());
    /** Requests answered with an error: resource plus the reply's errors. */
    public final List<JsonObject> rejected = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, byte[]> uploadedFiles = new ConcurrentHashMap<>();
    public final List<JsonObject> crashReports = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> fileCache = new ConcurrentHashMap<>();

    public GameServer() throws IOException {
        this(HTTP_PORT, WS_PORT);
    }

    /** Port 0 takes any free port; httpPort()/wsPort() tell which after start(). */
    public GameServer(int httpPort, int wsPort) throws IOException {
        this(httpPort, wsPort, new File("stubs/server/gamedata.json"), new File("stubs/server/files"));
    }

    public GameServer(int httpPort, int wsPort, File dataFile, File filesDir) throws IOException {
        this.httpPortWanted = httpPort;
        this.wsPortWanted = wsPort;
        this.filesDir = filesDir;
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("hash", sha1(s(a, "password") + s(a, "email")));
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : HTTP_PORT,
                args.length > 1 ? Integer.parseInt(args[1]) : WS_PORT);
        server.start();
        System.out.println("Game server stand-in: http://127.0.0.1:" + server.httpPort() + "  ws://127.0.0.1:" + server.wsPort());
    }

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPortWanted), 0);
        http.createContext("/", this::handle);
        http.start();
        chat = new ChatServer(this, new InetSocketAddress("127.0.0.1", wsPortWanted));
        chat.startAndWait();
    }

    public void stop() throws InterruptedException {
        if (http != null) http.stop(0);
        if (chat != null) chat.stop(1000);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return chat.getPort();
    }

    // ---- API for tests (the operator console and the database are not here) ----

    /** Logs the account in as the app would and gives its new token. */
    public synchronized String tokenFor(String email) {
        JsonObject a = accountByEmail(email);
        return a == null ? null : newToken(a);
    }

    /** The team of the token's person in the event, or null. */
    public synchronized JsonObject teamOf(String token, int eventId) {
        JsonObject a = account(token);
        return a == null ? null : team(i(a, "id", 0), eventId);
    }

    public synchronized JsonObject team(int teamId) {
        for (JsonElement e : data.getAsJsonArray("teams"))
            if (i(e.getAsJsonObject(), "id", -1) == teamId) return e.getAsJsonObject();
        return null;
    }

    /** Sends an operator call to the team with the MD5 checksum of its text; returns its server time. */
    public long sendOpcall(int teamId, String text) {
        return chat.sendOpcall(teamId, text, md5(text));
    }

    /** Same with a given checksum, e.g. a wrong one to see the app ask again. */
    public long sendOpcall(int teamId, String text, String checksum) {
        return chat.sendOpcall(teamId, text, checksum);
    }

    /** The opcall_received frames the app sent: team, checksum, chattoken, time. */
    public List<JsonObject> opcallReceipts() {
        return chat.receipts;
    }

    /** Stored chat messages (text, chattoken, messagetoken, from, time). */
    public List<JsonObject> chatMessages() {
        return chat.messages;
    }

    /** Every frame the apps sent over the WebSocket, in order (type, event, token, message). */
    public List<JsonObject> frames() {
        return chat.frames;
    }

    /** Cuts the team off: closes its connections and refuses new ones until up again; others' open connections, rooms and messages stay. */
    public void socketDown(int teamId, boolean down) {
        chat.down = down;
        if (down) for (WebSocket c : chat.getConnections()) if (c.getAttachment() != null && ((int[]) c.getAttachment())[0] == teamId) c.close();
    }

    /** Position frames the app sent (teamid, lat, lng, alt, ...). */
    public List<JsonObject> positions() {
        return chat.positions;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 500;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            int f = path.indexOf("/files/");
            if (f >= 0) {
                body = fileBytes(path.substring(f + 7).replaceAll("/+", "/"));
                code = body == null ? 404 : 200;
                type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
                if (body == null) body = new byte[0];
            } else {
                Map<String, String> p = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                readParams(ex, p, files);
                String[] seg = path.replaceAll("/+$", "").split("/");
                String res = seg.length >= 2 ? seg[seg.length - 2] + "/" + seg[seg.length - 1] : path;
                Reply r;
                synchronized (this) {
                    r = route(res, p, files);
                }
                if (r.code >= 300) {
                    JsonObject e = r.json.deepCopy();
                    e.addProperty("resource", res);
                    rejected.add(e);
                }
                code = r.code;
                body = r.json.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = ("{\"errors\":{\"server\":\"" + e.getClass().getSimpleName() + "\"}}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static final class Reply {
        final int code;
        final JsonObject json;

        Reply(int code, JsonObject json) {
            this.code = code;
            this.json = json;
        }
    }

    private static Reply ok(String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.add("data", data);
        return new Reply(200, o);
    }

    private static Reply error(int code, String field, String value) {
        JsonObject o = new JsonObject(), e = new JsonObject();
        e.addProperty(field, value);
        o.add("errors", e);
        return new Reply(code, o);
    }

    private Reply route(String res, Map<String, String> p, Map<String, byte[]> files) {
        switch (res) {
            case "appuser/login": return login(p);
            case "appuser/qrlogin": return qrLogin(p);
            case "appuser/register": return register(p);
            case "appuser/requestpasswordreset": return passwordReset(p);
            case "appevent/getplayerevents": return playerEvents(p);
            case "appevent/getbranding": return branding(p);
            case "appevent/getofflinedata": return offlineData(p);
            default:
        }
        if (res.endsWith("/crashes")) return crash(p);
        JsonObject a = account(p.get("token"));
        // Without a valid token the app's GETUSER reads "no person" and gets the guest settings.
        if (a == null && res.equals("appuser/getplayer")) return ok("ok", personData(new JsonObject(), null, 0));
        if (a == null) return error(401, "token", "invalid_token");
        int ev = eventId(p);
        switch (res) {
            case "appuser/getplayer": return ok("ok", personData(a, p.get("token"), ev));
            case "appuser/updateuser": return updateUser(a, p);
            case "appuser/readnewevent": return readNewEvent(a, p);
            case "appevent/checkinevent": return checkinEvent(a, ev);
            default:
        }
        // no event selected yet (eventId 0): the main event, as for the person and the event check-in
        JsonObject team = team(i(a, "id", 0), ev > 0 ? ev : i(data, "main_event_id", 1));
        if (team == null) return error(403, "eventId", "unauthorized_event");
        switch (res) {
            case "appuser/getplayerinfo": return playerInfo(a, team);
            case "appuser/setteamname": return setTeamName(team, p);
            case "appuser/createparticipants": return participants(team, p);
            case "appuser/getplayerstats": return stats(team, p);
            case "apphighscore/getnewhighscore": return highscore(team);
            case "appwaypoint/getallwaypoints": return waypoints(team, p);
            case "appwaypoint/checkin": return checkin(team, p);
            case "appwaypoint/solve": return solve(team, p);
            case "appfileupload/upload":
            case "appfileupload/uploadvideo": return upload(team, res, p, files);
            default: return error(404, "resource", "unknown_resource");
        }
    }

    /** HockeySDK's crash upload (its api/2/apps/<id>/crashes/, target_hockey_url): raw, description, userID, contact, sdk. */
    private Reply crash(Map<String, String> p) {
        JsonObject r = new JsonObject();
        p.forEach(r::addProperty);
        crashReports.add(r);
        return new Reply(201, r);
    }

    // ---- accounts ----

    private Reply login(Map<String, String> p) {
        JsonObject a = accountByEmail(p.get("email"));
        if (a == null) return error(400, "email", "unknown_email");
        if (!s(a, "hash").equals(p.get("password"))) return error(400, "password", "wrong_password");
        String token = newToken(a);
        return ok("ok", personData(a, token, eventId(p)));
    }

    private Reply qrLogin(Map<String, String> p) {
        JsonObject qr = qr(p.get("qr"));
        JsonObject a = qr == null || !qr.has("account") ? null : account(i(qr, "account", 0));
        if (a == null) return error(400, "qr", "unknown_qr");
        String token = newToken(a);
        return ok("ok", personData(a, token, i(qr, "event", 0)));
    }

    private Reply register(Map<String, String> p) {
        String email = p.get("email"), username = p.get("username"), pw = p.get("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) return error(400, "email", "invalid_email");
        if (accountByEmail(email) != null) return error(400, "email", "already_taken");
        if (username == null || username.trim().isEmpty()) return error(400, "username", "required");
        if (pw == null || pw.isEmpty()) return error(400, "password", "required");
        if (!pw.equals(p.get("confirm_password"))) return error(400, "confirm_password", "passwords_differ");
        int id = 0;
        for (JsonElement e : data.getAsJsonArray("accounts")) id = Math.max(id, i(e.getAsJsonObject(), "id", 0));
        JsonObject a = new JsonObject();
        a.addProperty("id", id + 1);
        a.addProperty("email", email);
        a.addProperty("username", username.trim());
        a.addProperty("hash", pw);
        a.addProperty("is_test_account", "true".equals(p.get("is_test_account")));
        data.getAsJsonArray("accounts").add(a);
        JsonObject old = "true".equals(p.get("takeovertestdata")) ? account(p.get("testtoken")) : null;
        if (old != null) {
            for (JsonElement e : data.getAsJsonArray("teams")) {
                JsonArray m = e.getAsJsonObject().getAsJsonArray("members");
                if (m.remove(old.get("id"))) m.add(id + 1);
            }
        }
        return ok("registered", personData(a, newToken(a), eventId(p)));
    }

    private Reply passwordReset(Map<String, String> p) {
        JsonObject a = accountByEmail(p.get("email"));
        if (a == null) return error(400, "email", "unknown_email");
        JsonObject r = new JsonObject();
        r.addProperty("email", s(a, "email"));
        r.addProperty("time", now());
        passwordResets.add(r);
        return ok("password_reset_sent", r);
    }

    private Reply updateUser(JsonObject a, Map<String, String> p) {
        if (p.containsKey("username") && p.get("username").trim().isEmpty()) return error(400, "username", "required");
        for (String k : USER_FIELDS) if (p.containsKey(k)) a.addProperty(k, p.get(k).trim());
        return ok("updated", personData(a, p.get("token"), eventId(p)));
    }

    private JsonObject personData(JsonObject a, String token, int ev) {
        JsonObject person = new JsonObject(), address = new JsonObject(), settings = new JsonObject(), d = new JsonObject();
        person.addProperty("ID", String.valueOf(i(a, "id", 0)));
        for (String k : new String[]{"username", "name", "firstname", "email", "gender"}) person.addProperty(k, s(a, k));
        for (String k : new String[]{"street", "number", "zipcode", "city", "country", "phone", "tax", "mobile"}) address.addProperty(k, s(a, k));
        JsonArray addresses = new JsonArray();
        addresses.add(address);
        person.add("tg_address", addresses);
        JsonObject main = event(i(data, "main_event_id", 1));
        settings.addProperty("easy_login", !a.has("easy_login") || a.get("easy_login").getAsBoolean());
        settings.addProperty("easy_event_selection", !a.has("easy_event_selection") || a.get("easy_event_selection").getAsBoolean());
        settings.addProperty("main_event_id", i(data, "main_event_id", 1));
        settings.addProperty("main_event_name", main == null ? "" : s(main, "evnamedt"));
        JsonObject team = team(i(a, "id", 0), ev > 0 ? ev : i(data, "main_event_id", 1));
        d.addProperty("token", token);
        if (a.has("id")) d.add("person", person);
        d.add("settings", settings);
        d.addProperty("may_change_name", team != null && team.has("may_change_name") && team.get("may_change_name").getAsBoolean());
        return d;
    }

    // ---- events ----

    private Reply playerEvents(Map<String, String> p) {
        JsonObject a = account(p.get("token")), d = new JsonObject();
        boolean pub = "true".equals(p.get("public"));
        for (JsonElement e : data.getAsJsonArray("events")) {
            JsonObject ev = e.getAsJsonObject();
            int id = Integer.parseInt(s(ev, "id_event"));
            JsonObject team = a == null ? null : team(i(a, "id", 0), id);
            if (pub ? ev.get("public").getAsBoolean() : (team != null || id == i(data, "main_event_id", 1)))
                d.add(String.valueOf(id), eventData(ev, team));
        }
        return ok("ok", d);
    }

    private Reply checkinEvent(JsonObject a, int ev) {
        JsonObject event = event(ev > 0 ? ev : i(data, "main_event_id", 1));
        if (event == null) return error(400, "eventId", "unknown_event");
        int id = Integer.parseInt(s(event, "id_event"));
        JsonObject team = team(i(a, "id", 0), id);
        if (team == null && event.get("public").getAsBoolean()) team = join(a, id);
        if (team == null) return error(403, "eventId", "unauthorized_event");
        return ok("ok", eventData(event, team));
    }

    private Reply readNewEvent(JsonObject a, Map<String, String> p) {
        JsonObject qr = qr(p.get("qr"));
        int id = qr != null ? i(qr, "event", 0) : p.containsKey("microevent_id") ? parseInt(p.get("microevent_id"), 0) : 0;
        JsonObject event = event(id);
        if (event == null) return error(400, "qr", "unknown_qr");
        JsonObject team = team(i(a, "id", 0), id);
        if (team == null) team = join(a, id);
        return ok("ok", eventData(event, team));
    }

    private JsonObject join(JsonObject a, int ev) {
        int id = 0;
        for (JsonElement e : data.getAsJsonArray("teams")) id = Math.max(id, i(e.getAsJsonObject(), "id", 0));
        JsonObject t = new JsonObject();
        t.addProperty("id", id + 1);
        t.addProperty("event", ev);
        t.addProperty("name", s(a, "username"));
        JsonArray members = new JsonArray();
        members.add(i(a, "id", 0));
        t.add("members", members);
        t.addProperty("points", 0);
        t.addProperty("may_change_name", true);
        t.add("participants", new JsonArray());
        t.addProperty("joined", now());
        data.getAsJsonArray("teams").add(t);
        return t;
    }

    private JsonObject eventData(JsonObject ev, JsonObject team) {
        JsonObject d = ev.deepCopy();
        for (String k : SERVER_KEYS) d.remove(k);
        d.addProperty("baseUrl", base() + "/files");
        d.addProperty("current_time", now());
        d.addProperty("may_change_name", team != null && team.get("may_change_name").getAsBoolean());
        return d;
    }

    private Reply branding(Map<String, String> p) {
        JsonObject ev = event(eventId(p));
        JsonArray list = new JsonArray();
        if (ev != null && ev.get("is_branded").getAsBoolean())
            for (JsonElement e : ev.getAsJsonArray("branding")) list.add(fileEntry("caltelin/picture/branding", e.getAsString()));
        JsonObject d = new JsonObject();
        d.add("fileList", list);
        return ok("ok", d);
    }

    private Reply offlineData(Map<String, String> p) {
        JsonObject ev = event(eventId(p));
        JsonArray list = new JsonArray();
        if (ev != null && ev.get("use_offline").getAsBoolean()) list.add(fileEntry("", "offline_" + s(ev, "id_event") + ".zip"));
        JsonObject d = new JsonObject();
        d.add("fileList", list);
        return ok("ok", d);
    }

    private JsonObject fileEntry(String folder, String name) {
        String rel = folder.isEmpty() ? name : folder + "/" + name;
        JsonObject f = new JsonObject();
        f.addProperty("fname", name);
        f.addProperty("ffolder", folder);
        f.addProperty("fsize", fileBytes(rel).length);
        f.addProperty("fwoher", base() + "/files/" + rel);
        return f;
    }

    // ---- team ----

    private Reply playerInfo(JsonObject a, JsonObject team) {
        JsonObject ev = event(i(team, "event", 0)), d = new JsonObject();
        d.addProperty("name", s(team, "name"));
        d.addProperty("checkin_time", team.has("joined") ? s(team, "joined") : now());
        d.addProperty("punkte_gesamt", i(team, "points", 0));
        d.addProperty("platz", rank(team));
        d.addProperty("event_name", s(ev, "evnamedt"));
        d.addProperty("event_desc", s(ev, "evcommentdt"));
        // the app shows "username" as the team's name (and writes a new team name into it)
        d.addProperty("username", s(team, "name"));
        d.add("participants", team.get("participants"));
        d.addProperty("may_change_name", team.get("may_change_name").getAsBoolean());
        return ok("ok", d);
    }

    private Reply setTeamName(JsonObject team, Map<String, String> p) {
        String want = p.getOrDefault("want_change", "1"), name = p.getOrDefault("teamname", "").trim();
        if ("1".equals(want)) {
            if (name.isEmpty()) return error(400, "teamname", "required");
            team.addProperty("name", name);
        }
        if (!"0".equals(want)) team.addProperty("may_change_name", false);
        JsonObject d = new JsonObject();
        d.addProperty("name", s(team, "name"));
        d.addProperty("may_change_name", team.get("may_change_name").getAsBoolean());
        return ok("ok", d);
    }

    private Reply participants(JsonObject team, Map<String, String> p) {
        JsonArray names = new JsonArray();
        int n = parseInt(p.get("nameCount"), 0);
        for (int k = 0; k < n; k++) {
            String name = p.get(k == 0 ? "name" : "name" + k);
            if (name != null && !name.trim().isEmpty()) names.add(name.trim());
        }
        team.add("participants", names);
        JsonObject d = new JsonObject();
        d.add("participants", names);
        return ok("ok", d);
    }

    List<JsonObject> teams(int ev) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("teams"))
            if (i(e.getAsJsonObject(), "event", 0) == ev) l.add(e.getAsJsonObject());
        l.sort((x, y) -> i(y, "points", 0) - i(x, "points", 0));
        return l;
    }

    private int rank(JsonObject team) {
        int r = 1;
        for (JsonObject t : teams(i(team, "event", 0))) if (i(t, "points", 0) > i(team, "points", 0)) r++;
        return r;
    }

    private Reply highscore(JsonObject team) {
        JsonObject d = new JsonObject(), list = new JsonObject();
        int n = 0;
        // the ten best teams; the own team comes in "you" in any case
        for (JsonObject t : teams(i(team, "event", 0))) if (n < 10) list.add(String.valueOf(++n), scoreRow(t));
        d.addProperty("enabled", true);
        d.add("you", scoreRow(team));
        d.add("teams", list);
        return ok("ok", d);
    }

    private JsonObject scoreRow(JsonObject t) {
        JsonObject r = new JsonObject();
        r.addProperty("id", i(t, "id", 0));
        r.addProperty("platz", rank(t));
        r.addProperty("name", s(t, "name"));
        r.addProperty("punkte", String.valueOf(i(t, "points", 0)));
        return r;
    }

    private Reply stats(JsonObject team, Map<String, String> p) {
        int ev = i(team, "event", 0), tasks = 0, max = 0;
        for (JsonElement e : event(ev).getAsJsonArray("waypoints")) {
            if (e.getAsJsonObject().has("raetsel")) tasks++;
            max += i(e.getAsJsonObject(), "points", 0);
        }
        JsonObject d = new JsonObject(), list = new JsonObject();
        d.addProperty("own_team_id", String.valueOf(i(team, "id", 0)));
        d.addProperty("max_tasks", tasks);
        d.addProperty("max_event_points", max);
        d.addProperty("teams_gesamt", teams(ev).size());
        d.addProperty("teams_gesamt_in_stats", teams(ev).size());
        // totals over all teams of the event, which the app divides by the number of teams
        JsonObject sol = new JsonObject();
        int sum = 0;
        for (JsonObject t : teams(ev)) {
            JsonObject r = statRow(t);
            sum += i(t, "points", 0);
            for (String k : new String[]{"correct", "wrong", "open"}) sol.addProperty(k, i(sol, k, 0) + i(r, k, 0));
        }
        d.addProperty("punkte_gesamt", sum);
        d.add("solutions_gesamt", sol);
        list.add(String.valueOf(i(team, "id", 0)), statRow(team));
        for (String id : p.getOrDefault("team_ids", "").split(",")) {
            JsonObject t = team(parseInt(id.trim(), -1));
            if (t != null && i(t, "event", 0) == ev) list.add(String.valueOf(i(t, "id", 0)), statRow(t));
        }
        d.add("team_list", list);
        return ok("ok", d);
    }

    private JsonObject statRow(JsonObject t) {
        int correct = 0, wrong = 0, open = 0;
        JsonObject ev = event(i(t, "event", 0));
        for (Map.Entry<String, JsonElement> e : progress(t).entrySet()) {
            JsonObject wp = waypoint(ev, e.getKey());
            if (wp == null || !wp.has("raetsel")) continue;
            int st = i(e.getValue().getAsJsonObject(), "status", 1);
            if (st == 3) correct++;
            if (st == 4) wrong++;
            if (st != 3 && st != 4 && e.getValue().getAsJsonObject().has("checkin")) open++;
        }
        JsonObject r = new JsonObject();
        r.addProperty("name", s(t, "name"));
        r.addProperty("team_id", String.valueOf(i(t, "id", 0)));
        r.addProperty("rank", rank(t));
        r.addProperty("total_points", String.valueOf(i(t, "points", 0)));
        r.addProperty("correct", correct);
        r.addProperty("wrong", wrong);
        // "open": checked in, not solved yet (the app counts the rest of max_tasks as not started)
        r.addProperty("open", open);
        r.addProperty("dist", chat == null ? 0.0 : chat.distance(i(t, "id", 0)) / 1000);
        return r;
    }

    // ---- waypoints ----

    private Reply waypoints(JsonObject team, Map<String, String> p) {
        List<JsonObject> wps = new ArrayList<>();
        for (JsonElement e : event(i(team, "event", 0)).getAsJsonArray("waypoints")) wps.add(e.getAsJsonObject());
        int page = parseInt(p.get("page"), 0), size = 10;
        if (page > 0) wps = wps.subList(Math.min(wps.size(), (page - 1) * size), Math.min(wps.size(), page * size));
        JsonObject d = new JsonObject();
        d.addProperty("baseUrl", base() + "/files/caltelin/picture/raetsel/");
        d.addProperty("serverUrl", base());
        d.addProperty("havingQR", false);
        for (JsonObject wp : wps) {
            JsonObject w = wp.deepCopy(), st = state(team, wp);
            w.addProperty("tstatus", i(st, "status", 1));
            w.addProperty("trials", i(st, "tries", -1));
            w.addProperty("checkin_time", st.has("checkin") ? s(st, "checkin") : "0");
            w.addProperty("lat", dm(wp.get("map_lat").getAsDouble(), "N", "S"));
            w.addProperty("lon", dm(wp.get("map_lon").getAsDouble(), "E", "W"));
            w.addProperty("raetsel_id", wp.has("raetsel") ? i(wp.getAsJsonObject("raetsel"), "raetsel_id", 0) : 0);
            d.add(String.valueOf(i(wp, "id", 0)), w);
        }
        return ok("ok", d);
    }

    private Reply checkin(JsonObject team, Map<String, String> p) {
        JsonObject ev = event(i(team, "event", 0)), wp = waypoint(ev, p.get("waypointID"));
        if (wp == null) return error(400, "waypointID", "unknown_waypoint");
        if (!ev.get("active").getAsBoolean()) return error(400, "event", "event_is_inactive");
        JsonObject st = state(team, wp);
        if (!st.has("checkin")) st.addProperty("checkin", p.getOrDefault("date", now()));
        JsonObject r = record(team, p);
        r.addProperty("time", s(st, "checkin"));
        checkins.add(r);
        JsonObject d = new JsonObject();
        d.addProperty("checkedIn", true);
        d.addProperty("status_id", i(ev, "status_id", 3));
        return ok("checked_in", d);
    }

    private Reply solve(JsonObject team, Map<String, String> p) {
        JsonObject ev = event(i(team, "event", 0)), wp = waypoint(ev, p.get("waypointID"));
        if (wp == null) return error(400, "waypointID", "unknown_waypoint");
        if (!ev.get("active").getAsBoolean()) return error(400, "event", "event_is_inactive");
        JsonObject st = state(team, wp), q = wp.getAsJsonObject("raetsel");
        int status = i(st, "status", 1), tries = i(st, "tries", 1);
        if (status == 3 || status == 4 || (q != null && tries == 0)) return error(400, "waypointID", "cant_play_again");
        List<String> answers = new ArrayList<>();
        for (int k = 1; k <= parseInt(p.get("lsgwortCount"), 0); k++) {
            String v = p.get(k == 1 ? "lsgwort" : "lsgwort_" + k);
            if (v != null) answers.add(v);
        }
        boolean correct = true;
        if (q == null) {
            tries = 0;
        } else {
            tries = Math.max(0, tries - 1);
            List<String> right = new ArrayList<>(), given = new ArrayList<>();
            for (JsonElement e : q.getAsJsonArray("lsg_correct")) right.add(norm(e.getAsString()));
            for (String g : answers) given.add(norm(g));
            switch (i(q, "ralsgtyp", 0)) {
                case 1: // multiple choice: one try, the chosen set must be the correct set
                    tries = 0;
                    correct = right.size() == given.size() && right.containsAll(given);
                    break;
                case 0: case 3: case 8: // text, QR, AR: the joined answer must be one of the solutions
                    correct = right.contains(String.join("", given));
                    break;
                case 9: correct = false; break;
                default: // photo, video, open, open multiple choice, voting: not assessable
            }
        }
        if (!st.has("checkin")) st.addProperty("checkin", now());
        if (late(st, i(wp, "answer_time_limit", 0), p.get("date"))) {
            correct = false;
            tries = 0;
        }
        status = correct ? 3 : tries == 0 ? 4 : 1;
        st.addProperty("status", status);
        st.addProperty("tries", tries);
        if (correct) team.addProperty("points", i(team, "points", 0) + i(wp, "points", 0));
        JsonObject r = record(team, p);
        r.addProperty("correct", correct);
        r.addProperty("status", status);
        solves.add(r);
        JsonObject d = new JsonObject();
        d.addProperty("status", status);
        d.addProperty("correct", correct);
        d.addProperty("answers_str", String.join("\n\r", answers));
        d.addProperty("wp_id", i(wp, "id", 0));
        d.addProperty("message", "");
        d.addProperty("tries", tries);
        return ok("solved", d);
    }

    /** True when the answer, queued at the date the app sent, came the limit's seconds or more (to the second) after the check-in. */
    private static boolean late(JsonObject st, int limit, String date) {
        if (limit <= 0 || date == null) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return f.parse(date).getTime() - f.parse(s(st, "checkin")).getTime() >= limit * 1000L;
        } catch (ParseException e) {
            return false;
        }
    }

    private Reply upload(JsonObject team, String res, Map<String, String> p, Map<String, byte[]> files) {
        byte[] f = files.get("file");
        if (f == null) return error(400, "file", "missing_file");
        String name = p.getOrDefault("filename", "upload_" + uploads.size());
        uploadedFiles.put(name, f);
        JsonObject r = record(team, p);
        r.addProperty("usecase", res);
        r.addProperty("size", f.length);
        uploads.add(r);
        JsonObject d = new JsonObject();
        d.addProperty("filename", name);
        d.addProperty("size", f.length);
        return ok("uploaded", d);
    }

    private JsonObject record(JsonObject team, Map<String, String> p) {
        JsonObject r = new JsonObject();
        r.addProperty("team", i(team, "id", 0));
        for (Map.Entry<String, String> e : p.entrySet()) if (!e.getKey().equals("token")) r.addProperty(e.getKey(), e.getValue());
        return r;
    }

    private JsonObject progress(JsonObject team) {
        if (!team.has("progress")) team.add("progress", new JsonObject());
        return team.getAsJsonObject("progress");
    }

    /** The team's progress at the waypoint: status, tries (left), checkin. */
    private JsonObject state(JsonObject team, JsonObject wp) {
        String id = String.valueOf(i(wp, "id", 0));
        JsonObject pr = progress(team);
        if (!pr.has(id)) {
            JsonObject st = new JsonObject();
            st.addProperty("status", 1);
            st.addProperty("tries", i(wp, "trials", 1));
            pr.add(id, st);
        }
        return pr.getAsJsonObject(id);
    }

    // ---- files ----

    byte[] fileBytes(String rel) {
        if (rel.contains("..")) return null;
        byte[] b = fileCache.get(rel);
        if (b != null) return b;
        try {
            File f = new File(filesDir, rel);
            if (f.isFile()) b = Files.readAllBytes(f.toPath());
            else if (rel.matches("offline_\\d+\\.zip")) b = zip(event(Integer.parseInt(rel.replaceAll("\\D", ""))));
            else if (rel.endsWith(".png") || rel.endsWith(".jpg")) b = png(rel);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (b != null) fileCache.put(rel, b);
        return b;
    }

    /** A small plain picture whose colour follows the name, standing in for the event's artwork. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xffffff;
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The event's pictures as the app stores them: caltelin/picture/{event,raetsel,indoormap}/. */
    private byte[] zip(JsonObject ev) throws IOException {
        if (ev == null) return null;
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("caltelin/picture/event/" + s(ev, "evnotfallbild").replaceFirst("^/", ""), "event/" + s(ev, "evnotfallbild"));
        for (JsonElement e : ev.getAsJsonArray("waypoints")) {
            JsonObject wp = e.getAsJsonObject();
            List<JsonElement> pics = new ArrayList<>();
            if (wp.has("bilder")) wp.getAsJsonArray("bilder").forEach(pics::add);
            JsonObject b = wp.has("raetsel") ? wp.getAsJsonObject("raetsel").getAsJsonObject("rabilder") : null;
            if (b != null) for (String k : new String[]{"task", "descr"}) if (b.has(k)) b.getAsJsonArray(k).forEach(pics::add);
            for (JsonElement pic : pics) {
                String name = pic.getAsString().replaceFirst("^/", "");
                entries.put("caltelin/picture/raetsel/" + name, "raetsel/" + name);
            }
        }
        if (ev.has("indoormaps"))
            for (JsonElement m : ev.getAsJsonArray("indoormaps"))
                for (JsonElement f : m.getAsJsonObject().getAsJsonArray("indoorFloors")) {
                    String file = s(f.getAsJsonObject(), "file");
                    entries.put("caltelin/picture/indoormap/" + file, "indoormap/" + file);
                }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(0);
                z.putNextEntry(entry);
                z.write(fileBytes("caltelin/picture/" + e.getValue().replace("//", "/")));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---- lookups and helpers ----

    JsonObject account(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : account(id);
    }

    private JsonObject account(int id) {
        for (JsonElement e : data.getAsJsonArray("accounts"))
            if (i(e.getAsJsonObject(), "id", -1) == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject accountByEmail(String email) {
        for (JsonElement e : data.getAsJsonArray("accounts"))
            if (email != null && email.trim().equalsIgnoreCase(s(e.getAsJsonObject(), "email"))) return e.getAsJsonObject();
        return null;
    }

    private String newToken(JsonObject a) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, i(a, "id", 0));
        return t;
    }

    /** The team of the account in the event, or null. */
    JsonObject team(int accountId, int ev) {
        for (JsonElement e : data.getAsJsonArray("teams")) {
            JsonObject t = e.getAsJsonObject();
            for (JsonElement m : t.getAsJsonArray("members"))
                if (i(t, "event", 0) == ev && m.getAsInt() == accountId) return t;
        }
        return null;
    }

    public JsonObject event(int id) {
        for (JsonElement e : data.getAsJsonArray("events"))
            if (String.valueOf(id).equals(s(e.getAsJsonObject(), "id_event"))) return e.getAsJsonObject();
        return null;
    }

    private JsonObject waypoint(JsonObject ev, String id) {
        for (JsonElement e : ev.getAsJsonArray("waypoints"))
            if (String.valueOf(i(e.getAsJsonObject(), "id", 0)).equals(id)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject qr(String code) {
        JsonObject qr = data.getAsJsonObject("qr");
        return code == null || !qr.has(code) ? null : qr.getAsJsonObject(code);
    }

    private int eventId(Map<String, String> p) {
        return parseInt(p.get("eventId"), 0);
    }

    private String base() {
        return "http://127.0.0.1:" + httpPort();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Degrees and minutes as the app shows them, e.g. 52.5163 -> "N52 30.978". */
    private static String dm(double v, String pos, String neg) {
        double a = Math.abs(v);
        return String.format(Locale.ROOT, "%s%d %.3f", v < 0 ? neg : pos, (int) a, (a - (int) a) * 60);
    }

    private static String norm(String s) {
        return s.trim().toLowerCase(Locale.ROOT);
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int i(JsonObject o, String k, int d) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? d : e.getAsInt();
    }

    static int parseInt(String s, int d) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return d;
        }
    }

    static String sha1(String s) {
        return hex("SHA-1", s);
    }

    static String md5(String s) {
        return hex("MD5", s);
    }

    private static String hex(String alg, String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- request parsing (form fields, multipart parts, query) ----

    private static void readParams(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(q, StandardCharsets.UTF_8.name(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || body.length == 0) return;
        if (ct.startsWith("multipart/")) {
            multipart(body, param(ct, "boundary"), p, files);
        } else {
            String cs = param(ct, "charset");
            form(new String(body, StandardCharsets.ISO_8859_1), cs == null ? "UTF-8" : cs, p);
        }
    }

    private static void form(String s, String charset, Map<String, String> p) throws IOException {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            p.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    /** A header parameter such as boundary or charset, without quotes. */
    private static String param(String header, String name) {
        for (String part : header.split(";")) {
            String t = part.trim();
            if (t.toLowerCase(Locale.ROOT).startsWith(name + "=")) return t.substring(name.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), end = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            int h = indexOf(body, end, start);
            if (next < 0 || h < 0 || h > next) break;
            String headers = new String(body, start, h - start, StandardCharsets.ISO_8859_1);
            byte[] content = java.util.Arrays.copyOfRange(body, h + 4, next - 2);
            String name = null, filename = null, charset = "UTF-8";
            for (String line : headers.split("\r\n")) {
                String low = line.toLowerCase(Locale.ROOT);
                if (low.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    filename = param(line, "filename");
                } else if (low.startsWith("content-type:") && param(line, "charset") != null) {
                    charset = param(line, "charset");
                }
            }
            if (name != null) {
                if (filename != null) files.put(name, content);
                else p.put(name, new String(content, charset));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int k = from; k <= a.length - b.length; k++) {
            for (int j = 0; j < b.length; j++) if (a[k + j] != b[j]) continue outer;
            return k;
        }
        return -1;
    }
}

/**
 * The game server's WebSocket: speaks the frames ChatSlave sends and reads
 * ({"type","event","token","message"}) and keeps rooms, messages, operator calls and positions.
 */
class ChatServer extends WebSocketServer {

    private final GameServer game;
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<JsonObject> rooms = new ArrayList<>();
    final List<JsonObject> messages = Collections.synchronizedList(new ArrayList<>());
    final List<JsonObject> receipts = Collections.synchronizedList(new ArrayList<>());
    final List<JsonObject> positions = Collections.synchronizedList(new ArrayList<>());
    final List<JsonObject> frames = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> opcalls = new ArrayList<>();
    private long lastTime;
    volatile boolean down;

    ChatServer(GameServer game, InetSocketAddress address) {
        super(address);
        this.game = game;
        setReuseAddr(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        if (down) throw new InvalidDataException(CloseFrame.TRY_AGAIN_LATER, "server down");
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        int[] c = conn.getAttachment();
        if (c != null) synchronized (game) {
            conn.setAttachment(null);
            if (!online(c[0])) broadcastOnline(c[0], c[1], null);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject in = JsonParser.parseString(text).getAsJsonObject();
        frames.add(in);
        JsonObject m = in.has("message") && in.get("message").isJsonObject() ? in.getAsJsonObject("message") : new JsonObject();
        String type = s(in, "type");
        int ev = i(in, "event", 0);
        synchronized (game) {
            JsonObject team = game.teamOf(s(in, "token"), ev);
            if (team == null) {
                JsonObject err = new JsonObject();
                err.addProperty("type", "error");
                err.addProperty("key", "invalid_token");
                conn.send(err.toString());
                return;
            }
            int id = i(team, "id", 0);
            boolean first = conn.getAttachment() == null;
            conn.setAttachment(new int[]{id, ev});
            switch (type) {
                case "online":
                    boolean on = !m.has("online") || m.get("online").getAsBoolean();
                    if (!on) conn.setAttachment(new int[]{id, ev, 0});
                    if (on && first) {
                        conn.send(frame("my_team", teamInfo(team)).toString());
                        JsonArray all = new JsonArray();
                        for (JsonObject t : game.teams(ev)) all.add(teamInfo(t));
                        conn.send(frame("team", all).toString());
                        for (JsonObject r : rooms) if (member(r, id)) conn.send(frame("chat_create", r).toString());
                    }
                    broadcastOnline(id, ev, conn);
                    break;
                case "my_team":
                    conn.send(frame("my_team", teamInfo(team)).toString());
                    break;
                case "chat_create":
                    createRoom(conn, id, ev, m);
                    break;
                case "chat_team_add":
                case "chat_team_remove":
                    JsonObject room = room(s(m, "chattoken"));
                    if (room == null || !member(room, id)) break;
                    JsonArray old = room.getAsJsonArray("chatmember").deepCopy();
                    for (JsonElement t : m.getAsJsonArray("chatmember")) {
                        if (type.equals("chat_team_add") && !member(room, t.getAsInt())) room.getAsJsonArray("chatmember").add(t.getAsInt());
                        if (type.equals("chat_team_remove")) room.getAsJsonArray("chatmember").remove(t);
                    }
                    for (JsonElement t : old) if (!room.getAsJsonArray("chatmember").contains(t)) sendTo(t.getAsInt(), frame("chat_update", room));
                    sendToMembers(room, frame("chat_update", room));
                    break;
                case "chat":
                    chat(conn, id, m);
                    break;
                case "chat_all":
                case "messages_all":
                    long since = Long.parseLong(s(m, "time"));
                    JsonArray list = new JsonArray();
                    for (JsonObject msg : messages) {
                        JsonObject r = room(s(msg, "chattoken"));
                        if (r != null && member(r, id) && i(r, "event", 0) == ev && msg.get("time").getAsLong() >= since
                                && (type.equals("chat_all") || s(msg, "chattoken").equals(s(m, "chattoken")))) list.add(msg);
                    }
                    if (list.size() > 0) conn.send(frame("chat", list).toString());
                    if (m.has("include_opcalls") && m.get("include_opcalls").getAsBoolean()) sendOpcalls(conn, id, since);
                    break;
                case "opcall_all":
                    sendOpcalls(conn, id, Long.parseLong(s(m, "time")));
                    break;
                case "opcall_received":
                    JsonObject r = m.deepCopy();
                    r.addProperty("team", id);
                    r.addProperty("time", System.currentTimeMillis());
                    receipts.add(r);
                    break;
                case "position":
                    JsonObject pos = new JsonObject();
                    pos.addProperty("teamid", id);
                    for (String k : new String[]{"lat", "lng", "alt"}) pos.addProperty(k, m.has(k) ? m.get(k).getAsDouble() : 0);
                    pos.addProperty("visible", true);
                    JsonObject rec = m.deepCopy();
                    rec.addProperty("teamid", id);
                    rec.addProperty("event", ev);
                    positions.add(rec);
                    JsonArray one = new JsonArray();
                    one.add(pos);
                    for (WebSocket c : getConnections()) {
                        int[] a = c.getAttachment();
                        if (a != null && a[1] == ev && a[0] != id) c.send(frame("position", one).toString());
                    }
                    break;
                default:
            }
        }
    }

    private void createRoom(WebSocket conn, int id, int ev, JsonObject m) {
        JsonArray ids = m.getAsJsonArray("team_ids");
        if (ids.size() == 1 && ids.get(0).getAsInt() == 0) {
            // the operator room of the team: members are the operator (0) and the team
            JsonObject room = null;
            for (JsonObject r : rooms) if (r.getAsJsonArray("chatmember").size() == 2 && member(r, 0) && member(r, id)) room = r;
            if (room == null) room = newRoom(s(m, "chatname"), ev, 0, id);
            sendTo(id, frame("chat_create", room));
            return;
        }
        JsonObject room = newRoom(s(m, "chatname"), ev, id);
        for (JsonElement t : ids) if (!member(room, t.getAsInt())) room.getAsJsonArray("chatmember").add(t.getAsInt());
        sendToMembers(room, frame("chat_create", room));
    }

    private JsonObject newRoom(String name, int ev, int... members) {
        JsonObject r = new JsonObject();
        r.addProperty("chatname", name);
        r.addProperty("chattoken", UUID.randomUUID().toString());
        r.addProperty("chatonline", true);
        r.addProperty("event", ev);
        JsonArray a = new JsonArray();
        for (int t : members) a.add(t);
        r.add("chatmember", a);
        rooms.add(r);
        return r;
    }

    private void chat(WebSocket conn, int id, JsonObject m) {
        JsonObject room = room(s(m, "chattoken"));
        if (room == null || !member(room, id)) {
            JsonObject err = new JsonObject();
            err.addProperty("type", "error");
            err.addProperty("key", "unknown_chat");
            conn.send(err.toString());
            return;
        }
        JsonObject stored = null;
        for (JsonObject msg : messages) if (s(msg, "messagetoken").equals(s(m, "messagetoken"))) stored = msg;
        JsonArray one = new JsonArray();
        if (stored != null) {
            // a re-sent message: the sender gets the stored copy again
            one.add(stored);
            conn.send(frame("chat", one).toString());
            return;
        }
        stored = new JsonObject();
        stored.addProperty("text", s(m, "text"));
        stored.addProperty("chattoken", s(m, "chattoken"));
        stored.addProperty("messagetoken", s(m, "messagetoken"));
        stored.addProperty("from", id);
        stored.addProperty("time", nextTime());
        messages.add(stored);
        one.add(stored);
        sendToMembers(room, frame("chat", one));
    }

    long sendOpcall(int teamId, String text, String checksum) {
        synchronized (game) {
            JsonObject o = new JsonObject();
            o.addProperty("text", text);
            o.addProperty("checksum", checksum);
            o.addProperty("time", nextTime());
            o.addProperty("team", teamId);
            opcalls.add(o);
            JsonArray one = new JsonArray();
            one.add(o);
            sendTo(teamId, frame("opcall", one));
            return o.get("time").getAsLong();
        }
    }

    private void sendOpcalls(WebSocket conn, int id, long since) {
        JsonArray list = new JsonArray();
        for (JsonObject o : opcalls) if (i(o, "team", 0) == id && o.get("time").getAsLong() >= since) list.add(o);
        if (list.size() > 0) conn.send(frame("opcall", list).toString());
    }

    /** Metres the team walked according to its position frames. */
    double distance(int teamId) {
        double d = 0, lat = 0, lng = 0;
        boolean first = true;
        synchronized (positions) {
            for (JsonObject p : positions) {
                if (i(p, "teamid", 0) != teamId || !p.has("lat")) continue;
                double la = p.get("lat").getAsDouble(), ln = p.get("lng").getAsDouble();
                if (!first) {
                    double x = Math.toRadians(ln - lng) * Math.cos(Math.toRadians((la + lat) / 2)), y = Math.toRadians(la - lat);
                    d += Math.sqrt(x * x + y * y) * 6371000;
                }
                first = false;
                lat = la;
                lng = ln;
            }
        }
        return d;
    }

    private void broadcastOnline(int id, int ev, WebSocket except) {
        JsonObject t = game.team(id);
        if (t == null) return;
        for (WebSocket c : getConnections()) {
            int[] a = c.getAttachment();
            if (c != except && c.isOpen() && a != null && a[1] == ev && a[0] != id) c.send(frame("online", teamInfo(t)).toString());
        }
    }

    private boolean online(int teamId) {
        for (WebSocket c : getConnections()) {
            int[] a = c.getAttachment();
            if (a != null && a[0] == teamId && a.length == 2) return true;
        }
        return false;
    }

    private JsonObject teamInfo(JsonObject t) {
        JsonObject o = new JsonObject();
        o.addProperty("teamid", i(t, "id", 0));
        o.addProperty("teamname", s(t, "name"));
        o.addProperty("icon", "");
        o.addProperty("visible", true);
        o.addProperty("online", online(i(t, "id", 0)));
        return o;
    }

    private JsonObject room(String token) {
        for (JsonObject r : rooms) if (s(r, "chattoken").equals(token)) return r;
        return null;
    }

    private static boolean member(JsonObject room, int teamId) {
        for (JsonElement e : room.getAsJsonArray("chatmember")) if (e.getAsInt() == teamId) return true;
        return false;
    }

    private void sendToMembers(JsonObject room, JsonObject frame) {
        for (JsonElement e : room.getAsJsonArray("chatmember")) sendTo(e.getAsInt(), frame);
    }

    private void sendTo(int teamId, JsonObject frame) {
        for (WebSocket c : getConnections()) {
            int[] a = c.getAttachment();
            if (a != null && a[0] == teamId && c.isOpen()) c.send(frame.toString());
        }
    }

    private static JsonObject frame(String type, JsonElement message) {
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        f.add("message", message);
        return f;
    }

    private long nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }
}
