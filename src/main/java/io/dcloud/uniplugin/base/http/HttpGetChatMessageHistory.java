/*
 * Queries chat message history using only the session ID. It logs the reply and broadcasts it when
 * it is not empty.
 */
package io.dcloud.uniplugin.base.http;

import android.util.Log;

import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;

public class HttpGetChatMessageHistory extends HttpMsg {
    private static String TAG = HttpGetChatMessageHistory.class.getName();

    private String actionType = "ChatMessage";
    private String methodType = "QueryChatMessages";
    @Override
    protected void initCustomParams() {
        // Only the session ID is sent; no User key is added to this request.
        String sessionID = SessionManager.getInstance().getString("LoginSessionID");
        mParams.put("Command", "Action");
        mParams.put("Action", getActionType());
        mParams.put("Method", getMethodType());
        mParams.put("ActionID", getActionID());
        mParams.put("SessionID", sessionID);
    }

    @Override
    public void sendBroadcast(String msg) {
        // The log comes before the empty check, so an empty reply is logged twice, once here and
        // once with the "Have no response" text.
        Log.e(TAG, getActionType()+msg);
        if (UtilTools.isEmpty(msg)) {
            Log.e(TAG, getActionType() + "  Have no response");
            return;
        }
        defaultSendBroadcast(msg);
    }

    @Override
    public String getActionType() {
        return actionType;
    }

    @Override
    public String getMethodType() {
        return methodType;
    }

    @Override
    public String getClassName() {
        return TAG;
    }
}
