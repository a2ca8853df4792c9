/*
 * Foreground service that starts SIP call handling and optionally the chat socket in the
 * background. onCreate creates the notification channel and registers a connectivity receiver;
 * each onStartCommand reads the intent action, where "StartSip" connects the SIP websocket and
 * installs an incoming-call listener that opens CallActivity, and "StartAll" also connects the
 * chat socket. A static sInstance marks the running service: the first start records it and enters
 * the foreground, onDestroy clears it, and isReady and instance expose it.
 */
package io.dcloud.uniplugin.webrtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.websocket.AsyncSocketClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import uni.dcloud.io.uniplugin_module.R;

public class BackgroundService extends Service {
    private static final String TAG = "BackgroundService";
    /**
     * Shared by createNotificationChannel and buildNotification; on Android 8 and later the
     * notification only shows on a channel that already exists.
     */
    private static final String CHANNEL_ID = "my_channel_id";
    private static final String ACTION_APP_ACTIVE = "Action_app_active";
    private static final int NOTIFICATION_ID = 1;
    private static BackgroundService sInstance;
    private NetworkChangeReceiver networkChangeReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Already started: only act on the action, since the foreground notification is up and
        // sInstance is set.
        if (sInstance != null) {
            if (intent != null && !UtilTools.isEmpty(intent.getAction())) {
                //开启sip功能，接收后台电话
                if ("StartSip".equals(intent.getAction())) {
                    connectSipWebsocket();
                    setIncomingCallListener();
                }
                //开启所有功能（【开启sip功能，接收后台电话】【chat消息通信】）
                if ("StartAll".equals(intent.getAction())) {
                    connectSipWebsocket();
                    setIncomingCallListener();
                    connectChatWebsocket();
                }
            }
            // START_STICKY lets the system recreate the service after killing it, and then
            // onStartCommand may get a null intent, which the checks above tolerate.
            return START_STICKY;
        }
        sInstance = this;
        if (intent != null && !UtilTools.isEmpty(intent.getAction())) {
            if ("StartSip".equals(intent.getAction())) {
                connectSipWebsocket();
                setIncomingCallListener();
            }

            if ("StartAll".equals(intent.getAction())) {
                connectSipWebsocket();
                setIncomingCallListener();
                connectChatWebsocket();
            }
        }
        // Reached on the first start only; the channel exists by now because onCreate runs before
        // onStartCommand.
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_STICKY;
    }

    private void connectSipWebsocket() {
        SipCallManager.getInstance(BackgroundService.this).connectWebsocket(new RegisterListener() {
            @Override
            public void RegisterResult(boolean isSuccess, String message) {
                // The JS callback is read from SipCallManager when the result arrives, so one set
                // after connecting still receives it; the result goes out as the string "true" or
                // "false".
                if (SipCallManager.getInstance(BackgroundService.this).getRegisterCallBack() != null){
                    UniJSCallback registerCallBack = SipCallManager.getInstance(BackgroundService.this).getRegisterCallBack();
                    Map map = new HashMap();
                    map.put("result",isSuccess?"true":"false");
                    map.put("message",message);
                    registerCallBack.invoke(map);
                }
            }
        });
    }

    private void setIncomingCallListener() {
        SipCallManager.getInstance(BackgroundService.this).setIncomingCallListener(new SipCallManager.OnIncomingCallListener() {
            @Override
            public void onIncomingCall(JanusHandle janusHandle, JSONObject obj, JSONObject offerSdp) {
                // Posting to the main looper runs the activity launch on the main thread whichever
                // thread delivers the call.
                new Handler(Looper.getMainLooper()).post(() -> {
                    showIncomingCall();
                });
            }
        });

    }

    private void showIncomingCall() {
        Intent intent = new Intent(BackgroundService.this, CallActivity.class);
        intent.putExtra("CallType", "IncomingCall");
        // A service is not an Activity context, so NEW_TASK is required to start an activity from
        // it; REORDER_TO_FRONT brings an existing CallActivity forward instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }


    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "通话";
            String description = "后台接听电话这是必须的";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.bullet_ball_glass_green_16)
                .setContentTitle("通话 服务")
                .setContentText("后台接听电话这是必须的")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound; it only runs as a started service.
        return null;
    }

    public void connectChatWebsocket() {
        // Connection errors are logged and swallowed, so a chat failure does not propagate to the
        // caller.
        try {
            initSocket();
        } catch (Exception e) {
            Log.e(TAG, "connectChatWebsocket: " + e.getMessage());
        }
    }

    private void initSocket() throws Exception {
        AsyncSocketClient.instance().socketConnect(new AsyncSocketClient.ConnectCompletedHeadler() {
            @Override
            public void completed(boolean res) {
                Log.d(TAG, "initChatSocket: " + res);
            }
        });
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        // Passing true also removes the notification; the receiver registered in onCreate is
        // unregistered here so it does not outlive the service.
        stopForeground(true);
        unregisterReceiver(networkChangeReceiver);
        super.onDestroy();
    }

    public static boolean isReady() {
        return sInstance != null;
    }

    public static BackgroundService instance() {
        if (!isReady()) {
            // Throws until onStartCommand has run once, and again after onDestroy.
            throw new RuntimeException("MainService not instantiated yet");
        }
        return sInstance;
    }
}
