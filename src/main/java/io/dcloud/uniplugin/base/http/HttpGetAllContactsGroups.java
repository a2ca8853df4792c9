/*
 * Fetches the logged-in user's chat groups and imports the parsed group list into ChatService. It
 * then passes the same list to getAllGroupMessageHistory and broadcasts the raw reply. An empty or
 * unparsable reply stops the method before any import or broadcast.
 */
package io.dcloud.uniplugin.base.http;

import android.util.Log;

import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.GetContactGroupsResponse;
import io.dcloud.uniplugin.chat.services.ChatService;

import java.util.List;

public class HttpGetAllContactsGroups extends HttpMsg {
    private static String TAG = HttpGetAllContactsGroups.class.getName();

    private String actionType = "GroupManager";
    private String methodType = "GetChatGroups";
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
        // The full reply is logged at error level before any check, so even an empty reply appears
        // in the log.
        Log.e(TAG, getActionType() + msg);
        if (UtilTools.isEmpty(msg)) {
            Log.e(TAG, getActionType() + "  Have no response");
            return;
        }
        // A null parse result is treated as an unreadable reply: nothing is imported and no
        // broadcast is sent.
        GetContactGroupsResponse sendResponse = GsonUtil.jsonToBean(msg, GetContactGroupsResponse.class);
        if (sendResponse == null) {
            Log.e(TAG, getActionType() + "  Unreadable response");
            return;
        }
        // The import runs before the broadcast, so the groups are already in ChatService when the
        // broadcast goes out.
        ChatService.getInstance().importAllContactGroups(sendResponse.getChatGroups());
        getAllGroupMessageHistory(sendResponse.getChatGroups());
        defaultSendBroadcast(msg);
    }
    private void getAllGroupMessageHistory(List<GetContactGroupsResponse.ChatGroup> groups){
        if (groups!=null){
            groups.size();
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
        return TAG;
    }
}
