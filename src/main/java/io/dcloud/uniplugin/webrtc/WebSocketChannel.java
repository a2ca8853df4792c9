/*
 * Keeps one WebSocket connection to a Janus server and drives its SIP plugin over it. The sequence
 * is connect, create a session, attach janus.plugin.sip, register the configured SIP account, and
 * then exchange call, answer, hangup and ICE trickle messages. Replies to create and attach are
 * matched to pending callbacks by transaction id, while plugin events are routed by their sender
 * id to a JanusHandle whose listeners forward them to the JanusRTCInterface delegate. Two string
 * states, connection and registration, are shared by every method and decide whether a caller
 * waits, reconnects or gets an answer at once. A keepalive repeats every 30 seconds once a session
 * exists.
 */
package io.dcloud.uniplugin.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.ui.listeners.LogoffListener;

import java.math.BigInteger;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class WebSocketChannel {
    private final static String TAG = "WebSocketChannel";
    private Context mContext;
    private WebSocket mWebSocket;

    /**
     * Pending request callbacks keyed by the random transaction id sent with the request.
     * onMessage removes an entry when a matching success or error reply arrives, and
     * closeWebsocket clears it. Only create and attach requests are put here, so replies to other
     * requests find no entry.
     */
    private ConcurrentHashMap<String, JanusTransaction> transactions = new ConcurrentHashMap<>();
    /**
     * Attached plugin handles keyed by the id Janus returned for the attach. onMessage looks
     * incoming events up by their "sender" field, so an event for a handle that is not here is
     * only logged.
     */
    private ConcurrentHashMap<BigInteger, JanusHandle> handles = new ConcurrentHashMap<>();
    private ConcurrentHashMap<BigInteger, JanusHandle> feeds = new ConcurrentHashMap<>();

    private BigInteger mSessionId;
    /**
     * Handle id of the SIP plugin attach. registerUserName, unregister, decline and hangup address
     * their messages with it, and resendMessage copies it into resent messages.
     */
    private BigInteger registeredHandleID;

    /**
     * Connection state, one of "unconnected", "connecting" or "connected". isSocketConnected
     * requires "connected" as well as an open socket.
     */
    private String mWebsocketStatus = "unconnected";
    /**
     * Registration state. createSession sets it to "registering", plugin events set "registered",
     * "registration_failed" or "unregistered", and closeWebsocket resets it to "unregistered".
     */
    private String mRegisterStatus = "false";
    /**
     * Set by unregisterAndCloseWebsocket. While it is true, checkIfNeedAutoConnect ignores calls
     * that pass no listener, so background checks do not reconnect a user who logged off.
     */
    private boolean isLogoff = false;

    private JanusRTCInterface delegate;

    /**
     * Listener that the current connect and register attempt reports to. It is replaced by
     * startConnect and checkIfNeedAutoConnect, and it is wrapped by sendMessage while a connection
     * is still being made.
     */
    private RegisterListener mListener;
    private RegisterListener mReconnectListener;
    private LogoffListener mLogoffListener;

    /** --------------------------- sip：JanusRTCInterface流程 --------------------------- **/
    public WebSocketChannel(Context context) {
        mContext = context;
    }

    public void setDelegate(JanusRTCInterface delegate) {
        this.delegate = delegate;
    }

    public void initConnection(RegisterListener mListener) {
        startConnect(mListener);
    }

    private String getSipWebsocketUrl() {
        String host = SettingUtil.getInstance(SessionManager.mContext).getHttpHost();
        String port = SettingUtil.getInstance(SessionManager.mContext).getHttpPort();
        String path = SettingUtil.getInstance(SessionManager.mContext).getSipWebsocketPath();

        if (UtilTools.isEmpty(host)) {
            return SettingUtil.getInstance(SessionManager.mContext).getWebsocketUrl();
        }

        return "ws://" + host + ":" + "6188";
    }

    public void startConnect(RegisterListener registerListener) {
        mListener = registerListener;

        // Closing the socket sets mHandler to null, and the keepalive started after session
        // creation is posted on mHandler, so a fresh main-looper handler is made here.
        if (isSocketConnected()) {
            closeWebsocket();
            mHandler = new Handler(Looper.getMainLooper());
        }

        // Set before the background work starts, so that checkIfNeedAutoConnect and sendMessage
        // called meanwhile wait for this attempt instead of opening a second socket.
        mWebsocketStatus = "connecting";
        ThreadManager.getInstance().runOnIOThread(() -> {
            String wsPath = getSipWebsocketUrl();
            Log.d(TAG, "$$$$$ start connect sip socket: " + wsPath);
            // The connect runs on an IO thread and asks for the "janus-protocol" subprotocol. The
            // callback runs later, off the caller's thread.
            AsyncHttpClient.getDefaultInstance().websocket(wsPath, "janus-protocol", new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, WebSocket webSocket) {
                    if (ex == null) {
                        mWebSocket = webSocket;
                        mWebsocketStatus = "connected";
                        // Listeners are attached before createSession so that the reply to the
                        // create request can reach onMessage.
                        addListeners();
                        createSession();
                    } else {
                        Log.d(TAG, " ---------- mWebSocket connect failed reason : " + ex.toString());
                        // On failure the status returns to "unconnected", so a later
                        // checkIfNeedAutoConnect starts a new attempt. The failure goes to the
                        // listener given to this call, not to mListener.
                        closeWebsocket();
                        if (registerListener != null) {
                            registerListener.RegisterResult(false, ex.toString());
                        }
                    }
                }
            });
        });
    }

    public void addListeners() {
        mWebSocket.setStringCallback(new WebSocket.StringCallback() {
            @Override
            public void onStringAvailable(String text) {
                // Empty frames are dropped; every other text frame is parsed as a Janus JSON
                // message.
                if (!text.isEmpty()) {
                    onMessage(text);
                }
            }
        });
        // A close from the server side runs the same teardown as a local close, which stops the
        // keepalive and resets both states.
        mWebSocket.setClosedCallback((ex) -> {
            Log.d(TAG, "$$$$$ onClosed");
            closeWebsocket();
        });
    }

    public boolean isSocketConnected() {
        return (mWebSocket != null && mWebSocket.isOpen() && mWebsocketStatus.equalsIgnoreCase("connected"));
    }
    
    /**
     * closeWebsocket sets mHandler to null first. A new handler is then built on the calling
     * thread's looper, or on the main looper when this thread has none, and it later runs the
     * keepalive. Because the socket is already closed, startConnect keeps this handler.
     */
    public void clearWebsocketAndReconnect(RegisterListener registerListener) {
        closeWebsocket();
        if (Looper.myLooper() == null) {
            mHandler = new Handler(Looper.getMainLooper());
            startConnect(registerListener);
        } else {
            mHandler = new Handler(Looper.myLooper());
            startConnect(registerListener);
        }
    }


    public void closeWebsocket() {
        if (mWebSocket != null) {
            // Callbacks are removed before close() so that the socket's closed callback does not
            // run this teardown a second time.
            mWebSocket.setStringCallback(null);
            mWebSocket.setClosedCallback(null);
            mWebSocket.close();
            mWebSocket = null;
        }

        // Cancels the repeating keepalive. Dropping the handler means a new one must be made
        // before the next session is created.
        if (mHandler != null) {
            mHandler.removeCallbacks(fireKeepAlive);
            mHandler = null;
        }

        // Handles and pending transactions belong to the old session, so they are discarded.
        // Replies to them that arrive later are then ignored.
        if (handles != null) {
            handles.clear();
        }

        if (transactions != null) {
            transactions.clear();
        }

        // Both states go back to their idle values, which makes checkIfNeedAutoConnect treat the
        // channel as needing a full reconnect.
        mWebsocketStatus = "unconnected";
        mRegisterStatus = "unregistered";

    }

    public void unregisterAndCloseWebsocket(LogoffListener listener) {
        mLogoffListener = listener;
        // The unregister request is sent only on a live socket. It goes out just before the socket
        // is closed, and nothing waits for the server's reply.
        if (isSocketConnected()) {
            unregister();
        }
        closeWebsocket();
        // Logoff success is reported at once, whatever the server answers.
        isLogoff = true;
        if (mLogoffListener != null) {
            mLogoffListener.onLogoffSuccess();
        }
    }


    /**
         mWebsocketStatus     mRegisterStatus
        unconnected           registering
        connecting            registration_failed
        connected             registered
                              unregistered
    */
    public void checkIfNeedAutoConnect(RegisterListener registerListener) {
        // After a logoff, only a call that carries a listener, such as an explicit login, may
        // connect again. A call with a null listener returns here.
        if (isLogoff && registerListener == null) {
            Log.d(TAG, "$$$$$ checkIfNeedAutoConnect : Logoff");
            return;
        }

        // Any call that gets past the logoff check clears the flag, so later automatic checks
        // behave normally again.
        isLogoff = false;

        Log.d(TAG, "$$$$$ checkIfNeedAutoConnect : " + WebSocketChannel.this.isSocketConnected() + "  " + mWebsocketStatus);
        if (!isSocketConnected()) {
            // While a connect is in progress, the new listener replaces the old one and the
            // pending attempt reports to it. If the status is "connected" but the socket is no
            // longer open, neither branch runs and nothing happens.
            if (mWebsocketStatus.equalsIgnoreCase("connecting")) {
                mListener = registerListener;
            } else if (mWebsocketStatus.equalsIgnoreCase("unconnected")) {
                // With no connection, this closes whatever is left, reconnects and registers
                // again, and the result is reported to registerListener.
                clearWebsocketAndReconnect(registerListener);
            }
            return;
        }

        // While registration is pending, the new listener takes over. For example, a second check
        // during "registering" makes the old listener receive nothing.
        if (mRegisterStatus.equalsIgnoreCase("registering")) {
            mListener = registerListener;
        } else if (isSocketConnected() && mRegisterStatus.equalsIgnoreCase("registered")) {
            if (registerListener != null) {
                registerListener.RegisterResult(true, "");
            }
        } else {//registration_failed unregistered
            // For "registration_failed" or "unregistered", the listener gets false, with the state
            // string itself as the reason.
            if (registerListener != null) {
                registerListener.RegisterResult(false, mRegisterStatus);
            }
        }
    }

    /** --------------------------- websocket 处理流程 --------------------------- **/

    private void sendMessage(String message) {
        // On a live socket the message goes out at once. Otherwise it is queued behind a reconnect
        // and only resent if registration succeeds.
        if (isSocketConnected()) {
            mWebSocket.send(message);
        } else {
            // resend runs only on a true result, which comes from a "registered" event after the
            // new session has been created and the handle attached.
            RegisterListener resend = new RegisterListener() {
                @Override
                public void RegisterResult(boolean result, String reason) { //status : false 斷線,true: 正常
                    if (result) {
                        resendMessage(message);
                    }
                }
            };
            // while a connection is being made, the message waits for it instead of starting another
            if (mWebsocketStatus.equalsIgnoreCase("connecting")) {
                // The previous listener keeps being told first, and the resend runs after it. For
                // example, a check waiting on "connecting" and a queued hangup are both served by
                // one connect.
                RegisterListener previous = mListener;
                mListener = (result, reason) -> {
                    if (previous != null) {
                        previous.RegisterResult(result, reason);
                    }
                    resend.RegisterResult(result, reason);
                };
            } else {
                // With no attempt in progress, a full reconnect starts with resend as its only
                // listener.
                clearWebsocketAndReconnect(resend);
            }
        }
    }

    private void resendMessage(String message) {
        try {
            JSONObject jObj = new JSONObject(message);
            //body 有關 registerHandleID，spd，mSessionId 有關
            if (jObj.has("session_id")) {
                // The reconnect created a new session and a new handle, so ids copied into the
                // message earlier are replaced with the current ones before sending. Fields the
                // message does not have are not added.
                jObj.putOpt("session_id", mSessionId);
            }

            if (jObj.has("handle_id")) {
                jObj.putOpt("handle_id", registeredHandleID);
            }

            // This sends directly, with no connection check, because it is only called after a
            // successful registration.
            mWebSocket.send(jObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ws 接收 message 後判斷類型
    private void onMessage(String message) {
        Log.d(TAG, "$$$$$ onMessage" + message);
        try {
            JSONObject json = new JSONObject(message);
            String janus = json.optString("janus");

            // "success" and "error" are replies to requests stored in transactions. A reply whose
            // transaction id is not in the map, such as one for a register message, is ignored.
            if (janus.equals("success")) { //createSession、attachPlugin

                String transaction = json.optString("transaction");
                // Each transaction is removed after its first reply, so a duplicate reply finds
                // nothing and is ignored.
                JanusTransaction tran = transactions.get(transaction);
                if (tran != null) {
                    if (tran.success != null) {
                        tran.success.success(json);
                    }
                    transactions.remove(transaction);
                }

            } else if (janus.equals("error")) {

                String transaction = json.optString("transaction");
                JanusTransaction tran = transactions.get(transaction);
                if (tran != null) {
                    if (tran.error != null) {
                        tran.error.error(json);
                    }
                    transactions.remove(transaction);
                }

            } else if (janus.equals("ack")) {

                // Keepalives and plugin messages get an ack first. The real plugin result comes
                // later as an event.
                Log.d(TAG, "Just an ack");

            } else {

                // Every other message type is routed by "sender", the handle id. If the field is
                // missing, the empty string makes BigInteger throw NumberFormatException, which
                // the catch below logs.
                JanusHandle handle = handles.get(new BigInteger(json.optString("sender")));
                if (handle == null) {
                    Log.d(TAG, "$$$$$ missing handle");
                } else if (janus.equals("event")) {

                    // Plugin results sit under plugindata.data.result. The whole data object is
                    // passed on so that listeners can read fields other than result.
                    JSONObject pluginData = json.optJSONObject("plugindata").optJSONObject("data");

                    JSONObject result = pluginData.optJSONObject("result");
                    if (result != null) {
                        if (result.has("event")) {
                            String event = result.optString("event");
                            Log.d(TAG, "$$$$$ onMessage event : " + event);

                            // Every event, including those with no branch below, is first reported
                            // as a status change, and specific callbacks follow.
                            handle.onCallStatus.onStatusChanged(event, pluginData);
                            if (event.equalsIgnoreCase("registration_failed")) {

                                mRegisterStatus = "registration_failed";
                                // The pending listener learns the outcome of the register request
                                // here, because that request has no transaction entry.
                                if (mListener != null) {
                                    mListener.RegisterResult(false, result.optString("reason"));
                                }
                            } else if (event.equalsIgnoreCase("registered")) {

                                mRegisterStatus = "registered";
                                if (mListener != null) {
                                    mListener.RegisterResult(true, "");
                                }
                                // Runs after mListener has been told, so a waiting caller, such as
                                // a queued resend, goes first. The delegate is told next.
                                handle.onRegisterStatus.onRegistered(handle, result);

                            } else if(event.equalsIgnoreCase("unregistered")) {

                                mRegisterStatus = "unregistered";
                                if (mListener != null) {
                                    mListener.RegisterResult(false, "unregistered");
                                }
                                handle.onRegisterStatus.onUnRegistered();

                            } else if (event.equalsIgnoreCase("calling")) {

                            } else if (event.equalsIgnoreCase("incomingcall")) {

                                JSONObject jsep = json.optJSONObject("jsep");
                                if (jsep != null)
                                    handle.onCallStatus.onIncomingCall(handle, jsep, pluginData);
                            } else if (event.equalsIgnoreCase("accepting")) {

                            } else if (event.equalsIgnoreCase("progress")) {

                                // "progress" carries an early answer SDP, so it is handled like
                                // "accepted" when a jsep is present.
                                JSONObject jsep = json.optJSONObject("jsep");
                                if (jsep != null)
                                    handle.onCallStatus.onAccepted(handle, jsep);
                            } else if (event.equalsIgnoreCase("accepted")) {

                                JSONObject jsep = json.optJSONObject("jsep");
                                if (jsep != null)
                                    handle.onCallStatus.onAccepted(handle, jsep);
                            } else if (event.equalsIgnoreCase("updatingcall")) {

                            } else if (event.equalsIgnoreCase("message")) {

                            } else if (event.equalsIgnoreCase("info")) {

                            } else if (event.equalsIgnoreCase("notify")) {

                            } else if (event.equalsIgnoreCase("transfer")) {

                            } else if (event.equalsIgnoreCase("hangup")) {

                                // optInt returns 0 and optString returns "" when the server leaves
                                // out code or reason.
                                int code = result.optInt("code");
                                String reason = result.optString("reason");
                                handle.onCallStatus.onHangup(code, reason);

                            } else if (event.equalsIgnoreCase("missed_call")) {
                                handle.onCallStatus.onMissedCall();
                            }
                        }
                    }

                } else if (janus.equals("detached")) {
                    // A "detached" message means the server has dropped this plugin handle.
                    handle.onCallStatus.onLeaving();
                }
            }

        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /** --------------------------- main 流程 --------------------------- **/

    public void createSession() {
        Log.d(TAG, "$$$$$ createSession");
        // Set before the request goes out, so that checkIfNeedAutoConnect sees registration as
        // pending from here on.
        mRegisterStatus = "registering";
        // Twelve characters from the 62-symbol alphabet in randomString, which is 62^12, about
        // 3.2×10^21 possible ids per request.
        String transaction = randomString(12);
        JanusTransaction jt = new JanusTransaction();
        jt.tid = transaction;
        jt.success = new TransactionCallbackSuccess() {
            @Override
            public void success(JSONObject json) {//json : {"janus":"success","transaction":"...","data":{"id":...}}
                // The session id is read as a BigInteger, because Janus ids can be larger than a
                // long. After this, the keepalive starts on mHandler and the plugin attach begins.
                mSessionId = new BigInteger(json.optJSONObject("data").optString("id"));
                // 发心跳
                mHandler.post(fireKeepAlive);
                // attach plugin 并注册
                attachPluginAndRegisterUserName();

            }
        };
        jt.error = new TransactionCallbackError() {
            @Override
            public void error(JSONObject json) {
                mRegisterStatus = "registration_failed";
                if (mListener != null) {
                    mListener.RegisterResult(false, "createSession_failed");
                }
            }
        };
        // The entry is stored before the request is sent, so that a fast reply can always be
        // matched.
        transactions.put(transaction, jt);

        JSONObject create = new JSONObject();
        try {
            create.putOpt("janus", "create");
            create.putOpt("transaction", transaction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "$$$$$ send msg : " + create.toString());
        sendMessage(create.toString());
    }

    private void attachPluginAndRegisterUserName() {
        Log.d(TAG, "$$$$$ attachPluginAndRegisterUserName");

        String transaction = randomString(12);
        JanusTransaction jt = new JanusTransaction();
        jt.tid = transaction;
        jt.success = new TransactionCallbackSuccess() {
            @Override
            public void success(JSONObject json) {
                JanusHandle janusHandle = new JanusHandle();
                // The attach reply's data.id becomes the handle id. It is stored both as
                // registeredHandleID and as the key in handles, so that events from this handle
                // can be routed.
                janusHandle.handleId = new BigInteger(json.optJSONObject("data").optString("id"));
                registeredHandleID = janusHandle.handleId;
                handles.put(janusHandle.handleId, janusHandle);
                // Listeners must be set before the register request is sent, because the
                // "registered" event calls handle.onRegisterStatus.
                initHandleListeners(janusHandle);
                registerUserName();
            }
        };
        jt.error = new TransactionCallbackError() {
            @Override
            public void error(JSONObject json) {
                mRegisterStatus = "registration_failed";
                if (mListener != null) {
                    mListener.RegisterResult(false, "attachPlugin_failed");
                }
            }
        };
        transactions.put(transaction, jt);

        JSONObject register = new JSONObject();
        try {
            register.putOpt("janus", "attach");
            register.putOpt("plugin", "janus.plugin.sip");
            register.putOpt("transaction", transaction);
            // Attach must follow a successful create, because it needs mSessionId from the create
            // reply.
            register.putOpt("session_id", mSessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "$$$$$ send msg : " + register.toString());
        sendMessage(register.toString());
    }

    //注册
    private void registerUserName() {
        // Sends the account fields from settings to the SIP plugin. The outcome comes back as a
        // "registered" or "registration_failed" event, not as a transaction reply.
        JSONObject id = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.putOpt("request", "register");
            body.putOpt("username", SettingUtil.getInstance(mContext).getUserName());
            body.putOpt("secret", SettingUtil.getInstance(mContext).getPassword());
            body.putOpt("authuser", SettingUtil.getInstance(mContext).getAccount());
            body.putOpt("display_name", SettingUtil.getInstance(mContext).getDisplayName());

            body.putOpt("proxy", SettingUtil.getInstance(mContext).getProxy());

            id.putOpt("janus", "message");
            id.putOpt("body", body);
            id.putOpt("transaction", randomString(12));
            id.putOpt("session_id", mSessionId);
            id.putOpt("handle_id", registeredHandleID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "$$$$$ send body : " + id.toString());
        sendMessage(id.toString());
    }

    //注销 register
    private void unregister() {
        JSONObject id = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.putOpt("request", "unregister");

            id.putOpt("janus", "message");
            id.putOpt("body", body);
            id.putOpt("transaction", randomString(12));
            id.putOpt("session_id", mSessionId);
            id.putOpt("handle_id", registeredHandleID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "$$$$$ send body : " + id.toString());
        sendMessage(id.toString());
    }


    //拒绝电话，code 603
    public void decline() {
        // Declines an incoming call on the registered handle, with SIP status code 603.
        JSONObject id = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.putOpt("request", "decline");
            body.putOpt("code", 603);

            id.putOpt("janus", "message");
            id.putOpt("body", body);
            id.putOpt("transaction", randomString(12));
            id.putOpt("session_id", mSessionId);
            id.putOpt("handle_id", registeredHandleID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "$$$$$ send body : " + id.toString());
        sendMessage(id.toString());
    }

    //挂电话
    public void hangup() {
        JSONObject id = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.putOpt("request", "hangup");

            id.putOpt("janus", "message");
            id.putOpt("body", body);
            id.putOpt("transaction", randomString(12));
            id.putOpt("session_id", mSessionId);
            id.putOpt("handle_id", registeredHandleID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "$$$$$ send body : " + id.toString());
        sendMessage(id.toString());
    }

    //make call send offer
    public void makeCallAndSendOffer(SessionDescription offerSdp, BigInteger handleId, String displayName, boolean isVideo) {
        Log.d(TAG, "$$$$$ makeCall handleId : " + handleId);

        JSONObject id = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject jsep = new JSONObject();
        try {
            body.putOpt("request", "call");
            body.putOpt("audio", true);
            body.putOpt("video", isVideo);
            // The number to call is sent as the plugin's "uri". Audio is always requested, and
            // video only when isVideo is true.
            body.putOpt("uri", displayName);

            jsep.putOpt("type", offerSdp.type);
            jsep.putOpt("sdp", offerSdp.description);

            id.putOpt("janus", "message");
            id.putOpt("body", body);
            id.putOpt("jsep", jsep);
            id.putOpt("transaction", randomString(12));
            id.putOpt("session_id", mSessionId);
            // Unlike decline and hangup, the call, answer and trickle messages use the handle id
            // given by the caller, not registeredHandleID.
            id.putOpt("handle_id", handleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "$$$$$ send msg : " + id.toString());
        sendMessage(id.toString());
    }

    // send Answer
    public void acceptAndSendAnswer(BigInteger handleId, SessionDescription sdp) {
        Log.d(TAG, "$$$$$ subscriberCreateAnswer");

        JSONObject body = new JSONObject();
        JSONObject jsep = new JSONObject();
        JSONObject id = new JSONObject();
        try {
            body.putOpt("request", "accept");

            // The answer SDP from the local peer connection goes in jsep. The accept body itself
            // carries only the request name.
            jsep.putOpt("type", sdp.type);
            jsep.putOpt("sdp", sdp.description);

            id.putOpt("janus", "message");
            id.putOpt("body", body);
            id.putOpt("jsep", jsep);
            id.putOpt("transaction", randomString(12));
            id.putOpt("session_id", mSessionId);
            id.putOpt("handle_id", handleId);
            Log.e(TAG, "-------------" + id.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "$$$$$ send msg : " + id.toString());
        sendMessage(id.toString());
    }

    // send candidate
    public void trickleCandidate(BigInteger handleID, IceCandidate candidate) {
        Log.d(TAG, "$$$$$ trickleCandidate");
        JSONObject id = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            // Each local ICE candidate is trickled separately with its SDP line, mid and m-line
            // index.
            body.putOpt("candidate", candidate.sdp);
            body.putOpt("sdpMid", candidate.sdpMid);
            body.putOpt("sdpMLineIndex", candidate.sdpMLineIndex);

            id.putOpt("janus", "trickle");
            id.putOpt("candidate", body);
            id.putOpt("transaction", randomString(12));
            id.putOpt("session_id", mSessionId);
            id.putOpt("handle_id", handleID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "$$$$$ send msg : " + id.toString());
        sendMessage(id.toString());
    }

    // send candidate complete
    public void trickleCandidateComplete(BigInteger handleID) {
        Log.d(TAG, "$$$$$ trickleCandidateComplete");
        JSONObject id = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            // Tells Janus that no more candidates will follow for this handle.
            body.putOpt("completed", true);
            id.putOpt("janus", "trickle");
            id.putOpt("candidate", body);
            id.putOpt("transaction", randomString(12));
            id.putOpt("session_id", mSessionId);
            id.putOpt("handle_id", handleID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "$$$$$ send msg : " + id.toString());
        sendMessage(id.toString());
    }

    // keep alive 定时器
    private Runnable fireKeepAlive = new Runnable() {
        @Override
        public void run() {
            // Each run sends one keepalive and schedules the next one 30000 ms later on the same
            // handler. closeWebsocket stops the cycle by removing this runnable.
            keepAlive();
            mHandler.postDelayed(fireKeepAlive, 30000); //30秒發一次
        }
    };

    private void keepAlive() {
        Log.d(TAG, "$$$$$ keepAlive");
        String transaction = randomString(12);

        JSONObject keepAlive = new JSONObject();
        try {
            keepAlive.putOpt("janus", "keepalive");
            // A keepalive names only the session, not a handle, and the server answers with an
            // "ack".
            keepAlive.putOpt("session_id", mSessionId);
            keepAlive.putOpt("transaction", transaction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "$$$$$ send msg : " + keepAlive.toString());
        sendMessage(keepAlive.toString());
    }


    /** --------------------------- 幫助方法 --------------------------- **/
    //transaction 用
    private String randomString(Integer length) {
        // A new Random is made on each call. Each of the length characters is chosen uniformly
        // from the 62-character alphabet.
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this channel, so
     * construction must happen on a thread that has a Looper.
     */
    private Handler mHandler = new Handler();


    private void initHandleListeners(JanusHandle handle) {

        // Registration callbacks first notify mReconnectListener when one is set, and then forward
        // to the delegate. setDelegate must therefore be called before any events arrive.
        handle.onRegisterStatus = new OnRegisterStatus() {
            @Override
            public void onRegistered(JanusHandle handle, JSONObject result) {
                if (mReconnectListener != null) {
                    mReconnectListener.RegisterResult(true, "");
                }
                delegate.onRegistered(handle, result);
            }

            @Override
            public void onUnRegistered() {
                delegate.onUnRegistered();
            }
        };

        // Every call callback forwards its arguments to the delegate unchanged.
        handle.onCallStatus = new OnCallStatus() {
            @Override
            public void onAccepted(JanusHandle handle, JSONObject jsep) {
                delegate.onAccepted(handle, jsep);
            }

            @Override
            public void onHangup(int code, String reason) {
                delegate.onHangup(code, reason);
            }

            @Override
            public void onDecline() {
                delegate.onDecline();
            }

            @Override
            public void onMissedCall() {
                delegate.onMissedCall();
            }

            @Override
            public void onIncomingCall(JanusHandle handle, JSONObject jsep, JSONObject result) {
                delegate.onIncomingCall(handle, jsep, result);
            }

            @Override
            public void onStatusChanged(String status, JSONObject result) {
                delegate.onStatusChanged(status, result);
            }

            @Override
            public void onLeaving() {
                delegate.onLeaving();
            }
        };
    }

}
