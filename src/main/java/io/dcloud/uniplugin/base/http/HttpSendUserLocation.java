/*
 * Sends the user's location as a Marker/SendUserLocation action and reports a successful reply.
 * getUri assembles the whole request URL itself, starting from the configured host and port and a
 * callbackName value from HttpActionTypes. It then appends every entry of mParams and any extra
 * query text. The reply is parsed into HttpBaseResponse, and only a succeeded reply is passed to
 * the inherited defaultSendBroadcast.
 */
package io.dcloud.uniplugin.base.http;

import android.text.TextUtils;
import android.util.Log;

import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpActionTypes;
import io.dcloud.uniplugin.base.HttpBaseResponse;
import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UtilTools;

import java.util.Map;

public class HttpSendUserLocation extends HttpMsg {
    private static String TAG = HttpSendUserLocation.class.getName();
    private String actionType = "Marker";
    private String methodType = "SendUserLocation";

    public HttpSendUserLocation() {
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

    public String getUri(String extraParams) {
        // The header must be set before initCustomParams runs, since the loop below starts from
        // it; mParams.put replaces existing keys, so calling getUri twice does not repeat
        // parameters.
        this.mHttpHeader = String.format("http://%s:%s/command?callbackName=%s", SettingUtil.getInstance(SessionManager.mContext).getHttpHost(), SettingUtil.getInstance(SessionManager.mContext).getHttpPort(), HttpActionTypes.J_QUERY_SEND_LOCATION);
        this.initCustomParams();
        String uri = this.mHttpHeader;

        for (Map.Entry<String, String> entry : this.mParams.entrySet()) {
            uri = uri + "&" + entry.getKey() + "=" + entry.getValue();
        }

        // A leading & is kept as given, otherwise one is inserted: "lat=1" becomes "&lat=1" while
        // "&lat=1" is appended unchanged.
        if (!UtilTools.isEmpty(extraParams)) {
            if (extraParams.startsWith("&")) {
                uri = uri + extraParams;
            } else {
                uri = uri + "&" + extraParams;
            }
        }

        return uri;
    }

    public void sendBroadcast(String msg) {
        if (TextUtils.isEmpty(msg)) {
            Log.e(TAG, "发送位置失败");
        } else {
            HttpBaseResponse response = GsonUtil.jsonToBean(msg, HttpBaseResponse.class);
            // A reply that fails to parse, or parses with isSucceed false, posts no event and logs
            // nothing.
            if (response != null) {
                if (response.isSucceed()) {
                    Log.e(TAG, "发送位置成功");
                    this.defaultSendBroadcast(msg);
                }

            }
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
