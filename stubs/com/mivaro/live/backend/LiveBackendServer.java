// Stand-in for the live-management backend, which can't be had (see the class comment).
package com.mivaro.live.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the live-management backend (GlobalConfig.getHost() + UrlManage paths), which can't
 * be had. Runs on the JDK's HttpServer with Gson; all state is kept in memory.
 *
 * App paths, under BASE_PATH "/aops-web" like the app's host, all POST with a JSON body, answered
 * with HTTP 200 and {"code":"200","msg":"...","data":...} (code a string):
 * - /liveMgmt/createLiveRoom {userCode, platform "1" dy | "2" ks | "3" both, title, coverStr (Base64,
 *   line breaks allowed)}
 *   -> data {roomId, dyRowid, dyStreamId, dyRoomId, dyPushUrl, dyPullUrl, ksRowid, ksStreamId,
 *   ksPushUrl, ksPullUrl}; push and pull URL are both &lt;rtmp base&gt;/&lt;streamId&gt;.
 * - /liveMgmt/addPushResult {userCode, rowid, pushStatus "1" ok | "0" failed}: recorded on the row.
 * - /liveMgmt/openLiveRoom {userCode, roomId}: 200 once every platform row of the room has pushStatus
 *   "1", else 409 naming the platforms not yet pushed.
 * - /liveMgmt/getRealDatas {userCode, roomId} -> data {liveMsgs: comments not handed out by an
 *   earlier call, dyRank, ksRank: the whole rank lists}.
 * - /liveMgmt/closeLiveRoom {userCode, livePlatformType "0" dy | "1" ks | "2" both, streamIdMap
 *   {dyStreamId, ksStreamId}, liveRoomId (the dyRoomId, when dy is involved)}: closes the room.
 * Rules:
 * - 901 (createLiveRoom): userCode is not a known user. Users become known through addUser, the
 *   system property magiclive.users (comma-separated), or main's --users=a,b.
 * - 902 (createLiveRoom): the user still has a room that is not closed.
 * - 400 missing, empty or invalid field; 403 the room belongs to another userCode; 404 unknown room,
 *   row or stream; 409 the room is closed or not every push succeeded (openLiveRoom).
 * Viewer/admin paths (POST JSON at the server root, same answer shape):
 * - /admin/comment {roomId, platform "1"|"2", userName, message}: a comment from a viewer.
 * - /admin/rank {roomId, platform "1"|"2", nickname, gender (dy, int, default 0), avatar_url (ks)}:
 *   appended to that platform's rank; dy entries are {user:{gender, nickname}}, ks entries are
 *   {audience:{avatar_url, nickname}}.
 * - /admin/room {roomId} -> data {roomId, userCode, platform, title, state "created"|"open"|"closed",
 *   pushStatus {dy, ks}}.
 * Comments and ranks need a room that is not closed and streams on that platform.
 * The RTMP base is the system property magiclive.rtmp or main's --rtmp=URL, default DEFAULT_RTMP.
 * Start: java LiveBackendServer [port, default 8089] [--rtmp=URL] [--users=a,b], then point the app
 * at it with -Dmagiclive.host=http://127.0.0.1:&lt;port&gt;/aops-web (see getHost()).
 */
public class LiveBackendServer implements HttpHandler {
    public static final String BASE_PATH = "/aops-web";
    public static final String DEFAULT_RTMP = "rtmp://127.0.0.1:1935/live";
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final String rtmpBase;
    private final Set<String> users = new HashSet<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private int nextId = 1000;

    private static class Row {
        String rowid, streamId, pushStatus;
    }

    private static class Room {
        String roomId, userCode, platform, title, dyRoomId;
        boolean open, closed;
        final Map<String, Row> rows = new LinkedHashMap<>();   // "1" dy / "2" ks -> row
        final List<Map<String, Object>> msgs = new ArrayList<>();
        int msgsSent;
        final Map<String, List<Map<String, Object>>> ranks = new LinkedHashMap<>();
    }

    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final int http;

        Fail(String code, String msg) {
            this(code, msg, 200);
        }

