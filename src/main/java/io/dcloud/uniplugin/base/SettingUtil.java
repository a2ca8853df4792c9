/*
 * Typed getters and setters for server, account, ICE and UI settings, kept in the shared
 * preferences file under the key constants below. Setters skip null or empty values, so a blank
 * input never overwrites a stored one. Each getter supplies a built-in default when its key is
 * absent. getUserName and getProxy combine stored values into SIP URIs. SessionManager reads and
 * writes the same keys by name, so both classes see one store.
 */
package io.dcloud.uniplugin.base;

import android.content.Context;
import android.text.TextUtils;

public class SettingUtil {
    /**
     * The context given on the first call is kept and later ones are ignored. Storage goes through
     * SharedPreferenceUtil, which keeps its own first context, so this one matters only if it is
     * the first to reach that class.
     */
    public static SettingUtil getInstance(Context context){
        if(sInstance==null)
            sInstance = new SettingUtil(context);

        return sInstance;
    }

    /**
     * Public, so separate instances can be built, yet they all write through the one
     * SharedPreferenceUtil instance and so share the same store.
     */
    public SettingUtil(Context context){
        this.mContext = context;
    }

    private Context mContext;
    private static SettingUtil sInstance;
    /**
     * These are key names, not values; renaming one leaves data saved under the old name unread.
     */
    public static final String SIP_HOST = "SipHost"; // sip服务器地址
    public static final String SIP_PORT = "SipPort"; // sip服务器端口
    public static final String HTTP_IDENTITY_LOGIN_SUCCESS = "IsLoginSuccess"; // 用户登录认证是否成功
    /**
     * HttpMsg reads HTTP_HOST, HTTP_PORT, ACCOUNT and PASSWORD through SessionManager.getString,
     * which defaults to "" rather than to the fallbacks of the getters below.
     */
    public static final String HTTP_HOST = "HttpHost"; // http server地址
    public static final String HTTP_PORT = "HttpPort"; // http server端口
    public static final String ACCOUNT = "Account"; // 认证用户
    public static final String PASSWORD = "Password"; // 认证密码
    public static final String DISPLAY_NAME = "DisplayName"; // 用户昵称
    public static final String LOGIN_USER_ID = "LoginUserID"; // 用户id
    public static final String LOGIN_SESSION_ID = "LoginSessionID"; // 会话id
    public static final String SIP_WEBSOCKET_PORT = "SipWebsocketPort"; // sip websocket端口
    public static final String SIP_WEBSOCKET_PATH = "SipWebsocketPath"; // sip websocket路径
    public static final String SOCKET_HEARTBEAT_INTERVAL = "HeartbeatInterval"; // 心跳间隔

    public static final String ICE_URL = "IceUrl"; // ice服务器地址
    public static final String ICE_USERNAME = "IceUserName"; // ice用户名
    public static final String ICE_PASSWORD = "IcePassword"; // ice密码
    public static final String FULL_WEBSOCKET_URL = "WebsocketUrl"; // 完整的socket地址
    /**
     * Keys like this one that have no typed accessor in this class are reached only by name
     * through SessionManager.
     */
    public static final String LOGIN_SOCKET_PORT = "SocketPort"; // socket端口号
    public static final String LOGIN_SOCKET_PATH = "SocketPath"; // socket路径
    public static final String SOCKET_PASSWORD = "SocketPassword"; // socket连接密码
    public static final String LOGIN_PEER_NUMBER = "LoginPeerNumber";

    public static final String REGIST_INFO_UserName = "RegistInfoUserName";//注册时使用的用户名
    public static final String REGIST_INFO_PASSWORD = "RegistInfoPassword";//注册时使用的用户密码
    public static final String REGIST_INFO_Display_UserName = "RegistInfoDisplayUserName";//注册时的显示用户名

    /**
     * Both flags read as true until explicitly set.
     */
    public static final String USE_DEF_NTF = "use_def_notification";
    public static final String USE_DEF_UI = "use_def_ui";

    public static final String IP_REGEX = "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}";
    /**
     * Matches ':' followed by digits; replaceSipIp appends "/" to it, so only a port followed by a
     * path is replaced.
     */
    public static final String PORT_REGEX = "\\:(\\d+)";

    public static final String DELETE_AND_QUIT_GROUP_ID="DeleteAndQuitGroupID";//这个ID为当前需要删除的或退出的讨论组的ID

