/*
 * Adds to the call and registration callbacks two handlers that take a handle id and a remote JSEP
 * object.
 */
package io.dcloud.uniplugin.webrtc;

import java.math.BigInteger;

import org.json.JSONObject;

public interface JanusRTCInterface extends OnCallStatus, OnRegisterStatus {
    void offerSideHandleRemoteJsep(BigInteger handleId, JSONObject jsep);
    void answerSideHandleRemoteJsep(BigInteger handleId, JSONObject jsep);
}
