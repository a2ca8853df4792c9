/*
 * Robolectric tests of three helpers that SIP calling rests on: SipUtil.makeValidSipUri turns
 * typed text into a URI using the stored SIP host and port, SdpUtil reads a peer number from a
 * remote address and detects video in an SDP, and SettingUtil keeps a stored value when given an
 * empty one.
 */
package io.dcloud.uniplugin.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.dcloud.uniplugin.base.SdpUtil;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that SIP calls rest on: the callee's URI, the caller's number, the stored settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    @Test
    public void makesSipUrisFromWhatTheCallerTyped() {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager.getInstance().init(context);
        SettingUtil.getInstance(context).setSipHost("127.0.0.1");
        SettingUtil.getInstance(context).setSipPort("5060");
        assertEquals("sip:1234@127.0.0.1:5060", SipUtil.makeValidSipUri("(12) 3-4", context));
        // A '#' is percent-encoded as %23, so 12#3 becomes 12%233.
        assertEquals("sip:12%233@127.0.0.1:5060", SipUtil.makeValidSipUri("12#3", context));
        // Input that already starts with sip: keeps its own host h and gets no port, but its '#'
        // is still encoded.
        assertEquals("sip:12%233@h", SipUtil.makeValidSipUri("sip:12#3@h", context));
        assertEquals("sip:1002@example.test", SipUtil.makeValidSipUri("1002@example.test", context));
        // tel: URIs pass through unchanged, and empty input gives a fixed fallback URI instead of
        // one built from the settings.
        assertEquals("tel:+123", SipUtil.makeValidSipUri("tel:+123", context));
        assertEquals("sip:invalid@open-ims.test", SipUtil.makeValidSipUri("", context));
    }

    @Test
    public void readsThePeerNumberAndVideoFromSip() {
        // Only the user part of the sip URI inside the angle brackets is kept. Text with no sip
        // URI comes back as it is, and null gives an empty string.
        assertEquals("1002", SdpUtil.getPeerNumberFromRemoteAddress("\"Li\" <sip:1002@127.0.0.1:5060>"));
        assertEquals("anonymous", SdpUtil.getPeerNumberFromRemoteAddress("anonymous"));
        assertEquals("", SdpUtil.getPeerNumberFromRemoteAddress(null));
        // The upper-case M=VIDEO line still counts, so the m-line match ignores case.
        assertTrue(SdpUtil.isVideoEnable("v=0\r\nm=audio 9 RTP/AVP 0\r\nM=VIDEO 9 RTP/AVP 96\r\n"));
        assertFalse(SdpUtil.isVideoEnable("v=0\r\nm=audio 9 RTP/AVP 0\r\n"));
        // port 0: the peer declined video
        assertFalse(SdpUtil.isVideoEnable("v=0\r\nm=audio 9 RTP/AVP 0\r\nm=video 0 RTP/AVP 96\r\n"));
    }

    @Test
    public void settingsIgnoreEmptyValues() {
        Context context = RuntimeEnvironment.getApplication();
        SettingUtil settings = new SettingUtil(context);
        settings.setHttpHost("127.0.0.1");
        // Neither the empty string nor null replaces the earlier host.
        settings.setHttpHost("");
        settings.setHttpHost(null);
        assertEquals("127.0.0.1", settings.getHttpHost());
    }
}
