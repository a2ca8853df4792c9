/*
 * Builds the upload URL for a Chatting/UploadFile action. getUri starts from the configured host
 * and port with the /upload path and a fixed callbackName. It then appends every mParams entry,
 * which initCustomParams fills with Command, Action, Method and SessionID, and finally any extra
 * query text. No ActionID or User is added here.
 */
package io.dcloud.uniplugin.base.http;

import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UtilTools;

import java.util.Map;

public class HttpUploadFile extends HttpMsg {
    private static String TAG = HttpUploadFile.class.getName();
    private String actionType = "Chatting";
    private String methodType = "UploadFile";

    public HttpUploadFile() {
    }

    protected void initCustomParams() {
        String loginSessionId = SessionManager.getInstance().getString("LoginSessionID");
        this.mParams.put("Command", "Action");
        this.mParams.put("Action", this.getActionType());
        this.mParams.put("Method", this.getMethodType());
        this.mParams.put("SessionID", loginSessionId);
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

    public String getUri(String extraParams) {
        this.mHttpHeader = String.format("http://%s:%s/upload?callbackName=jQuery110205763225797563791_1405861855434", SettingUtil.getInstance(SessionManager.mContext).getHttpHost(), SettingUtil.getInstance(SessionManager.mContext).getHttpPort());
        this.initCustomParams();
        String uri = this.mHttpHeader;

        for (Map.Entry<String, String> entry : this.mParams.entrySet()) {
            uri = uri + "&" + entry.getKey() + "=" + entry.getValue();
        }

        // A leading & in extraParams is kept as it is; otherwise one is inserted, so "name=a.png"
        // becomes "&name=a.png".
        if (!UtilTools.isEmpty(extraParams)) {
            if (extraParams.startsWith("&")) {
                uri = uri + extraParams;
            } else {
                uri = uri + "&" + extraParams;
            }
        }

        return uri;
    }

    /**
     * Empty, so an upload reply posts no event and logs nothing through this class.
     */
    public void sendBroadcast(String msg) {
    }
}
