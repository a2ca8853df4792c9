/*
 * Sends a mobile logoff for the current user and session. Instead of the base class broadcast, it
 * posts an Event named "Logout" on the event bus. That Event wraps an Intent with have_response
 * set to true and the reply under broadcast_msg. An empty reply goes to serverNoResponse instead.
 */
package io.dcloud.uniplugin.base.http;

import android.content.Intent;

import io.dcloud.uniplugin.base.EventBusUtils;
import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.Event;

public class HttpLogoff extends HttpMsg {
    private static String TAG = HttpLogoff.class.getName();
    public static final String ACTION_LOGOUT = "Logout";

    private String actionType = "Log";
    private String methodType = "MobileLogoff";

    @Override
    protected void initCustomParams() {
        String loginUserID = SessionManager.getInstance().getString("LoginUserID");
        String sessionID = SessionManager.getInstance().getString("LoginSessionID");
        mParams.put("Command", "Action");
        mParams.put("Action", getActionType());
        mParams.put("Method", getMethodType());
        mParams.put("ActionID", getActionID());
        // The user goes under the "UserID" key here, while the other requests use "User".
        mParams.put("UserID", loginUserID);
        mParams.put("SessionID", sessionID);
    }

    @Override
    public void sendBroadcast(String msg) {
        // An empty reply is replaced by "", which the next check still treats as empty, so it ends
        // up in serverNoResponse.
        if (UtilTools.isEmpty(msg)){
            msg = ""; }
        if (UtilTools.isEmpty(msg)) {
            serverNoResponse();
        } else {
            Intent intent = new Intent();
            intent.setAction(ACTION_LOGOUT);
            intent.putExtra("have_response", true);
            intent.putExtra("broadcast_msg", msg);
            sendBroadcast(intent);
        }
    }

    //HttpLogoff的发送采用Event方式，因其前部分发送是与其他Post请求一样，但后续部分接收到服务的反馈的方式是EventBus的方式
    private void sendBroadcast(Intent intent) {
        // The event is posted only when SessionManager.mContext is set; otherwise the logoff reply
        // is dropped without notice.
        if (SessionManager.mContext != null) {
            EventBusUtils.sendEvent(new Event(ACTION_LOGOUT, intent));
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
