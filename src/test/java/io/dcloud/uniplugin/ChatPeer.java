/*
 * Plays a second account against the chat server the way another client would. command sends GET
 * requests to /command and parses the JSON answer. login logs in over HTTP, then opens a WebSocket
 * and sends a JSON-RPC login frame carrying the session it just got. Incoming frames are split:
 * frames with a method are server pushes and go to pushed, and the others are replies to that
 * socket login. next drains pushed while the host keeps polling, and close ends the socket; login
 * has to come before either, because it sets the socket and the session.
 */
package io.dcloud.uniplugin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.dcloud.uniplugin.example.PluginHost;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second chat user played over the chat server's HTTP and WebSocket, as another client would.
 */
public class ChatPeer {
    private static final Gson GSON = new Gson();
    private final String base;
    /**
     * Server pushes that next has not consumed yet; the socket's thread fills it.
     */
    public final BlockingQueue<JsonObject> pushed = new LinkedBlockingQueue<>();
    /**
     * Both stay null until login; once sessionId is set, command adds User and SessionID to every
     * request.
     */
    public String userId;
    public String sessionId;
    private WebSocketClient socket;

    public ChatPeer(int httpPort) {
        base = "http://127.0.0.1:" + httpPort;
    }

    /**
     * A plain GET with the body read as UTF-8; a status of 400 or more makes getInputStream throw,
     * which the unregister check counts as not yet.
     */
    public static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public JsonObject command(String action, String method, String... params) throws Exception {
        StringBuilder url = new StringBuilder(base + "/command?Command=Action&ActionID=peer&Action=" + action + "&Method=" + method);
        if (sessionId != null) {
            url.append("&User=").append(userId).append("&SessionID=").append(sessionId);
        }
        // params are name and value pairs, and only the values are URL-encoded. The loop needs i +
        // 1 in range, so an odd trailing name is dropped; for example Name, 1002, Password, 1002
        // adds &Name=1002&Password=1002.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return GSON.fromJson(get(url.toString()), JsonObject.class);
    }

    public ChatPeer login(String account, String password) throws Exception {
        // sessionId is still null here, so this request carries no User or SessionID.
        JsonObject answer = command("Log", "MobileLogin", "Name", account, "Password", password);
        userId = answer.get("UserID").getAsString();
        sessionId = answer.get("SessionID").getAsString();
        JsonObject ws = answer.getAsJsonObject("WsInfo");
        // Local to login: only the answer to the socket login is waited for through it.
        BlockingQueue<JsonObject> replies = new LinkedBlockingQueue<>();
        socket = new WebSocketClient(new URI("ws://127.0.0.1:" + ws.get("Port").getAsString() + ws.get("Path").getAsString())) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                JsonObject frame = GSON.fromJson(message, JsonObject.class);
                (frame.has("method") ? pushed : replies).add(frame);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // Blocks for up to five seconds for the handshake before the login frame is sent.
        socket.connectBlocking(5, TimeUnit.SECONDS);
        // The socket password is read from the WsInfo field named Passowrd, spelled that way.
        socket.send("{\"jsonrpc\":\"1.0\",\"method\":\"login\",\"id\":1,\"params\":{\"userID\":\"" + userId
                + "\",\"sessionID\":\"" + sessionId + "\",\"password\":\"" + ws.get("Passowrd").getAsString() + "\"}}");
        JsonObject reply = replies.poll(5, TimeUnit.SECONDS);
        // No reply within five seconds, or a reply without result, fails the login.
        if (reply == null || !reply.has("result")) {
            throw new IllegalStateException("socket login failed: " + reply);
        }
        return this;
    }

    /**
     * The next pushed event's content with the given subEvent, skipping others; the host's main
     * looper keeps running meanwhile.
     */
    public JsonObject next(String subEvent, PluginHost host) throws InterruptedException {
        // A one-element array, so the lambda can hand back the matching content.
        JsonObject[] found = new JsonObject[1];
        host.waitFor(10, () -> {
            JsonObject frame;
            // Drains queued frames and discards those that do not match until a match is found;
            // frames behind the match stay queued for the next call.
            while (found[0] == null && (frame = pushed.poll()) != null) {
                JsonObject params = frame.getAsJsonObject("params");
                if (subEvent.equals(params.get("subEvent").getAsString())) {
                    found[0] = params.getAsJsonObject("content");
                }
            }
            return found[0] != null;
        });
        // Ten seconds with no match fails the test.
        if (found[0] == null) {
            throw new AssertionError("no " + subEvent + " pushed");
        }
        return found[0];
    }

    public void close() {
        socket.close();
    }
}
