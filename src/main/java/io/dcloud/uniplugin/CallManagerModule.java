/*
 * Exposes to uni-app JavaScript a native module that configures and starts SIP calling, logs in to
 * the chat service, opens call, chat and contact screens, and reads contacts, groups and stored
 * messages. The init methods copy a key/value map into SettingUtil, then hand off to
 * startRegisterSip (SIP client plus a foreground BackgroundService) or to startLogin (chat
 * listener, HttpService, LoginService). Replies go back through UniJSCallback, either as string
 * maps whose "result" is "true" or "false" with a "message" on failure, or as maps built from Gson
 * JSON for query results. After startLogin, the module sits in the static
 * IMessageListener.eventListeners collection and forwards chat messages to JavaScript as the
 * global event "ReceiveChatMessage". Unregister and page destruction take it out again.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpMsgType;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.GetContactGroupsResponse;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.services.ContactService;
import io.dcloud.uniplugin.chat.services.HttpService;
import io.dcloud.uniplugin.chat.services.LoginService;
import io.dcloud.uniplugin.chat.ui.ChatActivity;
import io.dcloud.uniplugin.chat.ui.ChatListActivity;
import io.dcloud.uniplugin.chat.ui.listeners.LogoffListener;
import io.dcloud.uniplugin.chat.websocket.AsyncSocketClient;
import io.dcloud.uniplugin.chat.websocket.event.ChatGroupManageEvent;
import io.dcloud.uniplugin.chat.websocket.event.IMessageListener;
import io.dcloud.uniplugin.chat.websocket.event.IMessageUpdateListener;
import io.dcloud.uniplugin.chat.websocket.event.LocationMessageEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdatePeerStateEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdateUserStateEvent;
import io.dcloud.uniplugin.contact.activity.ContactListActivity;
import io.dcloud.uniplugin.webrtc.BackgroundService;
import io.dcloud.uniplugin.webrtc.CallActivity;
import io.dcloud.uniplugin.webrtc.NetworkUtil;
import io.dcloud.uniplugin.webrtc.SipCallManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public method marked UniJSMethod can be called from JavaScript, and its uiThread flag
 * decides whether it runs on the main thread; the three contact and group lookups use false. Many
 * methods first check that mUniSDKInstance and its context exist and return early otherwise, in
 * several cases without calling the callback.
 */
public class CallManagerModule extends UniModule implements IMessageListener, IMessageUpdateListener {
    /**
     * Keys that initConfigAndRegister and initConfigAndLogin look up in the map sent from
     * JavaScript; each value is passed unchanged to the matching SettingUtil setter. The key
     * "SipWebsocketPath" is read as well, but it is written inline rather than declared as a
     * constant here.
     */
    public static final String HTTP_HOST = "HttpHost";
    public static final String HTTP_PORT = "HttpPort";
    public static final String WEBSOCKET_URL = "WebsocketUrl";
    public static final String SIP_HOST = "SipHost";
    public static final String SIP_PORT = "SipPort";
    public static final String ACCOUNT = "Account";
    public static final String PASSWORD = "Password";
    public static final String DISPLAY_NAME = "DisplayName";
    public static final String ICE_URL = "IceUrl";
    public static final String ICE_USERNAME = "IceUserName";
    public static final String ICE_PASSWORD = "IcePassword";

    public static int REQUEST_CODE = 1000;
    String TAG = CallManagerModule.class.getSimpleName();
    /**
     * Request codes that tie each runtime permission request to its branch in
     * onRequestPermissionsResult: 11111 for camera plus microphone, and 11112 for the storage or
     * media set. That set is held in the static FILEPERMISSIONS array, which stays null until
     * hasPermissions or requestFilePermissions fills it, and is shared by all instances of the
     * module.
     */
    final int REQUEST_PERMISSION_CODE = 11111;
    final int REQUEST_PERMISSION_FILE = 11112;
    //麦克风、摄像头权限数组
    private static String permissions[] = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    //存储权限数组
    private static String[] FILEPERMISSIONS = null;

