/*
 * Runs the plug-in's SIP call jobs end to end under Robolectric. Each test calls plug-in methods
 * through a PluginHost, whose emitted lines are collected and matched as text, and drives the call
 * screen by clicking its views. Shell scripts start the servers once for the class and stop them
 * afterwards. Every call test first registers account 1001 and then brings up a JanusPeer
 * registered as 1002. Waiting goes through host.waitFor with conditions on the logs, view state or
 * the peer's queue. After each test the collected lines are printed and the peer's socket is
 * closed.
 */
package io.dcloud.uniplugin.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import io.dcloud.uniplugin.TestData;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.example.PluginHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uni.dcloud.io.uniplugin_module.R;

/**
 * The SIP call jobs through CallManagerModule against the real Janus gateway and Kamailio
 * (stubs/start-servers.sh); the other party is played over Janus's WebSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallJobsTest {
    /**
     * The host may add lines from other threads, so the list is synchronized. logged also locks it
     * while streaming, as iterating a synchronized list requires.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private PluginHost host;
    private JanusPeer peer;

    private static void servers(String script) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/" + script).inheritIO();
        builder.environment().put("NO_CHAT", "1");
        builder.environment().put("RUN_DIR", "target/sip-servers");
        // A non-zero exit from either script fails the class at once.
        assertEquals(0, builder.start().waitFor());
    }

    @BeforeClass
    public static void startServers() throws Exception {
        servers("start-servers.sh");
    }

    @AfterClass
    public static void stopServers() throws Exception {
        servers("stop-servers.sh");
    }

    @Before
    public void setUp() throws Exception {
        // Login data is reset and session data cleared before a new host is built, so no test
        // inherits another's state.
        TestData.loggedIn("");
        SessionManager.getInstance().clearData();
        host = new PluginHost(lines::add);
    }

    @After
    public void tearDown() {
        lines.forEach(System.out::println);
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * A fresh map is built on each call, so a test can remove or change keys without affecting
     * other tests.
     */
    private Map<String, String> config() {
        Map<String, String> config = new HashMap<>();
        config.put("HttpHost", "127.0.0.1");
        config.put("HttpPort", "8089");
        config.put("SipHost", "127.0.0.1");
        config.put("SipPort", "5060");
        config.put("Account", "1001");
        config.put("Password", "1001");
        config.put("IceUrl", "stun:127.0.0.1:3478");
        return config;
    }

    private boolean logged(String text) {
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }

    private void register() throws Exception {
        host.call("initConfigAndRegister", Collections.singletonList(config()));
        // Registration answers through a callback, so the success line is awaited for up to 10
        // seconds. The peer then registers as 1002 and waits for Janus's registered event so it
        // can place and receive calls.
        assertTrue(host.waitFor(10, () -> logged("{\"callback\":\"initConfigAndRegister\",\"data\":{\"result\":\"true\"")));
        peer = new JanusPeer();
        peer.register("1002");
        peer.next("registered", host);
    }

    private CallActivity callScreen() {
        // Only a screen that is not finishing counts, so a screen left over from an ended call is
        // skipped.
        for (Activity activity : host.activities) {
            if (activity instanceof CallActivity && !activity.isFinishing()) {
                return (CallActivity) activity;
            }
        }
        throw new AssertionError("no call screen");
    }

    /**
     * The open TCP connections to the gateway's WebSocket port, as ss lists them.
     */
    private static long janusConnections() {
        try {
            // -H drops the header and -t/-n list TCP numerically. The filter keeps established
            // connections to port 6188, one per output line, from every process on the machine,
            // including JanusPeer's.
            Process ss = new ProcessBuilder("ss", "-Htn", "state", "established", "( dport = :6188 )").start();
            return new String(ss.getInputStream().readAllBytes()).lines().count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Drawable.ConstantState icon(View view) {
        // The background's ConstantState identifies the drawn icon, so a changed icon gives a
        // different state.
        return view.getBackground().getConstantState();
    }

    @Test
    public void registerAnswersTrueOrSaysWhatIsMissing() throws Exception {
        Map<String, String> noHost = config();
        noHost.remove("SipHost");
        host.call("initConfigAndRegister", Collections.singletonList(noHost));
        // The missing-host check answers synchronously, so the line can be checked without
        // waiting.
        assertTrue(logged("{\"callback\":\"initConfigAndRegister\",\"data\":{\"result\":\"false\",\"message\":\"Sip Host is null\"}}"));

        // from no connection (a registered one is reused whatever the host), an unreachable
        // gateway answers false with the reason
        host.call("unregister", Collections.emptyList());
        Map<String, String> unreachable = config();
        unreachable.put("HttpHost", "127.0.0.2");
        host.call("initConfigAndRegister", Collections.singletonList(unreachable));
        assertTrue(host.waitFor(10, () -> logged("{\"callback\":\"initConfigAndRegister\",\"data\":{\"result\":\"false\",\"message\":\"java.net.ConnectException")));

        // After both failures, a normal registration must still succeed.
        register();
    }

    @Test
    public void anOutgoingCallIsAnsweredControlledAndHungUp() throws Exception {
        register();
        host.call("makeCall", Arrays.asList("1002"));
        CallActivity screen = callScreen();
        Chronometer timer = screen.findViewById(R.id.current_call_timer);
        // The base is read when the screen opens, so a later base shows the timer was restarted on
        // answer.
        long opened = timer.getBase();
        JsonObject incoming = peer.next("incomingcall", host);
        assertTrue(incoming.getAsJsonObject("jsep").get("sdp").getAsString().contains("m=audio"));
        peer.message("{\"request\":\"accept\"}", "answer", false);
        // The call counts as answered once the answer button is gone, the mute button is visible
        // and audio is enabled.
        assertTrue(host.waitFor(10, () -> screen.findViewById(R.id.jie_tong).getVisibility() == View.GONE
                && screen.findViewById(R.id.mai_ke_feng).getVisibility() == View.VISIBLE
                && SipCallManager.getInstance(screen).audioEnable()));
        // the timer counts from the answer
        assertTrue(timer.getBase() > opened);

        host.call("sendDTMF", Arrays.asList("12#"));
        // sendDTMF returns its result at once, so no waitFor is used.
        assertTrue(logged("{\"return\":\"sendDTMF\",\"data\":true}"));

        ImageView mute = screen.findViewById(R.id.mai_ke_feng);
        Drawable.ConstantState on = icon(mute);
        mute.performClick();
        host.run();
        assertFalse(SipCallManager.getInstance(screen).audioEnable());
        assertNotEquals(on, icon(mute));
        ImageView speaker = screen.findViewById(R.id.mian_ti);
        Drawable.ConstantState earpiece = icon(speaker);
        speaker.performClick();
        assertTrue(SipCallManager.getInstance(screen).isSpeakerphoneOn(screen));
        assertNotEquals(earpiece, icon(speaker));

        screen.findViewById(R.id.gua_duan).performClick();
        peer.next("hangup", host);
        // Hanging up from the screen must reach the peer as a hangup event before the screen is
        // expected to finish.
        assertTrue(host.waitFor(3, screen::isFinishing));
        // the keyguard that the screen lifted is back once the screen is gone
        KeyguardManager.KeyguardLock keyguard = ReflectionHelpers.getField(screen, "mKeyguardLock");
        assertTrue(host.waitFor(3, () -> shadowOf(keyguard).isEnabled()));
    }

    @Test
    public void aVideoCallTurnsTheCameraOffAndOn() throws Exception {
        register();
        host.call("makeCallWithVideo", Arrays.asList("1002"));
        CallActivity screen = callScreen();
        JsonObject incoming = peer.next("incomingcall", host);
        assertTrue(incoming.getAsJsonObject("jsep").get("sdp").getAsString().contains("m=video"));
        // The peer answers with video, which is what makes the camera button appear.
        peer.message("{\"request\":\"accept\"}", "answer", true);
        ImageView camera = screen.findViewById(R.id.change_off);
        assertTrue(host.waitFor(10, () -> camera.getVisibility() == View.VISIBLE));
        assertTrue(SipCallManager.getInstance(screen).videoEnable());
        Drawable.ConstantState on = icon(camera);
        // Two clicks turn video off and then on again, with host.run between each click and the
        // check.
        camera.performClick();
        host.run();
        assertFalse(SipCallManager.getInstance(screen).videoEnable());
        assertNotEquals(on, icon(camera));
        camera.performClick();
        host.run();
        assertTrue(SipCallManager.getInstance(screen).videoEnable());
        // Switching cameras is only clicked, not verified. The peer then hangs up, and the screen
        // must close on its own.
        screen.findViewById(R.id.change_cam).performClick();
        peer.message("{\"request\":\"hangup\"}", null, false);
        assertTrue(host.waitFor(5, screen::isFinishing));
    }

    @Test
    public void anIncomingCallIsAcceptedOrDeclined() throws Exception {
        register();
        // The peer offers a call to 1001, which the plug-in logs with CallType IncomingCall.
        peer.message("{\"request\":\"call\",\"uri\":\"sip:1001@127.0.0.1:5060\"}", "offer", false);
        assertTrue(host.waitFor(10, () -> logged("\"CallType\":\"IncomingCall\"")));
        CallActivity screen = callScreen();
        screen.findViewById(R.id.jie_tong).performClick();
        // The accepted event must carry the plug-in's SDP answer.
        assertTrue(peer.next("accepted", host).has("jsep"));
        peer.message("{\"request\":\"hangup\"}", null, false);
        peer.next("hangup", host);
        assertTrue(host.waitFor(5, screen::isFinishing));

        // Clearing the lines stops the second IncomingCall check from matching the first call's
        // log.
        lines.clear();
        peer.message("{\"request\":\"call\",\"uri\":\"sip:1001@127.0.0.1:5060\"}", "offer", false);
        assertTrue(host.waitFor(10, () -> logged("\"CallType\":\"IncomingCall\"")));
        CallActivity second = callScreen();
        second.findViewById(R.id.gua_duan).performClick();
        JsonObject declined = peer.next("hangup", host);
        // Declining an incoming call with the hang-up button reaches the caller as SIP 603.
        assertEquals(603, declined.get("code").getAsInt());
        assertTrue(host.waitFor(5, second::isFinishing));
    }

    @Test
    public void unregisterEndsTheRegistrationAndAutoConnectRestoresIt() throws Exception {
        register();
        // The count is taken before unregistering, so the plug-in's closed socket shows as exactly
        // one fewer connection.
        long connections = janusConnections();
        host.call("unregister", Collections.emptyList());
        assertTrue(logged("{\"callback\":\"unregister\",\"data\":{\"result\":\"true\"}}"));
        // the plug-in's socket to the gateway is closed
        assertTrue(host.waitFor(5, () -> janusConnections() == connections - 1));
        peer.message("{\"request\":\"call\",\"uri\":\"sip:1001@127.0.0.1:5060\"}", "offer", false);
        // With 1001 unregistered, the peer's call ends with 404.
        assertEquals(404, peer.next("hangup", host).get("code").getAsInt());

        lines.clear();
        host.call("initConfigAndRegister", Collections.singletonList(config()));
        assertTrue(host.waitFor(10, () -> logged("\"result\":\"true\"")));
        // The peer is closed before the servers restart. waitFor with a condition that is never
        // true just lets the host run for a second.
        peer.close();
        servers("stop-servers.sh");
        servers("start-servers.sh");
        host.waitFor(1, () -> false);
        // checkIfNeedAutoConnect must register 1001 again from the stored settings with the
        // servers back up.
        host.call("checkIfNeedAutoConnect", Collections.emptyList());
        peer = new JanusPeer();
        peer.register("1002");
        peer.next("registered", host);
        // No log line is awaited for re-registration; after a 2-second pause, an incoming call
        // that reaches the screen proves it worked.
        host.waitFor(2, () -> false);
        peer.message("{\"request\":\"call\",\"uri\":\"sip:1001@127.0.0.1:5060\"}", "offer", false);
        assertTrue(host.waitFor(10, () -> logged("\"CallType\":\"IncomingCall\"")));
        CallActivity declined = callScreen();
        declined.findViewById(R.id.gua_duan).performClick();
        assertEquals(603, peer.next("hangup", host).get("code").getAsInt());
        assertTrue(host.waitFor(5, declined::isFinishing));
    }
}
