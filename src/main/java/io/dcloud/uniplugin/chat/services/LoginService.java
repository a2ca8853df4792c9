/*
 * Handles what follows a login. loginNormal queues the login request through HttpService.
 * saveDataAndInitApp takes the parsed LoginResponse and stores the session, socket and SIP
 * registration fields in SessionManager and SettingUtil. It then imports the contacts, queues the
 * department and contact-group requests, initialises SipCallManager and starts BackgroundService.
 * The IsLoginSuccess flag written at the end of saveLoginData is what lets HttpService accept
 * message types other than Login, so sendNecessaryMessage only has an effect after a successful
 * save. Several steps read SessionManager.mContext and need it set first.
 */
package io.dcloud.uniplugin.chat.services;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.base.HttpMsgType;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.database.DatabaseHelper;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.LoginResponse;
import io.dcloud.uniplugin.webrtc.BackgroundService;
import io.dcloud.uniplugin.webrtc.SipCallManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginService {
    private static final String TAG = "LoginService";
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static LoginService sInstance = null;

    public static LoginService getInstance() {
        if (sInstance == null) {
            sInstance = new LoginService();
        }
        return sInstance;
    }

    /**
     * Only queues the request; Login is the one type HttpService accepts before login has
     * succeeded, and the response comes back through the HttpMsg broadcast.
     */
    public void loginNormal() {
        HttpService.instance().sendHttpMsgToAss(HttpMsgType.Login, null);
    }

    public void saveLoginData(LoginResponse loginResponse) {
        // Needs both a result of 200 and isSucceed; otherwise nothing is stored and IsLoginSuccess
        // keeps its previous value.
        if (loginResponse == null || loginResponse.getResult() != HttpService.KEY_ID_SUCCESS || !loginResponse.isSucceed()) {
            return;
        }

        String userID = loginResponse.getUserID();

        String sessionID = loginResponse.getSessionID();

        String path = loginResponse.getWsInfo().getPath();
        String port = loginResponse.getWsInfo().getPort();
        String heartbeatInterval = loginResponse.getWsInfo().getHeartbeatInterval();
        String passowrd = loginResponse.getWsInfo().getPassowrd();
        SessionManager.getInstance().putStingValue("LoginUserID", userID);
        SessionManager.getInstance().putStingValue("LoginSessionID", sessionID);
        SessionManager.getInstance().putStingValue("SocketPath", path);
        SessionManager.getInstance().putStingValue("SocketPort", port);
        SessionManager.getInstance().putStingValue("HeartbeatInterval", heartbeatInterval);
        SessionManager.getInstance().putStingValue("SocketPassword", passowrd);

        String fsIP = loginResponse.getRegistInfo().getFsIP();
        String fsSipPort = loginResponse.getRegistInfo().getFsSipPort();
        String name = loginResponse.getRegistInfo().getName();
        String displayname = loginResponse.getRegistInfo().getDisplayname();
        String secret = loginResponse.getRegistInfo().getSecret();

        String peer = loginResponse.getPeer();
        // SIP host and port go to SettingUtil, while the other registration fields go to
        // SessionManager under the keys below.
        SettingUtil.getInstance(SessionManager.mContext).setSipPort(fsSipPort);
        SettingUtil.getInstance(SessionManager.mContext).setSipHost(fsIP);
        SessionManager.getInstance().putStingValue("RegistInfoUserName", name);
        SessionManager.getInstance().putStingValue("RegistInfoDisplayUserName", displayname);
        SessionManager.getInstance().putStingValue("RegistInfoPassword", secret);
        SessionManager.getInstance().putStingValue("LoginPeerNumber", peer);
        // Written last, so the flag is only set once every other field has been stored; from then
        // on HttpService accepts all message types.
        SessionManager.getInstance().putBoolValue("IsLoginSuccess", true);
    }

    /**
     * The order matters: step 3's requests pass HttpService only because step 1 set
     * IsLoginSuccess, and step 4 needs the SIP fields saved in step 1.
     */
    public void saveDataAndInitApp(LoginResponse loginResponse) {

        // 1 保存登录数据
        saveLoginData(loginResponse);
        // 2 保存联系人数据
        saveContactsData(loginResponse.getContacts());
        // 3 立即同步数据
        sendNecessaryMessage();
        // 4.配置注册
        configureAccount();

    }


    /**
     * The SIP client is initialised before the background service is started.
     */
    public void configureAccount() {

        SipCallManager.getInstance(SessionManager.mContext.getApplicationContext()).initPeerConnectionClient();
        Log.d(TAG, "$$$$$ Begin to start BackgroundService");
        startForgroundService();


    }

    private void startForgroundService() {
        final Intent intent = new Intent();
        intent.setClass(SessionManager.mContext, BackgroundService.class);
        intent.putExtra("action", "StartAll");
        intent.setAction("StartAll");
        // On Android 12 and later, startForegroundService can throw. The return after a successful
        // start skips the failure report, while any exception falls through to tell the registered
        // JS callback that the result is "false".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                SessionManager.mContext.startForegroundService(intent);
                return;
            } catch (ForegroundServiceStartNotAllowedException ex) {
                Log.e("Api31Compatibility", "[Api31 Compatibility] Can't start service as foreground! " + ex.getMessage());
            } catch (SecurityException ex) {
                Log.e("Api31Compatibility", "[Api31 Compatibility] Can't start service as foreground! " + ex.getMessage());
            } catch (Exception ex) {
                Log.e("Api31Compatibility", "[Api31 Compatibility] Can't start service as foreground! " + ex.getMessage());
            }

            // The failure is reported only when a register callback has been set; otherwise it is
            // just logged.
            if (SipCallManager.getInstance(SessionManager.mContext).getRegisterCallBack() != null) {
                UniJSCallback registerCallBack = SipCallManager.getInstance(SessionManager.mContext).getRegisterCallBack();
                Map<String, Object> data = new HashMap<>();
                data.put("result", "false");
                registerCallBack.invoke(data);
            }

        } else {
            // From Android 8 a foreground start is used, and on older versions a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SessionManager.mContext.startForegroundService(intent);
            } else {
                SessionManager.mContext.startService(intent);
            }
        }

    }

    public void saveContactsData(List<Contact> contacts) {
        ContactService.getInstance().importContacts(contacts);
    }


    /**
     * Both requests are queued, not sent, and pass HttpService only while IsLoginSuccess is true.
     */
    public void sendNecessaryMessage() {
        HttpService.instance().sendHttpMsgToAss(HttpMsgType.GetAllDepartment, null);
        HttpService.instance().sendHttpMsgToAss(HttpMsgType.GetAllContactGroup, null);
    }


    public void closeDB() {
        DatabaseHelper.getInstance(SessionManager.mContext);

        DatabaseHelper.closeDB();
    }

}
