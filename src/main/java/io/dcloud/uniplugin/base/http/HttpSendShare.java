/*
 * Sends a share request through its own upload URL and reports the outcome on the event bus
 * instead of through the base broadcast. getUri builds the URL from the configured HTTP host and
 * port, appends every parameter set by initCustomParams, and then appends any extra query text.
 * defaultSendBroadcast and serverNoResponse are overridden to wrap the reply, or an error, in an
 * Intent whose action is "Sharing". That Intent is posted as an Event with the same name.
 */
package io.dcloud.uniplugin.base.http;

import android.content.Intent;

import io.dcloud.uniplugin.base.EventBusUtils;
import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.Event;

import java.util.Iterator;
import java.util.Map;

public class HttpSendShare extends HttpMsg {
    private static String TAG = HttpSendShare.class.getName();

    private String actionType = "Sharing";
    private String methodType = "AddShare";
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
    public String getUri(String msg){
        // Host and port are read from SettingUtil on each call. The fixed callbackName query opens
        // the query string, so every later parameter can be joined with "&".
        this.mHttpHeader = String.format("http://%s:%s/upload?callbackName=jQuery110205763225797563791_1405861855434",
            SettingUtil.getInstance(SessionManager.mContext).getHttpHost(),
            SettingUtil.getInstance(SessionManager.mContext).getHttpPort());
        // getUri fills mParams itself through this call. Calling getUri again puts the same keys
        // again, and the map replaces them rather than adding duplicates.
        initCustomParams();
        String msgTemp = mHttpHeader;
        // Each entry is appended as "&key=value", in the iteration order of mParams.
        Iterator<Map.Entry<String, String>> it = mParams.entrySet().iterator();
        Map.Entry<String, String> entry;
        while (it.hasNext()) {
            entry = it.next();
            msgTemp += ("&"+entry.getKey()+"="+entry.getValue());
        }
        // Example: msg "a=1" adds "&a=1", while msg "&a=1" is appended as is, so no doubled "&"
        // appears. An empty msg adds nothing.
        if (!UtilTools.isEmpty(msg)) {
            if (msg.startsWith("&"))
                msgTemp += msg;
            else
                msgTemp += ("&"+msg);
        }
        return msgTemp;
    }

    @Override
    public void sendBroadcast(String msg) {
        // Empty replies stop here, so this path never reaches the serverNoResponse branch of
        // defaultSendBroadcast.
        if (UtilTools.isEmpty(msg)){
            return; }
        defaultSendBroadcast(msg);
    }

    @Override
    protected void defaultSendBroadcast(String msg) {
        if (UtilTools.isEmpty(msg)) {
            serverNoResponse();
        } else {
            Intent intent = new Intent();
            intent.setAction(getActionType());
            intent.putExtra("have_response", true);
            intent.putExtra("broadcast_msg", msg);
            sendBroadcast(intent);
        }
    }

    //HttpSendShare的反馈通过EventBus以Event方式发出
    private void sendBroadcast(Intent intent) {
        // Nothing is posted when SessionManager.mContext is null.
        if (SessionManager.mContext != null) {
            EventBusUtils.sendEvent(new Event(getActionType(), intent));
        }
    }

    @Override
    protected void serverNoResponse() {
        // The error event goes out only when isSendErrorBroadcast allows it. It carries
        // have_response set to false, plus the error broadcast text and error message from the
        // base class.
        if (isSendErrorBroadcast()) {
            Intent intent = new Intent();
            intent.setAction(getActionType());
            intent.putExtra("have_response", false);
            intent.putExtra("broadcast_msg", getErrorBroadcast());
            intent.putExtra("error_msg", getErrorMsg());
            sendBroadcast(intent);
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
