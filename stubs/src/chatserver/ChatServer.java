// Small working replacement for the company chat server, which is not available here. Written from
// what the plug-in sends and reads: HTTP /command (login, logoff, departments, chat groups, chat
// messages, meetings), POST /upload and GET of the stored files, and the JSON-RPC 1.0 WebSocket
// that logs a client in, answers heartbeats and pushes events. Users and departments come from a
// data file; sessions, groups, messages and files are kept in memory while it runs.
package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ChatServer {
    private static final Gson GSON = new Gson();
    private final Map<String, Map<String, String>> usersById = new LinkedHashMap<>();
    private final List<Map<String, String>> departments;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> socketPasswords = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> online = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final Map<String, Object> meetings = new LinkedHashMap<>();
    private final String host;
    private final int sipPort;
    private final Path fileDir;
    private HttpServer http;
    private WebSocketServer socket;
    private int groupSeq;

    private static class Group {
        String id;
        String name;
        String creator;
        String createTime;
        Set<String> members = new LinkedHashSet<>();
    }

    public ChatServer(Path dataFile, String host, int sipPort) throws IOException {
        Map<String, List<Map<String, String>>> data = GSON.fromJson(Files.readString(dataFile),
                new TypeToken<Map<String, List<Map<String, String>>>>() {
                }.getType());
        for (Map<String, String> user : data.get("users")) {
            usersById.put(user.get("_id"), user);
        }
        departments = data.get("departments");
        this.host = host;
        this.sipPort = sipPort;
        fileDir = Files.createTempDirectory("chat-files");
    }

    /**
     * Starts HTTP on httpPort and the WebSocket on wsPort (0 picks free ports).
     */
    public void start(int httpPort, int wsPort) throws Exception {
        socket = new WebSocketServer(new InetSocketAddress(host, wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                online.values().remove(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                onSocketMessage(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        socket.setReuseAddr(true);
        socket.start();
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/command", ex -> respond(ex, 200, GSON.toJson(command(query(ex)))));
        http.createContext("/upload", this::upload);
        http.createContext("/files/", this::download);
        http.start();
        while (socket.getPort() == 0) {
            Thread.sleep(10);
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return socket.getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop(1000);
    }

    /**
     * Drops a user's socket, as when the network goes away.
     */
    public void dropSocket(String userId) {
        WebSocket conn = online.remove(userId);
        if (conn != null) {
            conn.close();
        }
    }

    public boolean isOnline(String userId) {
        return online.containsKey(userId);
    }

    public synchronized List<Map<String, Object>> messages() {
        return new ArrayList<>(messages);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void respond(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> answer(Map<String, String> p, boolean succeed, int result, String message) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("Command", "Response");
        a.put("ActionID", p.get("ActionID"));
        a.put("Response", succeed ? "Success" : "Failed");
        a.put("Result", result);
        a.put("Succeed", succeed);
        a.put("Message", message);
        return a;
    }

    private synchronized Map<String, Object> command(Map<String, String> p) {
        String action = p.get("Action") + "/" + p.get("Method");
        if ("Log/MobileLogin".equals(action)) {
            return login(p);
        }
        String userId = sessions.get(String.valueOf(p.get("SessionID")));
        if (userId == null) {
            return answer(p, false, 401, "Session is not valid");
        }
        switch (action) {
            case "Log/MobileLogoff":
                sessions.remove(p.get("SessionID"));
                dropSocket(userId);
                return answer(p, true, 200, "Logged off");
            case "Group/getGroupList": {
                Map<String, Object> a = answer(p, true, 200, "");
                a.put("count", departments.size());
                a.put("doc", departments);
                return a;
            }
            case "GroupManager/GetChatGroups": {
                List<Object> list = new ArrayList<>();
                for (Group g : groups.values()) {
                    if (g.members.contains(userId)) {
                        list.add(groupJson(g, g.members));
                    }
                }
                Map<String, Object> a = answer(p, true, 200, "");
                a.put("chatGroups", list);
                return a;
            }
            case "GroupManager/AddChatGroup":
                return addGroup(p, userId);
            case "GroupManager/AddChatGroupMembers":
            case "GroupManager/DeleteChatGroupMembers":
            case "GroupManager/UpdateChatGroup":
            case "GroupManager/DeleteChatGroup":
                return changeGroup(p, userId, p.get("Method"));
            case "ChatMessage/SentSmsP2p":
            case "ChatMessage/SentSms2Grp":
                return chatMessage(p, userId, "SentSms2Grp".equals(p.get("Method")));
            case "Meetme/StartMeeting": {
                String meetingId = String.valueOf(9000 + meetings.size());
                Map<String, Object> meeting = new LinkedHashMap<>();
                meeting.put("Creator", userId);
                meeting.put("CallType", p.get("CallType"));
                meeting.put("Members", p.get("Members"));
                meetings.put(meetingId, meeting);
                Map<String, Object> a = answer(p, true, 200, "");
                a.put("MeetingNumber", meetingId);
                return a;
            }
            default:
                return answer(p, false, 404, "Unknown action " + action);
        }
    }

    private Map<String, Object> login(Map<String, String> p) {
        Map<String, String> user = null;
        for (Map<String, String> u : usersById.values()) {
            if (u.get("account").equals(p.get("Name"))) {
                user = u;
            }
        }
        if (user == null || !user.get("password").equals(p.get("Password"))) {
            return answer(p, false, 403, "Wrong account or password");
        }
        String sessionId = UUID.randomUUID().toString();
        String socketPassword = UUID.randomUUID().toString().substring(0, 8);
        sessions.put(sessionId, user.get("_id"));
        socketPasswords.put(user.get("_id"), socketPassword);
        Map<String, Object> a = answer(p, true, 200, "Login succeeded");
        a.put("UserID", user.get("_id"));
        a.put("SessionID", sessionId);
        a.put("Peer", user.get("peer"));
        a.put("Timestamp", String.valueOf(System.currentTimeMillis()));
        Map<String, String> ws = new LinkedHashMap<>();
        ws.put("HeartbeatInterval", "30");
        ws.put("Path", "/chat");
        ws.put("Port", String.valueOf(wsPort()));
        ws.put("Passowrd", socketPassword);
        a.put("WsInfo", ws);
        Map<String, String> sip = new LinkedHashMap<>();
        sip.put("FsIP", host);
        sip.put("FsSipPort", String.valueOf(sipPort));
        sip.put("name", user.get("peer"));
        sip.put("displayname", user.get("displayName"));
        sip.put("secret", user.get("password"));
        a.put("RegistInfo", sip);
        List<Object> contacts = new ArrayList<>();
        for (String id : usersById.keySet()) {
            contacts.add(contact(id));
        }
        a.put("Contacts", contacts);
        return a;
    }

    private Map<String, Object> contact(String userId) {
        Map<String, String> user = usersById.get(userId);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("_id", userId);
        c.put("displayName", user.get("displayName"));
        c.put("leftPeer", user.get("peer"));
        c.put("type", "user");
        c.put("pid", user.get("department"));
        c.put("status", online.containsKey(userId) ? 1 : 0);
        return c;
    }

    private Map<String, Object> groupJson(Group g, Set<String> contacts) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("_id", g.id);
        j.put("grpName", g.name);
        j.put("creator", g.creator);
        j.put("createTime", g.createTime);
        List<Object> list = new ArrayList<>();
        for (String id : contacts) {
            if (usersById.containsKey(id)) {
                list.add(contact(id));
            }
        }
        j.put("contacts", list);
        return j;
    }

    private Set<String> members(String csv) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : String.valueOf(csv).split(",")) {
            if (usersById.containsKey(id.trim())) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private Map<String, Object> addGroup(Map<String, String> p, String userId) {
        Group g = new Group();
        g.id = "g" + (++groupSeq);
        g.name = p.get("GroupName");
        g.creator = userId;
        g.createTime = String.valueOf(System.currentTimeMillis());
        g.members.add(userId);
        g.members.addAll(members(p.get("Members")));
        groups.put(g.id, g);
        pushGroup(g.members, "AddChatGroup", groupJson(g, g.members), userId);
        Map<String, Object> a = answer(p, true, 200, "");
        a.put("GroupID", g.id);
        return a;
    }

    private Map<String, Object> changeGroup(Map<String, String> p, String userId, String command) {
        Group g = groups.get(p.get("GroupID"));
        if (g == null || !g.members.contains(userId)) {
            return answer(p, false, 404, "No such group");
        }
        Set<String> changed = members(p.get("Members"));
        Set<String> told = new LinkedHashSet<>(g.members);
        switch (command) {
            case "AddChatGroupMembers":
                changed.removeAll(g.members);
                g.members.addAll(changed);
                pushGroup(changed, "AddChatGroup", groupJson(g, g.members), userId);
                pushGroup(told, command, groupJson(g, changed), userId);
                break;
            case "DeleteChatGroupMembers":
                g.members.removeAll(changed);
                pushGroup(told, command, groupJson(g, changed), userId);
                break;
            case "UpdateChatGroup":
                g.name = p.get("GroupName");
                pushGroup(told, command, groupJson(g, g.members), userId);
                break;
            default:
                groups.remove(g.id);
                pushGroup(told, command, groupJson(g, g.members), userId);
        }
        return answer(p, true, 200, "");
    }

    private void pushGroup(Set<String> to, String command, Map<String, Object> chatGroup, String fromId) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("Command", command);
        content.put("chatGroup", chatGroup);
        content.put("fromContact", contact(fromId));
        for (String id : to) {
            push(id, "chat.group.manage", content);
        }
    }

    private Map<String, Object> chatMessage(Map<String, String> p, String userId, boolean toGroup) {
        Set<String> receivers = new LinkedHashSet<>();
        if (toGroup) {
            Group g = groups.get(p.get("GroupID"));
            if (g == null || !g.members.contains(userId)) {
                return answer(p, false, 404, "No such group");
            }
            receivers.addAll(g.members);
        } else if (usersById.containsKey(p.get("ReceiverID"))) {
            receivers.add(p.get("ReceiverID"));
        } else {
            return answer(p, false, 404, "No such user");
        }
        receivers.remove(userId);
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("Command", "DisplayMessage");
        content.put("ChatMimeType", p.get("ChatMimeType"));
        content.put("Content", p.get("Content"));
        content.put("GroupID", toGroup ? p.get("GroupID") : "");
        content.put("ReceiverID", toGroup ? p.get("GroupID") : p.get("ReceiverID"));
        content.put("CreateTime", System.currentTimeMillis());
        content.put("fromContact", contact(userId));
        messages.add(content);
        for (String id : receivers) {
            push(id, toGroup ? "chat.group.message" : "chat.p2p.message", content);
        }
        return answer(p, true, 200, "");
    }

    private void push(String userId, String subEvent, Map<String, Object> content) {
        WebSocket conn = online.get(userId);
        if (conn == null || !conn.isOpen()) {
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("subEvent", subEvent);
        params.put("content", content);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("jsonrpc", "1.0");
        event.put("method", "event");
        event.put("params", params);
        conn.send(GSON.toJson(event));
    }

    private void onSocketMessage(WebSocket conn, String text) {
        JsonObject request = GSON.fromJson(text, JsonObject.class);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("jsonrpc", "1.0");
        reply.put("id", request.get("id").getAsLong());
        String method = request.get("method").getAsString();
        JsonObject params = request.getAsJsonObject("params");
        if ("login".equals(method)) {
            String userId = params.get("userID").getAsString();
            boolean valid = userId.equals(sessions.get(params.get("sessionID").getAsString()))
                    && params.get("password").getAsString().equals(socketPasswords.get(userId));
            if (valid) {
                online.put(userId, conn);
                reply.put("result", Map.of("userID", userId));
            } else {
                reply.put("error", Map.of("code", 401, "message", "login refused"));
            }
        } else if ("heartbeat".equals(method)) {
            reply.put("result", Map.of("time", System.currentTimeMillis()));
        } else {
            reply.put("error", Map.of("code", 404, "message", "unknown method " + method));
        }
        conn.send(GSON.toJson(reply));
    }

    private void upload(HttpExchange ex) throws IOException {
        if (!sessions.containsKey(String.valueOf(query(ex).get("SessionID")))) {
            respond(ex, 401, "{\"Succeed\":\"false\",\"Message\":\"Session is not valid\"}");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int nameAt = text.indexOf("filename=\"");
        if (nameAt < 0) {
            respond(ex, 400, "{\"Succeed\":\"false\",\"Message\":\"No file\"}");
            return;
        }
        String name = new String(text.substring(nameAt + 10, text.indexOf('"', nameAt + 10)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        int start = text.indexOf("\r\n\r\n", nameAt) + 4;
        int end = indexOf(body, boundary, start);
        String stored = UUID.randomUUID().toString().substring(0, 8) + "_" + name.replaceAll("[^\\w.\\-]", "_");
        Files.write(fileDir.resolve(stored), Arrays.copyOfRange(body, start, end));
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("Command", "Response");
        a.put("Succeed", "true");
        a.put("Message", "Uploaded");
        a.put("HttpPath", "http://" + host + ":" + httpPort() + "/files/" + stored);
        respond(ex, 200, GSON.toJson(a));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return data.length;
    }

    private void download(HttpExchange ex) throws IOException {
        Path file = fileDir.resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            respond(ex, 404, "{}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Arguments: [http port] [websocket port] [data file] [SIP server port], defaults 8089 8090
     * stubs/chat-users.json 5060; it listens on 127.0.0.1.
     */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        Path data = Paths.get(args.length > 2 ? args[2] : "stubs/chat-users.json");
        int sipPort = args.length > 3 ? Integer.parseInt(args[3]) : 5060;
        ChatServer server = new ChatServer(data, "127.0.0.1", sipPort);
        server.start(httpPort, wsPort);
        System.out.println("chat server: http://127.0.0.1:" + server.httpPort() + "/command, ws://127.0.0.1:" + server.wsPort() + "/chat");
    }
}
