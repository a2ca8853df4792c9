/*
 * Login-pending state: a result whose id matches the sent request id marks login as successful, a
 * matching error marks it failed, and stateChangeCheck then moves to the running state or
 * disconnects back to the initial state.
 */
package io.dcloud.uniplugin.chat.websocket.websocketState;

import android.util.Log;

import java.util.Objects;

public class WebSocketStateLogging extends WebSocketState {
    private static final String TAG = "WebSocketStateLogging";
    /**
     * Stays false until a matching result arrives, so a check with no reply counts as a failed
     * login.
     */
    private boolean isLogSuccess = false;

    @Override
    public void stateChangeCheck() {
        if(isLogSuccess){
            asyncSocketClient.setmState(new WebSocketStateRunning());
            asyncSocketClient.setLogged(true);
        } else {
            asyncSocketClient.disconnect();
            asyncSocketClient.setmState(new WebSocketStateInit());
            asyncSocketClient.setLogged(false);
        }
    }

    @Override
    protected void processResult() {
        Log.d(TAG, "websocket login success");
        // Objects.equals treats two nulls as equal, so if no id was sent or received the result
        // still counts.
        if(Objects.equals(mRpcId, mReceivedRpcId)) {
            isLogSuccess = true;
        }
        super.processResult();
    }

    @Override
    protected void processError() {
        Log.e(TAG, "websocket login failed");
        if(Objects.equals(mRpcId, mReceivedRpcId)) {
            isLogSuccess = false;
        }
        super.processError();
    }

}
