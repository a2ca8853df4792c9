/*
 * Callback for a successful transaction; it receives the reply data as JSON.
 */
package io.dcloud.uniplugin.webrtc;

import org.json.JSONObject;

interface TransactionCallbackSuccess {
    /**
     * success callback
     */
    public void success(JSONObject data);
}
