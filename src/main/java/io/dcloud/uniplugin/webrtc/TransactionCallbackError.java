/*
 * Callback for a failed transaction; it receives the error data as JSON.
 */
package io.dcloud.uniplugin.webrtc;

import org.json.JSONObject;

interface TransactionCallbackError {
    /**
     * error callback
     */
    public void error(JSONObject data);
}
