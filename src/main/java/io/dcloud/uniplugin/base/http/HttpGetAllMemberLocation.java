/*
 * Builds a user-list query with Action "User" and Method "getUserList". It asks for page 1, with a
 * limit of 9999 and type "all", under the current session. The action type
 * "get_all_member_location" is not placed in the parameters. sendBroadcast logs an empty reply.
 */
package io.dcloud.uniplugin.base.http;

import android.util.Log;

import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;

public class HttpGetAllMemberLocation extends HttpMsg {
    private String actionType = "get_all_member_location";
    private String methodType = "getUserList";
    private static String TAG = HttpGetAllMemberLocation.class.getName();
    private final static String RESPONSE_KEY_DOC = "doc";

    @Override
    protected void initCustomParams() {
        String sessionID = SessionManager.getInstance().getString("LoginSessionID");
        mParams.put("Command", "Action");
        // "User" is written directly instead of through getActionType, whose value is different.
        mParams.put("Action", "User");
        mParams.put("Method", getMethodType());
        mParams.put("ActionID", getActionID());
        mParams.put("SessionID", sessionID);
        mParams.put("page", "1");
        mParams.put("limit", "9999");
        mParams.put("type", "all");
    }

    @Override
    public void sendBroadcast(String msg) {
        if (UtilTools.isEmpty(msg)){
            Log.e(TAG, "GetAllMemberLocationFailed");
            return;
        }
    }

    @Override
    protected String getActionID() {
        // A fresh random number is drawn on each call. Example: a draw of 0.25 gives the ID
        // "User0.25".
        return "User" + String.valueOf(Math.random());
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
        return null;
    }
}
