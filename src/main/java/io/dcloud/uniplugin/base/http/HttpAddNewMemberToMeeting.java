/*
 * Builds the parameters for a meeting request under the "Meetme" action and the
 * "AddNewMemToMeeting" method. The request carries the logged-in user's ID and session ID. Any
 * non-empty server reply is passed on through the base class's default broadcast.
 */
package io.dcloud.uniplugin.base.http;

import android.util.Log;

import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;

/*
*
* 会议邀请成员*/

public class HttpAddNewMemberToMeeting extends HttpMsg {
    private static String TAG = HttpAddNewMemberToMeeting.class.getName();

    private String actionType = "Meetme";
    private String methodType = "AddNewMemToMeeting";

    @Override
    protected void initCustomParams() {
        // Both IDs are read from the shared SessionManager store each time the parameters are
        // built.
        String loginUserID = SessionManager.getInstance().getString("LoginUserID");
        String sessionID = SessionManager.getInstance().getString("LoginSessionID");
        mParams.put("Command", "Action");
        mParams.put("Action", getActionType());
        mParams.put("Method", getMethodType());
        mParams.put("ActionID", getActionID());
        mParams.put("User", loginUserID);
        mParams.put("SessionID", sessionID);
    }

    @Override
    public void sendBroadcast(String msg) {
        // An empty reply, as UtilTools.isEmpty judges it, is only logged and no broadcast is sent,
        // so listeners hear nothing in that case.
        if (UtilTools.isEmpty(msg)){
            Log.e(TAG, "HttpAddNewMemberToMeeting have no response");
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
