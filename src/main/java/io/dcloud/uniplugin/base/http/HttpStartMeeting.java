/*
 * Describes a Meetme/StartMeeting server action. initCustomParams fills mParams with the command,
 * action, method and action id, plus the logged-in user and session read from SessionManager.
 * sendBroadcast passes any non-empty reply on to the inherited defaultSendBroadcast.
 */
package io.dcloud.uniplugin.base.http;

import android.util.Log;

import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;

/**
 * 开启会议
 */

public class HttpStartMeeting extends HttpMsg {
    private static String TAG = HttpStartMeeting.class.getName();

    private String actionType = "Meetme";
    private String methodType = "StartMeeting";

    public HttpStartMeeting() {

    }

    @Override
    protected void initCustomParams() {
        SessionManager manager = SessionManager.getInstance();

        String mLoginUserId = manager.getString("LoginUserID");

        String mLoginSessionId = manager.getString("LoginSessionID");
        mParams.put("Command", "Action");
        mParams.put("Action", getActionType());
        mParams.put("Method", getMethodType());
        mParams.put("ActionID", getActionID());
        mParams.put("User", mLoginUserId);
        mParams.put("SessionID", mLoginSessionId);
    }

    @Override
    public void sendBroadcast(String msg) {

        // An empty reply is only logged; no failure event is posted from here, so listeners hear
        // nothing.
        if (UtilTools.isEmpty(msg)) {
            Log.e(TAG, "HttpStartMeeting have no response");
        } else {
            defaultSendBroadcast(msg);
        }
    }

    @Override
    public String getActionType() {
        return this.actionType;
    }

    @Override
    public String getMethodType() {
        return this.methodType;
    }

    @Override
    public String getClassName() {
        return TAG;
    }
}
