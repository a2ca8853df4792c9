/*
 * Keeps one shared WebSocket to the chat server and drives it through a state object.
 * socketConnect builds the URL from stored settings. On success it installs a fresh Init state,
 * routes text frames to onMessage, sends the login request and schedules the heartbeat. Each frame
 * goes to the current state's handleMsg and then its stateChangeCheck; setmState lets the current
 * state be replaced, and setLogged records the login result. A close of the current socket, or
 * disconnect, clears the login flag and stops the heartbeat. checkSocketConnectState rebuilds the
 * connection when either the socket or the login is missing.
 */
package io.dcloud.uniplugin.chat.websocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.websocket.event.JsonMsgConst;
import io.dcloud.uniplugin.chat.websocket.websocketState.WebSocketState;
import io.dcloud.uniplugin.chat.websocket.websocketState.WebSocketStateInit;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The chat server's JSON-RPC WebSocket: connects to what login stored, logs in, sends heartbeats
 * and feeds every frame to the current state.
 */
public class AsyncSocketClient {
    private static final String TAG = "AsyncSocketClient";
    private static AsyncSocketClient sInstance;
    /**
     * JSON-RPC id counter starting at 1; it is never reset, so ids keep rising across reconnects.
     */
    private final AtomicLong mRpcId = new AtomicLong(1);
    /**
     * Heartbeats are posted to the main looper, so they run on the UI thread whichever thread
     * connected.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WebSocket mWebSocket;
    private WebSocketState mState;
    private boolean mLogged;
    /**
     * True from the start of a connect until its callback; it keeps a second call from opening
     * another socket in the meantime.
     */
    private boolean mConnecting;

    public interface ConnectCompletedHeadler {
        void completed(boolean res);
    }

    public static synchronized AsyncSocketClient instance() {
        if (sInstance == null) {
            sInstance = new AsyncSocketClient();
        }
        return sInstance;
    }

    /**
     * Each run sends one heartbeat and reschedules itself. Once the socket is not open it stops
     * rescheduling, which ends the loop.
     */
    private final Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            if (isConnected()) {
                send(JsonMsgConst.Method.HEARTBEAT, new JSONObject());
                mHandler.postDelayed(this, heartbeatInterval());
            }
        }
    };

    public synchronized void setmState(WebSocketState state) {
        mState = state;
    }

    public void setLogged(boolean logged) {
        mLogged = logged;
    }

    private boolean isConnected() {
        return mWebSocket != null && mWebSocket.isOpen();
    }

    public synchronized void socketConnect(ConnectCompletedHeadler headler) {
        // A caller that arrives while a connect is in flight is answered at once with false
        // instead of waiting for that result.
        if (isConnected() || mConnecting) {
            headler.completed(isConnected());
            return;
        }
        mConnecting = true;
        String url = "ws://" + SettingUtil.getInstance(SessionManager.mContext).getHttpHost() + ":"
                + SessionManager.getInstance().getString(SettingUtil.LOGIN_SOCKET_PORT)
                + SessionManager.getInstance().getString(SettingUtil.LOGIN_SOCKET_PATH);
        Log.d(TAG, "connect " + url);
        AsyncHttpClient.getDefaultInstance().websocket(url, (String) null, (ex, webSocket) -> {
            // The callback runs on the library's thread, so the shared fields are updated under
            // the same lock as socketConnect.
            synchronized (AsyncSocketClient.this) {
                mConnecting = false;
                if (ex != null) {
                    Log.e(TAG, "connect failed: " + ex);
                    headler.completed(false);
                    return;
                }
                mWebSocket = webSocket;
                mState = new WebSocketStateInit();
                webSocket.setStringCallback(this::onMessage);
                // The close handler is bound to this socket, so a late close of an older socket
                // can be told apart from the current one.
                webSocket.setClosedCallback(e -> onClosed(webSocket));
                // Login is sent before the heartbeat is scheduled, so it takes the lower rpc id.
                login();
                mHandler.postDelayed(mHeartbeat, heartbeatInterval());
            }
            // Reported outside the lock. Success means the socket opened, not that the login was
            // accepted.
            headler.completed(true);
        });
    }

    /**
     * The Init state moves to Logging, which is given the login request's id to match the reply.
     */
    private void login() {
        try {
            JSONObject params = new JSONObject();
            params.put("userID", SessionManager.getInstance().getString(SettingUtil.LOGIN_USER_ID));
            params.put("sessionID", SessionManager.getInstance().getString(SettingUtil.LOGIN_SESSION_ID));
            params.put("password", SessionManager.getInstance().getString(SettingUtil.SOCKET_PASSWORD));
            // mState is read again after stateChangeCheck, so if the check installed a new state
            // through setmState, the id goes to that new state.
            mState.stateChangeCheck();
            mState.setRpcId(send(JsonMsgConst.Method.LOGIN, params));
        } catch (Exception e) {
            Log.e(TAG, "login failed: " + e);
        }
    }

    private long send(String method, JSONObject params) {
        // The id is taken and returned even when sending fails; any failure, including having no
        // socket, is only logged.
        long id = mRpcId.getAndIncrement();
        try {
            JSONObject request = new JSONObject();
            request.put(JsonMsgConst.Header.JSONRPC, JsonMsgConst.Value.JSONRPC_VERSION_1_0);
            request.put(JsonMsgConst.Header.METHOD, method);
            request.put(JsonMsgConst.Header.PARAMS, params);
            request.put(JsonMsgConst.Header.ID, id);
            mWebSocket.send(request.toString());
        } catch (Exception e) {
            Log.e(TAG, "send failed: " + e);
        }
        return id;
    }

    private void onMessage(String text) {
        WebSocketState state;
        synchronized (this) {
            // Only the read is locked. handleMsg and stateChangeCheck both run on the state read
            // here, even if a successor is installed in between.
            state = mState;
        }
        if (state != null && !UtilTools.isEmpty(text)) {
            state.handleMsg(text);
            state.stateChangeCheck();
        }
    }

    private synchronized void onClosed(WebSocket webSocket) {
        // A close reported for a socket that has already been replaced, or dropped by disconnect,
        // leaves the current connection alone.
        if (mWebSocket == webSocket) {
            mWebSocket = null;
            mLogged = false;
            mHandler.removeCallbacks(mHeartbeat);
        }
    }

    /**
     * Reconnects when the socket is down or its login did not succeed.
     */
    public void checkSocketConnectState() {
        // A socket that is open but not logged in is also torn down and reopened, which restarts
        // the login.
        if (!isConnected() || !mLogged) {
            disconnect();
            socketConnect(res -> Log.d(TAG, "reconnect: " + res));
        }
    }

    public synchronized void disconnect() {
        mHandler.removeCallbacks(mHeartbeat);
        mLogged = false;
        if (mWebSocket != null) {
            WebSocket socket = mWebSocket;
            // The field is cleared before close() so that the closed callback sees a different
            // socket and does nothing. Removing the string callback keeps late frames away from
            // the state.
            mWebSocket = null;
            socket.setStringCallback(null);
            socket.close();
        }
    }

    private long heartbeatInterval() {
        long seconds = UtilTools.parseLong(SessionManager.getInstance().getString(SettingUtil.SOCKET_HEARTBEAT_INTERVAL));
        // A setting of zero or below falls back to 30 s; a setting of 15 gives 15000 ms.
        return (seconds > 0 ? seconds : 30) * 1000;
    }
}