    /*******************************权限请求内容开始***********************************/
    @UniJSMethod(uiThread = true)
    public void requestPermissions() {
        // The context is cast to Activity, so this needs the page context to be an Activity. The
        // outcome arrives later in onRequestPermissionsResult under REQUEST_PERMISSION_CODE. This
        // method is also reached from makeCall and makeCallWithVideo when checkPermissions fails.
        if (mUniSDKInstance.getContext() != null) {
            PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, REQUEST_PERMISSION_CODE);
        }
    }

    /**
     * 检测是否所有的权限都已经授权
     */
    private boolean hasPermissions() {
        // Fills FILEPERMISSIONS on first use and then reports whether every entry in it is
        // granted; a single denied entry is enough to return false.
        if (mUniSDKInstance.getContext() != null) {
            if (FILEPERMISSIONS == null) {
                // Android 13 replaced the broad storage permissions with per-media ones. Devices
                // at TIRAMISU or above therefore get the image and video read permissions, and
                // older ones get write and read external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 及以上版本（Android 13 及以上）
                    FILEPERMISSIONS = new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                    };
                } else {
                    // API 33 以下版本（包括 Android 10、12）
                    FILEPERMISSIONS = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    };
                }
            }
            Activity pageActivity = (Activity) mUniSDKInstance.getContext();
            // Example: on API 33 with images granted and video denied, the first check passes and
            // the second returns false.
            for (String permission : FILEPERMISSIONS) {//遍历权限数组
                int result = ContextCompat.checkSelfPermission(pageActivity, permission);//每个权限的授权结果
                if (result != PackageManager.PERMISSION_GRANTED) {//表示只要有1个权限未授权，那么就返回false
                    return false;
                }
            }
        }
        // Reached when every permission is granted, and also when there is no context at all, so a
        // missing context counts as "all granted".
        return true;

    }

    @UniJSMethod(uiThread = true)
    public void requestFilePermissions() {
        if (mUniSDKInstance.getContext() != null) {
            Activity pageActivity = (Activity) mUniSDKInstance.getContext();
            // Rebuilds the shared array on every call, using the same SDK rule as hasPermissions.
            // Because the array is then non-null, hasPermissions below skips its own
            // initialisation and checks this set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 及以上版本（Android 13 及以上）
                FILEPERMISSIONS = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                };
            } else {
                // API 33 以下版本（包括 Android 10、12）
                FILEPERMISSIONS = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                };
            }
            // Nothing is requested when the whole set is already granted; otherwise the full set
            // is asked for under REQUEST_PERMISSION_FILE.
            if (!hasPermissions()) {
                PermissionControler.requestPermissions(pageActivity, FILEPERMISSIONS, REQUEST_PERMISSION_FILE);
            }
        }
    }
    /*************************************权限请求内容结束*************************************/

    /*************************************权限回调-安卓回调方法权限请求内容开始*************************************/
    @Override
    public void onActivityDestroy() {
        // Removes this module from the shared listener collection when the page's activity is
        // destroyed, so chat events stop being forwarded through an instance whose page is gone.
        IMessageListener.eventListeners.remove(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class; no request code started from this module is handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays from the system, read at the same index
        // i.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                // The first denied camera or microphone entry shows a toast and returns at once.
                // Later entries are then not looked at, and the super call at the end of the
                // method is skipped for this case.
                if (Manifest.permission.CAMERA.equals(permission)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(mUniSDKInstance.getContext(), "请开启相机权限", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(mUniSDKInstance.getContext(), "请开启麦克风权限", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }

        // Unlike the camera branch, this one does not return, so each denied entry gets its own
        // toast and the super call still runs.
        if (requestCode == REQUEST_PERMISSION_FILE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                // Only the two legacy storage permission names are matched. The READ_MEDIA entries
                // requested on Android 13 and above fall through without a toast, whether they
                // were granted or not.
                if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(mUniSDKInstance.getContext(), "读文件权限限制", Toast.LENGTH_SHORT).show();
                    }
                }

                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(mUniSDKInstance.getContext(), "写文件权限限制", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // Reached for both request codes unless the camera branch returned early.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /*************************************权限回调-安卓回调方法权限请求内容结束*************************************/

    public static String getStorageDirectory(Context context) {
        // Picks the app-specific Downloads directory on external storage when the medium is
        // mounted and that directory can be obtained; otherwise it falls back to the app's
        // internal files directory. Example: with storage unmounted, or with getExternalFilesDir
        // returning null, localPath stays null and the internal path is returned instead.
        String localPath = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // SD卡已插入并可读写
            File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalFilesDir != null) {
                localPath = externalFilesDir.getAbsolutePath();
            }
        }
        localPath = (null == localPath) ? context.getFilesDir().getAbsolutePath() : localPath;

        return localPath;
    }


    /***************************设置注册用的字段信息和注册的方法开始****************************/
    @UniJSMethod(uiThread = true)
    public void initConfigAndRegister(Map<String, String> obj, UniJSCallback callback) {
        // A null map or a missing SDK context is answered with only "result" = "false" and no
        // message, unlike the later checks.
        if (obj == null || mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                callback.invoke(result);
            }
            return;
        }
        // SessionManager receives the context before any setting is written or registration
        // starts.
        SessionManager.getInstance().init(mUniSDKInstance.getContext());
        // HttpHost may be left out only when WebsocketUrl is given. Example: a map with
        // WebsocketUrl but no HttpHost passes this check, while a map with neither is answered
        // "httpHost is null". Each check returns right after its reply, and settings written by
        // earlier keys stay written.
        if (obj.containsKey(HTTP_HOST)) {
            String httpHost = obj.get(HTTP_HOST);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setHttpHost(httpHost);
        } else if (!obj.containsKey(WEBSOCKET_URL)) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "httpHost is null");
                callback.invoke(result);
            }
            return;
        }

        // HttpPort is required in both cases, so a map relying on WebsocketUrl alone is still
        // rejected here with "httpPort is null". containsKey only tests that the key is present,
        // so a key mapped to null passes and null is handed to the setter.
        if (obj.containsKey(HTTP_PORT)) {
            String httpPort = obj.get(HTTP_PORT);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setHttpPort(httpPort);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "httpPort is null");
                callback.invoke(result);
            }
            return;
        }

        // WebsocketUrl and SipWebsocketPath are optional; when either is absent, its setter is
        // simply not called.
        if (obj.containsKey(WEBSOCKET_URL)) {
            String websocketUrl = obj.get(WEBSOCKET_URL);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setWebsocketUrl(websocketUrl);
        }

        if (obj.containsKey("SipWebsocketPath")) {
            String sipWebsocketPath = obj.get("SipWebsocketPath");
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setSipWebsocketPath(sipWebsocketPath);
        }

        // SipHost, SipPort, Account and Password are required and are checked in that order, so
        // the first missing one decides the failure message. Example: a map lacking both SipPort
        // and Password is answered "Sip Port is null".
        if (obj.containsKey(SIP_HOST)) {
            String sipHost = obj.get(SIP_HOST);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setSipHost(sipHost);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "Sip Host is null");
                callback.invoke(result);
            }
            return;
        }

        if (obj.containsKey(SIP_PORT)) {
            String sipPort = obj.get(SIP_PORT);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setSipPort(sipPort);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "Sip Port is null");
                callback.invoke(result);
            }
            return;
        }

        if (obj.containsKey(ACCOUNT)) {
            String account = obj.get(ACCOUNT);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setAccount(account);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "Account is null");
                callback.invoke(result);
            }
            return;
        }

        if (obj.containsKey(PASSWORD)) {
            String password = obj.get(PASSWORD);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setPassword(password);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "Password is null");
                callback.invoke(result);
            }
            return;
        }

        // DisplayName and the three ICE values are optional and are only written when their keys
        // are present.
        if (obj.containsKey(DISPLAY_NAME)) {
            String displayName = obj.get(DISPLAY_NAME);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setDisplayName(displayName);
        }

        if (obj.containsKey(ICE_URL)) {
            String iceUrl = obj.get(ICE_URL);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setIceUrl(iceUrl);
        }

        if (obj.containsKey(ICE_USERNAME)) {
            String iceUserName = obj.get(ICE_USERNAME);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setIceUsername(iceUserName);
        }

        if (obj.containsKey(ICE_PASSWORD)) {
            String icePassword = obj.get(ICE_PASSWORD);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setIcePassword(icePassword);
        }

        // No success reply is sent from this method. The callback is passed on, and
        // startRegisterSip answers directly only on its own failures.
        startRegisterSip(callback);
    }

    @UniJSMethod(uiThread = true)
    public void initConfigAndLogin(Map<String, String> obj, UniJSCallback callback) {
        // Here a null map is also reported with the message "UniSDKInstance is null", even though
        // the instance may be present.
        if (obj == null || mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "UniSDKInstance is null");
                callback.invoke(result);
            }
            return;
        }
        SessionManager.getInstance().init(mUniSDKInstance.getContext());
        // Unlike initConfigAndRegister, HttpHost is required for login even when WebsocketUrl is
        // given.
        if (obj.containsKey(HTTP_HOST)) {
            String httpHost = obj.get(HTTP_HOST);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setHttpHost(httpHost);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "Http Host is null");
                callback.invoke(result);
            }
            return;
        }

        if (obj.containsKey(HTTP_PORT)) {
            String httpPort = obj.get(HTTP_PORT);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setHttpPort(httpPort);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "Http Port is null");
                callback.invoke(result);
            }
            return;
        }

        if (obj.containsKey(WEBSOCKET_URL)) {
            String websocketUrl = obj.get(WEBSOCKET_URL);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setWebsocketUrl(websocketUrl);
        }

        if (obj.containsKey("SipWebsocketPath")) {
            String sipWebsocketPath = obj.get("SipWebsocketPath");
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setSipWebsocketPath(sipWebsocketPath);
        }

        // The same SIP, account and password keys are required as on the registration path, in the
        // same order and with the same messages.
        if (obj.containsKey(SIP_HOST)) {
            String sipHost = obj.get(SIP_HOST);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setSipHost(sipHost);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "Sip Host is null");
                callback.invoke(result);
            }
            return;
        }

        if (obj.containsKey(SIP_PORT)) {
            String sipPort = obj.get(SIP_PORT);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setSipPort(sipPort);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "Sip Port is null");
                callback.invoke(result);
            }
            return;
        }

        if (obj.containsKey(ACCOUNT)) {
            String account = obj.get(ACCOUNT);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setAccount(account);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "Account is null");
                callback.invoke(result);
            }
            return;
        }

        if (obj.containsKey(PASSWORD)) {
            String password = obj.get(PASSWORD);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setPassword(password);
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "Password is null");
                callback.invoke(result);
            }
            return;
        }

        if (obj.containsKey(DISPLAY_NAME)) {
            String displayName = obj.get(DISPLAY_NAME);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setDisplayName(displayName);
        }

        if (obj.containsKey(ICE_URL)) {
            String iceUrl = obj.get(ICE_URL);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setIceUrl(iceUrl);
        }

        if (obj.containsKey(ICE_USERNAME)) {
            String iceUserName = obj.get(ICE_USERNAME);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setIceUsername(iceUserName);
        }

        if (obj.containsKey(ICE_PASSWORD)) {
            String icePassword = obj.get(ICE_PASSWORD);
            SettingUtil.getInstance(mUniSDKInstance.getContext()).setIcePassword(icePassword);
        }

        // The callback is handed on to startLogin, which gives it to SipCallManager and answers
        // directly only when login cannot start.
        startLogin(callback);
    }
    /***************************设置注册用的字段信息和注册的方法结束****************************/


    /***************************设置注销方法开始****************************/
    @UniJSMethod(uiThread = true)
    public void unregister(UniJSCallback callback) {
        // Without an SDK context the method returns without calling the callback.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        // When online, logoff goes through SipCallManager and the clean-up waits for its success
        // notification. When offline, the local state is torn down at once.
        if (NetworkUtil.isNetworkAvailable(mUniSDKInstance.getContext())) {
            SipCallManager.getInstance(mUniSDKInstance.getContext()).logoff(new LogoffListener() {
                @Override
                public void onLogoffSuccess() {
                    // Clean-up and the "true" reply happen only inside onLogoffSuccess, so this
                    // method sends nothing to the callback unless logoff reports success.
                    IMessageListener.eventListeners.remove(CallManagerModule.this);
                    // The chat socket, the HTTP logoff message and the database are torn down only
                    // when an earlier chat login set the "IsLoginSuccess" flag; otherwise only the
                    // listener is removed before replying.
                    if(SessionManager.getInstance().getBool("IsLoginSuccess", false)) {
                        AsyncSocketClient.instance().disconnect();
                        HttpService.instance().sendHttpMsgToAss(HttpMsgType.Logoff, "");
                        LoginService.getInstance().closeDB();
                        SessionManager.getInstance().putBoolValue("IsLoginSuccess", false);
                    }
                    if (callback != null) {
                        Map<String, String> result = new HashMap<>();
                        result.put("result", "true");
                        callback.invoke(result);
                    }
                }
            });
        } else {
            // The offline path does not consult "IsLoginSuccess", does not disconnect the socket
            // and does not send the HTTP logoff. It tells SipCallManager it is unregistered,
            // removes the listener, closes the database, clears the flag and replies "true".
            SipCallManager.getInstance(mUniSDKInstance.getContext()).onUnRegistered();
            IMessageListener.eventListeners.remove(this);
            LoginService.getInstance().closeDB();
            SessionManager.getInstance().putBoolValue("IsLoginSuccess", false);
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "true");
                callback.invoke(result);
            }
        }
    }
    /***************************设置注销方法结束****************************/


    /***************************检测并进行断网重连****************************/
    @UniJSMethod(uiThread = true)
    public void checkIfNeedAutoConnect() {
        // With no network, this method only shows a toast.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        if (NetworkUtil.isNetworkAvailable(mUniSDKInstance.getContext())) {
            // The chat socket is checked only after a successful chat login, while the SIP side is
            // checked in every online case.
            if(SessionManager.getInstance().getBool("IsLoginSuccess", false)) {
                AsyncSocketClient.instance().checkSocketConnectState();
            }
            SipCallManager.getInstance(mUniSDKInstance.getContext()).checkIfNeedAutoConnect();
        } else {
            Toast.makeText(mUniSDKInstance.getContext(), "网络不可用，请检查网络！", Toast.LENGTH_SHORT).show();
        }
    }
    /***************************检测并进行断网重连****************************/

    /***************************注册方法开始****************************/
    private boolean checkPermissions() {
        // Returns true when there is no SDK context, so callers such as makeCall go on to their
        // own context check instead of requesting permissions.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return true;
        }
        boolean rec_audio_ok = false;
        boolean camera_ok = false;
        //检查录音权限是否被授权
        int pmsRecordAudio = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO);
        if (pmsRecordAudio == PackageManager.PERMISSION_GRANTED) {
            rec_audio_ok = true;
        }

        // The camera is checked only once audio is granted, and both must be granted for the
        // method to return true. Example: with audio denied and camera granted, the result is
        // false and checkSelfPermission is never called for the camera.
        if (rec_audio_ok) {
            int pmsCamera = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA);
            if (pmsCamera == PackageManager.PERMISSION_GRANTED) {
                camera_ok = true;
            }
        }
        return rec_audio_ok && camera_ok;
    }


    /**
     * Starts SIP registration in this order: instance and network checks, callback hand-off to
     * SipCallManager, peer connection client initialisation, then a foreground start of
     * BackgroundService. On success nothing is sent from here.
     */
    public void startRegisterSip(UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "startRegisterSip : UniSDKInstance is null");
                callback.invoke(result);
            }
            return;
        }

        // The network is checked before any SIP work, so an offline device gets an immediate
        // "false" reply.
        if (!NetworkUtil.isNetworkAvailable(mUniSDKInstance.getContext())) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "网络不可用，请检查网络！");
                callback.invoke(result);
            }
            return;
        }
        try {
            // The callback is set on SipCallManager before initPeerConnectionClient and the
            // service start. An exception from any of these three calls is reported by the catch
            // below with a "startRegisterSip : " prefix. That includes an exception from
            // startForgroundService on API 26 to 30, where that method has no catch of its own.
            SipCallManager.getInstance(mUniSDKInstance.getContext()).setRegisterCallBack(callback);
            SipCallManager.getInstance(mUniSDKInstance.getContext()).initPeerConnectionClient();
            startForgroundService(callback);

        } catch (Exception e) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "startRegisterSip : " + e.getMessage());
                callback.invoke(result);
            }
        }
    }

    /**
     * Starts the chat login after the same instance and network checks as startRegisterSip. The
     * order is listener registration, callback hand-off to SipCallManager, HttpService start, then
     * LoginService.loginNormal. An exception thrown by any of them comes back as "startLogin : "
     * plus the exception message.
     */
    public void startLogin(UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "startLogin : UniSDKInstance is null");
                callback.invoke(result);
            }
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(mUniSDKInstance.getContext())) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "网络不可用，请检查网络！");
                callback.invoke(result);
            }
            return;
        }
        try {
            // The module adds itself to the shared listener collection once, before login starts,
            // so incoming messages are not missed; logoff and the page's destroy take it out.
            if (!IMessageListener.eventListeners.contains(this)) {
                IMessageListener.eventListeners.add(this);
            }
            SipCallManager.getInstance(mUniSDKInstance.getContext()).setRegisterCallBack(callback);
            initHttp();
            LoginService.getInstance().loginNormal();

        } catch (Exception e) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "startLogin : " + e.getMessage());
                callback.invoke(result);
            }
        }
    }

    /**
     * Starts the shared HttpService instance; startLogin calls this ahead of loginNormal.
     */
    private void initHttp() {
        HttpService.instance().start();
    }

    @UniJSMethod(uiThread = true)
    public void ignoreBatteryOptimization() {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        String packageName = mUniSDKInstance.getContext().getPackageName();
        PowerManager powerManager = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);

        // PowerManager is asked first, so an app that is already exempt from battery optimisation
        // triggers no XXPermissions request at all.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            XXPermissions.with(mUniSDKInstance.getContext())
                    .permission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    .request(new OnPermissionCallback() {

                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            // Only a full grant is logged. Nothing is reported back to JavaScript
                            // in either case, because the method takes no callback.
                            if (all) {
                                Log.d("Battery", "已忽略电池优化");
                            }
                        }
                    });
        }
    }

    @UniJSMethod(uiThread = true)
    public void startForgroundService(UniJSCallback callback) {
        // The service receives "StartSip" both as the intent action and as the "action" extra.
        // Unlike most methods, this one does not check mUniSDKInstance first.
        Intent intent = new Intent();
        intent.setClass(mUniSDKInstance.getContext(), BackgroundService.class);
        intent.putExtra("action", "StartSip");
        intent.setAction("StartSip");
        // From Android 12 onwards the platform can refuse a foreground service start with an
        // exception, so only on that branch is the exception caught and reported through the
        // callback. On API 26 to 30 startForegroundService is called without a catch, and below 26
        // a plain startService is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                mUniSDKInstance.getContext().startForegroundService(intent);
            } catch (Exception e) {
                if (callback != null) {
                    Map<String, String> result = new HashMap<>();
                    result.put("result", "false");
                    result.put("message", "startForgroundService : " + e.getMessage());
                    callback.invoke(result);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mUniSDKInstance.getContext().startForegroundService(intent);
        } else {
            mUniSDKInstance.getContext().startService(intent);
        }
    }

    /**
     * Installs a listener on SipCallManager that opens CallActivity with CallType "IncomingCall".
     * The handle, caller and jsep arguments are not passed on to the activity.
     */
    private void setIncomingCallListener() {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        SipCallManager.getInstance(mUniSDKInstance.getContext()).setIncomingCallListener((handle, caller, jsep) -> {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Starting the activity is posted to the main looper, so it runs on the main thread
            // whatever thread the listener is called on.
            mainHandler.post(() -> {
                Intent intent = new Intent(mUniSDKInstance.getContext(), CallActivity.class);
                intent.putExtra("CallType", "IncomingCall");
                mUniSDKInstance.getContext().startActivity(intent);
            });
        });
    }
    /***************************注册方法结束****************************/


    /***************************检查悬浮窗权限****************************/
    private void checkAndRequestOverlayPermission() {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        Settings.canDrawOverlays(mUniSDKInstance.getContext());
    }
    /***************************检查悬浮窗权限End****************************/

    /******************************通话相关方法******************************/

    @UniJSMethod(uiThread = true)
    public void makeCall(String peer_number, UniJSCallback callback) {
        // 检测权限
        if (!checkPermissions()) {
            // Permission is checked before the instance and number checks. When it is missing, the
            // request is started and the call is dropped without a reply, so JavaScript has to
            // call again once permission is granted.
            requestPermissions();
            return;
        }

        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }

        // An empty or null number is reported through the callback when one is given, and
        // otherwise as a toast.
        if (TextUtils.isEmpty(peer_number)) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "PeerNumber can not null!");
                callback.invoke(result);
            } else {
                Toast.makeText(mUniSDKInstance.getContext(), "PeerNumber can not null!", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // CallActivity is started only when the page context is an Activity; otherwise nothing
        // happens and no reply is sent. A successful start is not answered through the callback
        // either. This intent differs from makeCallWithVideo only in VideoEnable being false.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            final Intent outCall = new Intent(mUniSDKInstance.getContext(), CallActivity.class);
            outCall.putExtra("CallType", "OutGoing");
            outCall.putExtra("PeerNumber", peer_number);
            outCall.putExtra("VideoEnable", false);
            ((Activity) mUniSDKInstance.getContext()).startActivity(outCall);
        }
    }

    /**
     * Same flow as makeCall, including the silent return after a permission request, but with
     * VideoEnable set to true in the CallActivity intent.
     */
    @UniJSMethod(uiThread = true)
    public void makeCallWithVideo(String peer_number, UniJSCallback callback) {
        // 检测权限
        if (!checkPermissions()) {
            requestPermissions();
            return;
        }

        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }

        if (TextUtils.isEmpty(peer_number)) {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "PeerNumber can not null!");
                callback.invoke(result);
            } else {
                Toast.makeText(mUniSDKInstance.getContext(), "PeerNumber can not null!", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            final Intent outCall = new Intent(mUniSDKInstance.getContext(), CallActivity.class);
            outCall.putExtra("CallType", "OutGoing");
            outCall.putExtra("PeerNumber", peer_number);
            outCall.putExtra("VideoEnable", true);
            ((Activity) mUniSDKInstance.getContext()).startActivity(outCall);
        }
    }

    @UniJSMethod(uiThread = true)
    public boolean sendDTMF(String dtmf) {
        // Returns false when there is no SDK context; otherwise the result of
        // SipCallManager.sendDtmf is passed straight back to JavaScript.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return false;
        }
        return SipCallManager.getInstance(mUniSDKInstance.getContext()).sendDtmf(dtmf);
    }

    @UniJSMethod(uiThread = true)
    public void useDefNotification(boolean b) {
        // Forwards the flag to SettingUtil without the context check that most other methods make.
        SettingUtil.getInstance(mUniSDKInstance.getContext()).setUseDefNtf(b);
    }

    @UniJSMethod(uiThread = true)
    public void useDefUI(boolean b) {
        SettingUtil.getInstance(mUniSDKInstance.getContext()).setUseDefUI(b);
    }

    @UniJSMethod(uiThread = true)
    public void openConversationPage(String conversationID, boolean isGroup, String conversationName) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        // An empty ConversationID shows a toast and no screen opens. A null conversationName is
        // turned into an empty string before it goes into the intent.
        if (UtilTools.isEmpty(conversationID)) {
            Toast.makeText(mUniSDKInstance.getContext(), "ConversationId 不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(mUniSDKInstance.getContext(), ChatActivity.class);
        intent.putExtra("ConversationID", conversationID);
        intent.putExtra("IsGroup", isGroup);
        intent.putExtra("ConversationName", UtilTools.nullToEmpty(conversationName));
        mUniSDKInstance.getContext().startActivity(intent);
    }

    @UniJSMethod(uiThread = true)
    public void getConversationMessageList(String conversationID, boolean isGroup, long lastMessageTime, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        // Without a context or a conversation id, the callback gets no reply.
        if (UtilTools.isEmpty(conversationID)) {
            Toast.makeText(mUniSDKInstance.getContext(), "ConversationId 不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reads up to 10 stored messages for the conversation, with lastMessageTime passed through
        // to ChatDAO together with that limit.
        ChatDAO chatDAO = new ChatDAO(mUniSDKInstance.getContext());
        List<Message> list = new ArrayList<>();
        try {
            // For a one-to-one conversation, the id goes in the DAO's second argument with null as
            // the first; for a group, it goes in the first argument with null as the second.
            if (!isGroup) { //P2P会话
                list = chatDAO.getP2pOrGroupMessages(null, conversationID, 10, lastMessageTime);
            } else {
                list = chatDAO.getP2pOrGroupMessages(conversationID, null, 10, lastMessageTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "getConversationMessageList : " + e.getMessage());
                callback.invoke(result);
            }
            return;
        }
        if (callback != null) {
            // An empty result is answered "false" with "没有更多数据!", so JavaScript can tell an empty
            // read apart from one that returned messages.
            if (list.isEmpty()) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "没有更多数据!");
                callback.invoke(result);
            } else {
                // Non-empty results are serialised to JSON with Gson and then converted by
                // GsonUtil.jsonToMap into the value the callback carries.
                callback.invoke(GsonUtil.jsonToMap(GsonUtil.objectToJson(list)));
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void openContactListPage() {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        Intent intent = new Intent(mUniSDKInstance.getContext(), ContactListActivity.class);
        mUniSDKInstance.getContext().startActivity(intent);
    }

    @UniJSMethod(uiThread = true)
    public void getAllContactList(UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        List<Contact> list = new ArrayList<>();
        try {
            // Any exception from ContactService is reported with the "getAllContactList : "
            // prefix. An empty list gets no special case and is sent back like any other result.
            list = ContactService.getInstance().getAllContacts();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "getAllContactList : " + e.getMessage());
                callback.invoke(result);
            }
            return;
        }
        if (callback != null) {
            callback.invoke(GsonUtil.jsonToMap(GsonUtil.objectToJson(list)));
        }
    }

    /**
     * Runs with uiThread false, so the ContactService lookup happens off the main thread. An empty
     * ContactID shows a toast and returns without calling the callback.
     */
    @UniJSMethod(uiThread = false)
    public void getContactInfoFromContactID(String contactId, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(contactId)) {
            Toast.makeText(mUniSDKInstance.getContext(), "ContactID 不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }
        Contact contact = ContactService.getInstance().getContactFromContactID(contactId);
        // A contact counts as found only when it is non-null and has a non-empty _id; otherwise
        // the reply is "没有找到该联系人!".
        if (callback != null && contact != null && !TextUtils.isEmpty(contact.get_id())) {
            callback.invoke(GsonUtil.jsonToMap(GsonUtil.objectToJson(contact)));
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "没有找到该联系人!");
                callback.invoke(result);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getContactInfoFromPeerNumber(String peerNumber, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        // Unlike the ContactID lookup, the number is not checked for emptiness before being passed
        // to ContactService.
        Contact contact = ContactService.getInstance().getContactFromPhoneNumber(peerNumber);
        if (callback != null && contact != null && !TextUtils.isEmpty(contact.get_id())) {
            callback.invoke(GsonUtil.jsonToMap(GsonUtil.objectToJson(contact)));
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "没有找到该联系人!");
                callback.invoke(result);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getGroupInfo(String groupId, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        ChatDAO chatDAO = new ChatDAO(mUniSDKInstance.getContext());
        GetContactGroupsResponse.ChatGroup chatGroup = chatDAO.getGroupInfo(groupId);
        // The group is read from the local ChatDAO rather than ContactService, and it counts as
        // found only when it has a non-empty _id.
        if (callback != null && chatGroup != null && !TextUtils.isEmpty(chatGroup.get_id())) {
            callback.invoke(GsonUtil.jsonToMap(GsonUtil.objectToJson(chatGroup)));
        } else {
            if (callback != null) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "false");
                result.put("message", "没有找到该群组!");
                callback.invoke(result);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void openConversationListPage() {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        Intent intent = new Intent(mUniSDKInstance.getContext(), ChatListActivity.class);
        mUniSDKInstance.getContext().startActivity(intent);
    }

    @UniJSMethod(uiThread = true)
    public void getConversationHistoryList(UniJSCallback callback) {
        // This method and sendMessage call the callback without a null check, so both expect
        // JavaScript to pass one.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            Map<String, String> result = new HashMap<>();
            result.put("result", "false");
            result.put("message", "mUniSDKInstance can not null!");
            callback.invoke(result);
            return;
        }
        ChatDAO chatDAO = new ChatDAO(mUniSDKInstance.getContext());
        // getRecentList is called with false, and its result is sent back through the same Gson
        // round trip as the other queries.
        callback.invoke(GsonUtil.jsonToMap(GsonUtil.objectToJson(chatDAO.getRecentList(false))));
    }

    @UniJSMethod(uiThread = true)
    public void sendMessage(String conversationId, String content, String extra, boolean isGroup, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            Map<String, String> result = new HashMap<>();
            result.put("result", "false");
            result.put("message", "mUniSDKInstance can not null!");
            callback.invoke(result);
            return;
        }
        // SendChatMessageUtil takes its arguments in the order content, extra, conversationId,
        // isGroup, which differs from this method's own parameter order. The callback is passed
        // on, and this method sends no reply itself.
        SendChatMessageUtil.getInstance(mUniSDKInstance.getContext()).sendMessage(content, extra, conversationId, isGroup, callback);
    }
    /******************************通话相关方法end******************************/


    /******************************事件监听******************************/
    @Override
    public void onSingleMessageUpdated(Message message) {
        //do nothing
    }

    @Override
    public void messageUpdated(Message msg, String json) {
        if (!UtilTools.isEmpty(json)) {
            Map result = GsonUtil.jsonToMap(json);
            // An empty JSON string is dropped; otherwise the JSON is parsed into a map and fired
            // to JavaScript as the global "ReceiveChatMessage" event.
            mUniSDKInstance.fireGlobalEventCallback("ReceiveChatMessage", result);
        }
    }

    @Override
    public void groupManageMessage(ChatGroupManageEvent message, String json) {
        if (!UtilTools.isEmpty(json)) {
            Map result = GsonUtil.jsonToMap(json);
            // Group management events are fired under the same "ReceiveChatMessage" name, so
            // JavaScript has to tell them apart from ordinary messages by their content.
            mUniSDKInstance.fireGlobalEventCallback("ReceiveChatMessage", result);
        }
    }

    @Override
    public void peerStatusUpdated(UpdatePeerStateEvent.ParamsBean.ContentBean content) {
        //do nothing
    }

    @Override
    public void userStateUpdated(UpdateUserStateEvent.ParamsBean.ContentBean content) {
        //do nothing
    }

    @Override
    public void userLocationUpdated(LocationMessageEvent.ParamsBean.ContentBean records) {
        //do nothing
    }
}
