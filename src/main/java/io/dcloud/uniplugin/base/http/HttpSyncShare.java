/*
 * Requests the Sharing/Sync action and posts the server's reply to EventBusUtils subscribers as an
 * Event keyed by the action type. initCustomParams reads the logged-in user and session from
 * SessionManager into mParams. sendBroadcast(String) logs and drops an empty reply. Otherwise
 * defaultSendBroadcast wraps the text in an Intent with have_response true and broadcast_msg set
 * to the reply.
 */
package io.dcloud.uniplugin.base.http;

import android.content.Intent;
import android.util.Log;

import io.dcloud.uniplugin.base.EventBusUtils;
import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.Event;

/**
 * 获取朋友圈数据
 */
public class HttpSyncShare extends HttpMsg {
    private static String TAG = HttpSyncShare.class.getName();
    private String actionType = "Sharing";
    private String methodType = "Sync";

    public HttpSyncShare() {
    }

    protected void initCustomParams() {
        SessionManager manager = SessionManager.getInstance();
        String loginUserId = manager.getString("LoginUserID");
        String loginSessionId = manager.getString("LoginSessionID");
        this.mParams.put("Command", "Action");
        this.mParams.put("Action", this.getActionType());
        this.mParams.put("Method", this.getMethodType());
        this.mParams.put("ActionID", this.getActionID());
        this.mParams.put("User", loginUserId);
        this.mParams.put("SessionID", loginSessionId);
    }

    public void sendBroadcast(String msg) {
        if (UtilTools.isEmpty(msg)) {
            Log.e(TAG, "获取朋友圈数据失败");
        } else {
            this.defaultSendBroadcast(msg);
        }
    }

    protected void defaultSendBroadcast(String msg) {
        // sendBroadcast(String) has already filtered out empty text, so only a direct call with an
        // empty message ends up in serverNoResponse.
        if (UtilTools.isEmpty(msg)) {
            this.serverNoResponse();
        } else {
            Intent intent = new Intent();
            intent.setAction(this.getActionType());
            intent.putExtra("have_response", true);
            intent.putExtra("broadcast_msg", msg);
            this.sendBroadcast(intent);
        }

    }

    private void sendBroadcast(Intent intent) {
        // Posting depends on SessionManager.mContext being set; otherwise the Intent is discarded
        // without notice.
        if (SessionManager.mContext != null) {
            EventBusUtils.sendEvent(new Event(this.getActionType(), intent));
        }

    }

    protected void serverNoResponse() {
        // Error events are opt-in through the base class flag, and they carry both the error
        // broadcast text and getErrorMsg.
        if (this.isSendErrorBroadcast()) {
            Intent intent = new Intent();
            intent.setAction(this.getActionType());
            intent.putExtra("have_response", false);
            intent.putExtra("broadcast_msg", this.getErrorBroadcast());
            intent.putExtra("error_msg", this.getErrorMsg());
            this.sendBroadcast(intent);
        }
    }

    public String getActionType() {
        return this.actionType;
    }

    public String getMethodType() {
        return this.methodType;
    }

    public String getClassName() {
        return TAG;
    }
}
