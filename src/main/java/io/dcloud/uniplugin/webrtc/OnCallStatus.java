/*
 * Package-private callbacks for call events: incoming call with its JSEP objects, acceptance,
 * status change with metadata, hangup with code and reason, missed call, leaving and decline.
 */
package io.dcloud.uniplugin.webrtc;

import org.json.JSONObject;

interface OnCallStatus {
    void onIncomingCall(JanusHandle janusHandle, JSONObject jsep, JSONObject jsepCallback);
    void onMissedCall();
    void onHangup(int code, String reason);
    void onStatusChanged(String status, JSONObject metaData);
    void onAccepted(JanusHandle janusHandle, JSONObject jsep);
    void onLeaving();
    void onDecline();
}