        Fail(String code, String msg, int http) {
            super(msg);
            this.code = code;
            this.http = http;
        }
    }

    private LiveBackendServer(int port, String rtmpBase) throws IOException {
        this.rtmpBase = rtmpBase;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts on port (0 = a free one) with the RTMP base and users from the system properties. */
    public static LiveBackendServer start(int port) throws IOException {
        String users = System.getProperty("magiclive.users", "");
        return start(port, System.getProperty("magiclive.rtmp", DEFAULT_RTMP), users.split(","));
    }

    public static LiveBackendServer start(int port, String rtmpBase, String... users) throws IOException {
        LiveBackendServer s = new LiveBackendServer(port, rtmpBase);
        for (String u : users) {
            if (!u.trim().isEmpty()) s.addUser(u.trim());
        }
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's host setting (magiclive.host). */
    public String getHost() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH;
    }

    public synchronized void addUser(String userCode) {
        users.add(userCode);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8089;
        // The options join the system properties that start(port) reads.
        for (String a : args) {
            if (a.startsWith("--rtmp=")) System.setProperty("magiclive.rtmp", a.substring(7));
            else if (a.startsWith("--users=")) System.setProperty("magiclive.users", System.getProperty("magiclive.users", "") + "," + a.substring(8));
            else port = Integer.parseInt(a);
        }
        LiveBackendServer s = start(port);
        System.out.println("LiveBackendServer on " + s.getHost() + " (rtmp " + s.rtmpBase + ")");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        int status = 200;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new Fail("405", "POST only", 405);
            JsonObject in;
            try {
                String body = read(ex.getRequestBody());
                in = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fail("400", "body is not a JSON object");
            }
            Object data;
            synchronized (this) {
                data = dispatch(ex.getRequestURI().getPath(), in);
            }
            answer.put("code", "200");
            answer.put("msg", "success");
            answer.put("data", data);
        } catch (Fail f) {
            status = f.http;
            answer.put("code", f.code);
            answer.put("msg", f.getMessage());
        } catch (RuntimeException e) {
            answer.put("code", "400");
            answer.put("msg", "invalid request: " + e);
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(String path, JsonObject in) {
        switch (path) {
            case BASE_PATH + "/liveMgmt/createLiveRoom": return createLiveRoom(in);
            case BASE_PATH + "/liveMgmt/addPushResult": return addPushResult(in);
            case BASE_PATH + "/liveMgmt/openLiveRoom": return openLiveRoom(in);
            case BASE_PATH + "/liveMgmt/getRealDatas": return getRealDatas(in);
            case BASE_PATH + "/liveMgmt/closeLiveRoom": return closeLiveRoom(in);
            case "/admin/comment": return addComment(in);
            case "/admin/rank": return addRank(in);
            case "/admin/room": return describe(room(in, null));
            default: throw new Fail("404", "no such path: " + path, 404);
        }
    }

    private Object createLiveRoom(JsonObject in) {
        String user = str(in, "userCode"), platform = str(in, "platform"), title = str(in, "title");
        try {
            Base64.getDecoder().decode(str(in, "coverStr").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Fail("400", "coverStr is not Base64");
        }
        if (!platform.matches("[123]")) throw new Fail("400", "unknown platform: " + platform);
        if (!users.contains(user)) throw new Fail("901", "unknown user: " + user);
        for (Room r : rooms.values()) {
            if (r.userCode.equals(user) && !r.closed) throw new Fail("902", "room " + r.roomId + " of " + user + " is still open");
        }
        Room room = new Room();
        room.roomId = String.valueOf(++nextId);
        room.userCode = user;
        room.platform = platform;
        room.title = title;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("roomId", room.roomId);
        for (String p : "3".equals(platform) ? new String[]{"1", "2"} : new String[]{platform}) {
            String pre = prefix(p);
            Row row = new Row();
            row.rowid = String.valueOf(++nextId);
            row.streamId = pre + room.roomId;
            room.rows.put(p, row);
            room.ranks.put(p, new ArrayList<>());
            data.put(pre + "Rowid", row.rowid);
            data.put(pre + "StreamId", row.streamId);
            if ("1".equals(p)) data.put("dyRoomId", room.dyRoomId = "dyroom" + room.roomId);
            data.put(pre + "PushUrl", rtmpBase + "/" + row.streamId);
            data.put(pre + "PullUrl", rtmpBase + "/" + row.streamId);
        }
        rooms.put(room.roomId, room);
        return data;
    }

    private Object addPushResult(JsonObject in) {
        String user = str(in, "userCode"), rowid = str(in, "rowid"), status = str(in, "pushStatus");
        if (!status.matches("[01]")) throw new Fail("400", "pushStatus must be 1 or 0");
        for (Room r : rooms.values()) {
            for (Row row : r.rows.values()) {
                if (row.rowid.equals(rowid)) {
                    owned(r, user);
                    row.pushStatus = status;
                    return null;
                }
            }
        }
        throw new Fail("404", "unknown rowid: " + rowid);
    }

    private Object openLiveRoom(JsonObject in) {
        Room r = room(in, str(in, "userCode"));
        StringBuilder missing = new StringBuilder();
        for (Map.Entry<String, Row> e : r.rows.entrySet()) {
            if (!"1".equals(e.getValue().pushStatus)) missing.append(' ').append(prefix(e.getKey()));
        }
        if (missing.length() > 0) throw new Fail("409", "no successful push yet on:" + missing);
        r.open = true;
        return null;
    }

    private Object getRealDatas(JsonObject in) {
        Room r = room(in, str(in, "userCode"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("liveMsgs", new ArrayList<>(r.msgs.subList(r.msgsSent, r.msgs.size())));
        r.msgsSent = r.msgs.size();
        data.put("dyRank", r.ranks.get("1"));
        data.put("ksRank", r.ranks.get("2"));
        return data;
    }

    private Object closeLiveRoom(JsonObject in) {
        String user = str(in, "userCode"), type = str(in, "livePlatformType");
        if (!type.matches("[012]")) throw new Fail("400", "unknown livePlatformType: " + type);
        JsonElement map = in.get("streamIdMap");
        if (map == null || !map.isJsonObject()) throw new Fail("400", "missing field: streamIdMap");
        String platform = String.valueOf(Integer.parseInt(type) + 1);
        Room room = null;
        for (String p : "3".equals(platform) ? new String[]{"1", "2"} : new String[]{platform}) {
            String streamId = str(map.getAsJsonObject(), prefix(p) + "StreamId");
            Room found = null;
            for (Room r : rooms.values()) {
                Row row = r.rows.get(p);
                if (row != null && row.streamId.equals(streamId)) found = r;
            }
            if (found == null || (room != null && room != found)) throw new Fail("404", "unknown stream: " + streamId);
            room = found;
            if ("1".equals(p) && !str(in, "liveRoomId").equals(found.dyRoomId)) throw new Fail("404", "unknown liveRoomId");
        }
        owned(room, user);
        if (!room.platform.equals(platform)) throw new Fail("400", "livePlatformType does not match the room");
        if (room.closed) throw new Fail("409", "room " + room.roomId + " is already closed");
        room.closed = true;
        room.open = false;
        return null;
    }

    private Object addComment(JsonObject in) {
        Room r = viewerRoom(in);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("platform", str(in, "platform"));
        msg.put("userName", str(in, "userName"));
        msg.put("message", str(in, "message"));
        r.msgs.add(msg);
        return null;
    }

    private Object addRank(JsonObject in) {
        Room r = viewerRoom(in);
        String platform = str(in, "platform");
        Map<String, Object> who = new LinkedHashMap<>();
        Map<String, Object> entry = new LinkedHashMap<>();
        if ("1".equals(platform)) {
            who.put("gender", in.has("gender") ? in.get("gender").getAsInt() : 0);
            who.put("nickname", str(in, "nickname"));
            entry.put("user", who);
        } else {
            who.put("avatar_url", str(in, "avatar_url"));
            who.put("nickname", str(in, "nickname"));
            entry.put("audience", who);
        }
        r.ranks.get(platform).add(entry);
        return null;
    }

    private Room viewerRoom(JsonObject in) {
        Room r = room(in, null);
        String platform = str(in, "platform");
        if (!r.rows.containsKey(platform)) throw new Fail("400", "room " + r.roomId + " does not stream on platform " + platform);
        if (r.closed) throw new Fail("409", "room " + r.roomId + " is closed");
        return r;
    }

    private Map<String, Object> describe(Room r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("roomId", r.roomId);
        data.put("userCode", r.userCode);
        data.put("platform", r.platform);
        data.put("title", r.title);
        data.put("state", r.closed ? "closed" : r.open ? "open" : "created");
        Map<String, Object> push = new LinkedHashMap<>();
        for (Map.Entry<String, Row> e : r.rows.entrySet()) push.put(prefix(e.getKey()), e.getValue().pushStatus);
        data.put("pushStatus", push);
        return data;
    }

    /** The room named by roomId; when user is given, it must own the room. */
    private Room room(JsonObject in, String user) {
        String id = str(in, "roomId");
        Room r = rooms.get(id);
        if (r == null) throw new Fail("404", "unknown roomId: " + id);
        if (user != null) owned(r, user);
        return r;
    }

    private static void owned(Room r, String user) {
        if (!r.userCode.equals(user)) throw new Fail("403", "room " + r.roomId + " belongs to another user");
    }

    private static String prefix(String platform) {
        return "1".equals(platform) ? "dy" : "ks";
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        if (e == null || e.isJsonNull() || (e.isJsonPrimitive() && e.getAsString().isEmpty())) {
            throw new Fail("400", "missing field: " + key);
        }
        if (!e.isJsonPrimitive()) throw new Fail("400", "invalid field: " + key);
        return e.getAsString();
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
