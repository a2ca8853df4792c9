/*
 * Package-private callbacks for registration, with handle and data, and for unregistration.
 */
package io.dcloud.uniplugin.webrtc;

import org.json.JSONObject;

interface OnRegisterStatus {
    void onRegistered(JanusHandle janusHandle, JSONObject data);
    void onUnRegistered();
}