    /**
     * Stores the complete URL, independent of SIP_WEBSOCKET_PORT and SIP_WEBSOCKET_PATH, which are
     * kept separately.
     */
    public void setWebsocketUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(FULL_WEBSOCKET_URL, url);
    }

    public void setSipWebsocketPort(String port) {
        if (TextUtils.isEmpty(port)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(SIP_WEBSOCKET_PORT, port);
    }

    public void setSipWebsocketPath(String path){
        if(TextUtils.isEmpty(path)){
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(SIP_WEBSOCKET_PATH,path);
    }

    /**
     * SdpUtil.replaceSipIp and HttpMsg read this value, so changing it redirects later requests.
     */
    public void setHttpHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(HTTP_HOST, host);
    }

    public void setHttpPort(String port) {
        if (TextUtils.isEmpty(port)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(HTTP_PORT, port);
    }

    public void setSipHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(SIP_HOST, host);
    }

    public void setSipPort(String port) {
        if (TextUtils.isEmpty(port)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(SIP_PORT, port);
    }

    public void setAccount(String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(ACCOUNT, account);
    }

    /**
     * An empty password is skipped rather than stored, so removing a saved one needs
     * SessionManager.clearData or a write through SessionManager.putStingValue.
     */
    public void setPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(PASSWORD, password);
    }

    public void setDisplayName(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(DISPLAY_NAME, displayName);
    }

    public void setIceUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(ICE_URL, url);
    }

    public void setIceUsername(String username) {
        if (TextUtils.isEmpty(username)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(ICE_USERNAME, username);
    }

    public void setIcePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(ICE_PASSWORD, password);
    }

    public void setLoginUserID(String userID) {
        if (TextUtils.isEmpty(userID)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(LOGIN_USER_ID, userID);
    }

    public void setLoginSessionID(String sessionID) {
        if (TextUtils.isEmpty(sessionID)) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(LOGIN_SESSION_ID, sessionID);
    }

    /**
     * A boolean has no empty case, so every call writes.
     */
    public void setUseDefNtf(boolean flag) {
        SharedPreferenceUtil.getInstance(mContext).setBool(USE_DEF_NTF, flag);
    }

    public void setUseDefUI(boolean flag) {
        SharedPreferenceUtil.getInstance(mContext).setBool(USE_DEF_UI, flag);
    }

    /**
     * The default is returned only when the key was never stored or was cleared; a stored empty
     * string is returned as is.
     */
    public String getSipHost() {
        return SharedPreferenceUtil.getInstance(mContext).getString(SIP_HOST, "203.0.113.10");
    }

    public String getWebsocketUrl(){
        return SharedPreferenceUtil.getInstance(mContext).getString(FULL_WEBSOCKET_URL, "ws://203.0.113.10:6188");
    }

    public String getHttpHost() {
        return SharedPreferenceUtil.getInstance(mContext).getString(HTTP_HOST, "203.0.113.10");
    }

    public String getHttpPort() {
        return SharedPreferenceUtil.getInstance(mContext).getString(HTTP_PORT, "8089");
    }
    public String getSipPort() {
        return SharedPreferenceUtil.getInstance(mContext).getString(SIP_PORT, "12760");
    }

    public String getAccount() {
        return SharedPreferenceUtil.getInstance(mContext).getString(ACCOUNT, "1000");
    }

    public String getPassword() {
        return SharedPreferenceUtil.getInstance(mContext).getString(PASSWORD, "YOUR_PASSWORD");
    }

    /**
     * Display name, user ID and session ID default to "", so callers cannot tell an unset value
     * from an empty one.
     */
    public String getDisplayName() {
        return SharedPreferenceUtil.getInstance(mContext).getString(DISPLAY_NAME, "");
    }

    public String getIceUrl() {
        return SharedPreferenceUtil.getInstance(mContext).getString(ICE_URL, "turn:203.0.113.10:3478");
    }

    public String getIceUsername() {
        return SharedPreferenceUtil.getInstance(mContext).getString(ICE_USERNAME, "turnuser");
    }

    public String getIcePassword() {
        return SharedPreferenceUtil.getInstance(mContext).getString(ICE_PASSWORD, "YOUR_ICE_PASSWORD");
    }

    public String getSipWebsocketPort() {
        return SharedPreferenceUtil.getInstance(mContext).getString(SIP_WEBSOCKET_PORT, "6188");
    }

    public String getSipWebsocketPath(){
        return SharedPreferenceUtil.getInstance(mContext).getString(SIP_WEBSOCKET_PATH,"/websocket");
    }

    public String getLoginUserID() {
        return SharedPreferenceUtil.getInstance(mContext).getString(LOGIN_USER_ID, "");
    }

    public String getLoginSessionID() {
        return SharedPreferenceUtil.getInstance(mContext).getString(LOGIN_SESSION_ID, "");
    }

    public boolean isUseDefNtf() {
        return SharedPreferenceUtil.getInstance(mContext).getBool(USE_DEF_NTF, true);
    }

    public boolean isUseDefUI() {
        return SharedPreferenceUtil.getInstance(mContext).getBool(USE_DEF_UI, true);
    }


    /**
     * With account A, host H and port P this gives "sip:A@H:P", each part taken from the stored
     * value or its default.
     */
    public String getUserName(){
        return "sip:" + getAccount() + "@" + getSipHost() + ":" + getSipPort();
    }

    /**
     * Same host and port as getUserName without the user part, e.g. "sip:H:P".
     */
    public String getProxy(){
        return "sip:" + getSipHost() + ":" + getSipPort();
    }
}
