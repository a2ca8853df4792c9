/*
 * Sends a "GetState" action for the logged-in user and session, and broadcasts a non-empty reply.
 * No Method parameter is sent: getMethodType returns null, and initCustomParams never reads it.
 */
package io.dcloud.uniplugin.base.http;

import android.util.Log;

import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;

public class HttpGetContactState extends HttpMsg {
    private static String TAG = HttpGetContactState.class.getName();
    private String actionType = "GetState";

    @Override
    protected void initCustomParams() {
        String sessionID = SessionManager.getInstance().getString("LoginSessionID");
        String loginUserID = SessionManager.getInstance().getString("LoginUserID");
        mParams.put("Command", "Action");
        mParams.put("Action", getActionType());
        mParams.put("ActionID", getActionID());
        mParams.put("User", loginUserID);
        mParams.put("SessionID", sessionID);
    }

    @Override
    public void sendBroadcast(String msg) {
        // An empty reply is logged and dropped without any broadcast.
        if (UtilTools.isEmpty(msg)){
            Log.e(TAG, "Get Contact State is null");
            return;
        }
        defaultSendBroadcast(msg);
    }

    @Override
    public String getActionType() {
        return actionType;
    }

    @Override
    public String getClassName() {
        return null;
    }

    @Override
    public String getMethodType() {
        return null;
    }
}
