/*
 * Builds the parameters for a Sharing/Comment server action and turns the server's reply into an
 * Event posted through EventBusUtils. initCustomParams fills mParams from the logged-in user and
 * session held by SessionManager. sendBroadcast(String) drops an empty reply with a log line.
 * Otherwise it wraps the text in an Intent whose action is the action type, and subscribers
 * receive it only while SessionManager.mContext is set.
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
 * 评论
 */
public class HttpSendTextComment extends HttpMsg {
    private static String TAG = HttpSendTextComment.class.getName();
    private String actionType = "Sharing";
    private String methodType = "Comment";

    public HttpSendTextComment() {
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
        // The reply is logged at error level before any check, so an empty reply produces two log
        // lines.
        Log.e(TAG, this.getActionType() + msg);
        if (UtilTools.isEmpty(msg)) {
            Log.e(TAG, this.getActionType() + "  Have no response");
        } else {
            this.defaultSendBroadcast(msg);
        }

    }

    protected void defaultSendBroadcast(String msg) {
        // sendBroadcast(String) has already rejected empty text, so this branch runs only when
        // defaultSendBroadcast is called directly with an empty message.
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

    /**
     * This overload is picked by the Intent argument type; without a context the event is dropped
     * silently.
     */
    private void sendBroadcast(Intent intent) {
        if (SessionManager.mContext != null) {
            EventBusUtils.sendEvent(new Event(this.getActionType(), intent));
        }

    }

    protected void serverNoResponse() {
        // The failure Intent carries have_response false so subscribers can tell it from a real
        // reply; it is posted only when the base class enables error broadcasts.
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
