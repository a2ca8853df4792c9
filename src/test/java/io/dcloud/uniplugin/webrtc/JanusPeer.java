/*
 * Acts as the far end of a SIP call by driving one Janus session and one SIP-plugin handle over a
 * WebSocket. The constructor connects and then uses request to create the session and attach the
 * handle, keeping both ids for every later message. The socket's listener thread parses each
 * incoming frame and queues it. request drains that queue for its own transaction's reply, and
 * next drains it for a named plugin event while the PluginHost runs. message and register send
 * without waiting, so callers pair them with next to see the outcome, and close ends the socket.
 */
package io.dcloud.uniplugin.webrtc;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.dcloud.uniplugin.example.PluginHost;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second SIP party played over Janus's WebSocket API with its SIP plugin, answering and
 * offering with a minimal SDP.
 */
public class JanusPeer {
    private static final Gson GSON = new Gson();
    /**
     * The WebSocket thread fills this queue and the test thread empties it, which is why it is a
     * thread-safe blocking queue.
     */
    private final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
    private final WebSocketClient socket;
    private long session;
    private long handle;

    public JanusPeer() throws Exception {
        // The handshake offers the janus-protocol subprotocol, which the Janus WebSocket transport
        // expects.
        socket = new WebSocketClient(new URI("ws://127.0.0.1:6188"),
                new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("janus-protocol")))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                frames.add(GSON.fromJson(message, JsonObject.class));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // Waits up to 5 seconds for the handshake before the create request is sent.
        socket.connectBlocking(5, TimeUnit.SECONDS);
        // The data.id of the create reply is the session id, which goes into attach and every
        // later message.
        session = request("{\"janus\":\"create\"}").getAsJsonObject("data").get("id").getAsLong();
        handle = request("{\"janus\":\"attach\",\"plugin\":\"janus.plugin.sip\",\"session_id\":" + session + "}")
                .getAsJsonObject("data").get("id").getAsLong();
    }

    /**
     * Used for create and attach only, before any event can arrive.
     */
    private JsonObject request(String json) throws InterruptedException {
        String transaction = UUID.randomUUID().toString();
        JsonObject body = GSON.fromJson(json, JsonObject.class);
        body.addProperty("transaction", transaction);
        socket.send(body.toString());
        // A single 5-second deadline covers the whole wait, not each poll. Math.max keeps the poll
        // timeout at 1 ms or more once the deadline has passed, so the next empty poll returns
        // null and ends the loop.
        long end = System.currentTimeMillis() + 5000;
        JsonObject frame;
        while ((frame = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            // Janus can first answer under the same transaction with an ack, which is skipped.
            // Every other frame is also taken off the queue and lost, which is why this is used
            // only before events can arrive.
            if (frame.has("transaction") && transaction.equals(frame.get("transaction").getAsString())
                    && !"ack".equals(frame.get("janus").getAsString())) {
                return frame;
            }
        }
        throw new AssertionError("Janus did not answer " + json);
    }

    public void message(String body, String jsepType, boolean video) {
        JsonObject msg = new JsonObject();
        msg.addProperty("janus", "message");
        msg.addProperty("session_id", session);
        msg.addProperty("handle_id", handle);
        msg.addProperty("transaction", UUID.randomUUID().toString());
        // The body text is parsed so that it is nested as a JSON object and not sent as a string.
        msg.add("body", GSON.fromJson(body, JsonObject.class));
        if (jsepType != null) {
            JsonObject jsep = new JsonObject();
            jsep.addProperty("type", jsepType);
            // An offer advertises DTLS setup actpass and an answer advertises active.
            jsep.addProperty("sdp", sdp(video, "offer".equals(jsepType) ? "actpass" : "active"));
            msg.add("jsep", jsep);
        }
        socket.send(msg.toString());
        // A trickle with completed true tells Janus that no ICE candidates will follow, since the
        // SDP lists none.
        if (jsepType != null) {
            socket.send("{\"janus\":\"trickle\",\"session_id\":" + session + ",\"handle_id\":" + handle
                    + ",\"transaction\":\"" + UUID.randomUUID() + "\",\"candidate\":{\"completed\":true}}");
        }
    }

    public void register(String user) {
        // The SIP secret equals the user name, and registration goes through the local SIP server
        // on port 5060.
        message("{\"request\":\"register\",\"username\":\"sip:" + user + "@127.0.0.1:5060\",\"secret\":\"" + user
                + "\",\"proxy\":\"sip:127.0.0.1:5060\"}", null, false);
    }

    /**
     * The result of the next SIP plugin event with the given name, while the host runs.
     */
    public JsonObject next(String event, PluginHost host) throws InterruptedException {
        // A one-element array lets the lambda pass its result out.
        JsonObject[] found = new JsonObject[1];
        host.waitFor(15, () -> {
            JsonObject frame;
            // Frames without plugindata, and results for other events, are consumed and dropped
            // while searching.
            while (found[0] == null && (frame = frames.poll()) != null) {
                if (frame.has("plugindata")) {
                    JsonObject result = frame.getAsJsonObject("plugindata").getAsJsonObject("data").getAsJsonObject("result");
                    if (result != null && event.equals(result.get("event").getAsString())) {
                        // The frame's jsep is copied into the result so that callers can inspect
                        // the SDP.
                        if (frame.has("jsep")) {
                            result.add("jsep", frame.get("jsep"));
                        }
                        found[0] = result;
                    }
                }
            }
            return found[0] != null;
        });
        // The boolean from waitFor is not used; whether found holds a result decides success.
        if (found[0] == null) {
            throw new AssertionError("Janus sent no " + event);
        }
        return found[0];
    }

    public void close() {
        socket.close();
    }

    private static String sdp(boolean video, String setup) {
        // A single random 32-hex-character id supplies the ICE ufrag (its first 8 characters), the
        // ICE password (all of it) and the fingerprint.
        String id = UUID.randomUUID().toString().replace("-", "");
        StringBuilder fingerprint = new StringBuilder();
        // Builds 32 colon-separated byte pairs, because the index wraps at 16. For example, i=17
        // takes characters 2–3 again, so the 16 pairs repeat twice to give the 32 bytes a sha-256
        // fingerprint has.
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(id, (i % 16) * 2, (i % 16) * 2 + 2);
        }
        String common = "c=IN IP4 0.0.0.0\r\na=ice-ufrag:" + id.substring(0, 8) + "\r\na=ice-pwd:" + id + "\r\na=fingerprint:sha-256 "
                + fingerprint.toString().toUpperCase() + "\r\na=setup:" + setup + "\r\n";
        String sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0" + (video ? " 1" : "") + "\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + common + "a=mid:0\r\na=sendrecv\r\na=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\n";
        if (video) {
            sdp += "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" + common + "a=mid:1\r\na=sendrecv\r\na=rtcp-mux\r\na=rtpmap:96 VP8/90000\r\n";
        }
        return sdp;
    }
}
