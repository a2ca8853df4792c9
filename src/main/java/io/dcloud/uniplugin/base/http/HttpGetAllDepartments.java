/*
 * Requests the department list using the login user and session, and broadcasts the raw reply. It
 * then parses the reply and, if it reports success, imports its doc into ContactService.
 */
package io.dcloud.uniplugin.base.http;

import android.util.Log;

import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.GetDepartmentResponse;
import io.dcloud.uniplugin.chat.services.ContactService;

public class HttpGetAllDepartments extends HttpMsg {
    private static String TAG = HttpGetAllDepartments.class.getName();

    private String actionType = "Group";
    private String methodType = "getGroupList";
    @Override
    protected void initCustomParams() {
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
        Log.e(TAG, getActionType()+"  "+msg);
        if (UtilTools.isEmpty(msg)) {
            Log.e(TAG, getActionType() + "  Have no response");
            return;
        }
        // Here the broadcast goes out before parsing and import. Receivers may therefore run
        // before the departments reach ContactService, and an unparsable reply is still broadcast.
        defaultSendBroadcast(msg);
        GetDepartmentResponse sendResponse = GsonUtil.jsonToBean(msg, GetDepartmentResponse.class);
        // A null parse result is logged with the same "Have no response" text used for an empty
        // reply.
        if (sendResponse==null){
            Log.e(TAG, getActionType() + "  Have no response");
            return;

        }
        // A reply whose succeed flag is false has already been broadcast, but nothing is imported.
        if (sendResponse.isSucceed()){
            ContactService.getInstance().importDepartments(sendResponse.getDoc());

        }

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
