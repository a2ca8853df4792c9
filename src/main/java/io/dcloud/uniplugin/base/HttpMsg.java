/*
 * Builds the GET URL for one server command and reports the server's reply, or its absence, as an
 * event keyed by the subclass's action type. In getUri, the subclass first fills mParams in
 * initCustomParams. The current HTTP host and port are then read from stored settings, and each
 * parameter and any extra query text is appended. After the request, a subclass's
 * sendBroadcast(String) can pass the body to defaultSendBroadcast. That method wraps it in an
 * Intent and posts it through EventBusUtils, or falls back to serverNoResponse when the body is
 * empty.
 */
package io.dcloud.uniplugin.base;

import android.content.Intent;

import io.dcloud.uniplugin.chat.bean.Event;

import java.util.Hashtable;
import java.util.Map;

public abstract class HttpMsg {
    protected String mHttpHeader;
    /**
     * Filled by initCustomParams and never cleared here, so a key set in one call stays for later
     * calls unless overwritten; Hashtable throws NullPointerException on a null key or value.
     */
    protected Hashtable<String, String> mParams = new Hashtable<>();

    private String mHttpServerIP;
    private String mHttpPort;

    private final String TAG = "MsgHandler";
    // 默认的服务器无响应时的错误广播内容
    private final String defaultErrorBroadcast = "{\"Result\":-1,\"Succeed\":false}";
    // 默认的服务器无响应时的错误提示信息
    private final String defaultErrorMsg = "Can't get the server reponse, please try again.";
    // 默认是否发送错误的广播
    private final boolean defaultSendErrorBroadcastFlag = true;

    /**
     * Runs on every getUri call, so a changed host or port applies to the next URL; SessionManager
     * yields "" for a key never stored.
     */
    private void refreshMembers() {
        this.mHttpServerIP = SessionManager.getInstance().getString(SettingUtil.HTTP_HOST);
        this.mHttpPort = SessionManager.getInstance().getString(SettingUtil.HTTP_PORT);
        this.mHttpHeader = String.format("http://%s:%s/command?callbackName=%s", mHttpServerIP, mHttpPort,
                HttpActionTypes.J_QUERY);
    }

    public String getUri(String extra) {
        // Runs before refreshMembers, so inside initCustomParams mHttpHeader still holds the
        // previous call's value, or null on the first call.
        initCustomParams();

        refreshMembers();

        String uri = mHttpHeader;
        // Parameters come out in Hashtable iteration order, not insertion order, e.g. {id=7} with
        // extra "x=1" gives header + "&id=7&x=1", and "&x=1" gives the same.
        for (Map.Entry<String, String> item : mParams.entrySet()) {
            uri += "&" + item.getKey() + "=" + item.getValue();
        }
        if (!UtilTools.isEmpty(extra)) {
            if (extra.startsWith("&"))
                uri += extra;
            else
                uri += "&" + extra;
        }
        return uri;
    }

    public String getmUserName() {
        return SessionManager.getInstance().getString(SettingUtil.ACCOUNT);
    }

    public String getmPassword() {
        return SessionManager.getInstance().getString(SettingUtil.PASSWORD);
    }

    protected String getActionID() {
        // Concatenates the action type with a random double, e.g. "A" and 0.25 give "A0.25".
        return String.valueOf(this.getActionType() + Math.random());
    }

    // 返回该类处理的请求的类型
    public abstract String getMethodType();

    // 该类处理的请求的具体类名
    public abstract String getClassName();

    // 返回发送请求成功后的广播的Action
    public abstract String getActionType();

    // 自定义请求的请求参数
    protected abstract void initCustomParams();

    // 收到网络请求后发送广播
    public abstract void sendBroadcast(String jsonString);

    protected String getErrorMsg() {
        return defaultErrorMsg;
    }

    protected String getErrorBroadcast() {
        return defaultErrorBroadcast;
    }

    protected boolean isSendErrorBroadcast() {
        return defaultSendErrorBroadcastFlag;
    }

    protected void defaultSendBroadcast(String jsonString) {
        if (UtilTools.isEmpty(jsonString)) {
            serverNoResponse();
        } else {
            Intent intent = new Intent();
            intent.setAction(getActionType());
            intent.putExtra("have_response", true);
            intent.putExtra("broadcast_msg", jsonString);
            sendBroadcast(intent);
        }
    }

    private void sendBroadcast(Intent intent) {
        // Nothing is posted until SessionManager.init has set a context, so a reply arriving
        // earlier produces no event.
        if (SessionManager.mContext != null) {
            EventBusUtils.sendEvent(new Event(getActionType(), intent));
        }
    }

    // 服务器无响应时调用
    protected void serverNoResponse() {
        // A subclass that overrides isSendErrorBroadcast to return false gets no event at all when
        // the server is silent.
        if (isSendErrorBroadcast()) {
            Intent intent = new Intent();
            intent.setAction(getActionType());
            intent.putExtra("have_response", false);
            intent.putExtra("broadcast_msg", getErrorBroadcast());
            intent.putExtra("error_msg", getErrorMsg());
            sendBroadcast(intent);
        }
    }
}
