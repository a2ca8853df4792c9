/*
 * Sends a mobile login using the name and password held by the base class. When a reply parses and
 * reports success, it is handed to LoginService before the reply is broadcast.
 */
package io.dcloud.uniplugin.base.http;

import android.util.Log;

import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.LoginResponse;
import io.dcloud.uniplugin.chat.services.LoginService;

public class HttpLogin extends HttpMsg {
    private static String TAG = HttpLogin.class.getName();

    private String actionType = "Log";
    private String methodType = "MobileLogin";

    @Override
    protected void initCustomParams() {
        mParams.put("Command", "Action");
        mParams.put("Action", getActionType());
        mParams.put("Method", getMethodType());
        mParams.put("ActionID", getActionID());
        // getmUserName and getmPassword come from HttpMsg, so both must be set on this object
        // before initCustomParams runs.
        mParams.put("Name", getmUserName());
        mParams.put("Password", getmPassword());
    }

    @Override
    public String getClassName() {
        return TAG;
    }

    @Override
    public void sendBroadcast(String msg) {
        // Unlike most requests here, an empty reply still produces a broadcast through the base
        // class, with null passed in.
        if (UtilTools.isEmpty(msg)){
            Log.e(TAG, "There is no response from ass");
            defaultSendBroadcast(null);
            return;
        }
        LoginResponse loginResponse = GsonUtil.jsonToBean(msg, LoginResponse.class);
        // Login data is saved before the broadcast, so it is in place when listeners see the
        // reply. A failed or unparsable login is broadcast without saving anything.
        if (loginResponse!=null&&loginResponse.isSucceed()){
            LoginService.getInstance().saveDataAndInitApp(loginResponse);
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
}
