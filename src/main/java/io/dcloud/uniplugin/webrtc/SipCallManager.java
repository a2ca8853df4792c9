/*
 * Runs SIP audio and video calls by joining a WebSocketChannel, which carries the signaling and
 * reports its events back here as delegate, to the shared PeerConnectionClient, which handles the
 * media and reports back through PeerConnectionEvents. For an outgoing call, makeCall stores the
 * target and starts an offer; offerSideOnLocalDescription sends it, and onAccepted applies the
 * answer. For an incoming call, onIncomingCall caches the offer and handle; acceptIncomingCall
 * builds the connection and answer, and answerSideOnLocalDescription sends it back. Hangup,
 * decline and missed-call events all reset state through clearSource. initPeerConnectionClient and
 * createRenders must run before any call, and registration must have set the handle id before
 * makeCall.
 */
package io.dcloud.uniplugin.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.base.SdpUtil;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.ui.listeners.LogoffListener;

import java.math.BigInteger;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

public class SipCallManager implements JanusRTCInterface, PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = "SipCallManager";
    /**
     * Lazily created single instance shared by every caller of getInstance.
     */
    private static SipCallManager sInstance;
    private UniJSCallback registerCallBack;
    private Context mContext;
    /**
     * Trimmed copy of the pending incoming offer. Non-null means a call is waiting, which
     * acceptIncomingCall, declineIncomingCall and remoteEnableVideo all test.
     */
    private JSONObject mCurIncomingCallJsep;
    private JanusHandle mCurIncomingCallJH;

    /**
     * Peer number shown for the current call; clearSource resets it to an empty string, not null.
     */
    private String oppositePeerNumber;
    private WebSocketChannel mWebSocketChannel;
    /**
     * Set in onRegistered and used by makeCall; it stays null until registration succeeds.
     */
    private BigInteger mRegisteredHandleID;//注册时的handle Id
    private OnStatusChanged onStatusChanged;
    private OnIncomingCallListener incomingCallListener;
    private VideoCapturer videoCapturer;
    public static final String CALL_TYPE_INCOMING = "IncomingCall";
    public static final String CALL_TYPE_OUTGOING = "OutGoing";

    /**
     * 当前呼叫类型
     */
    private String mCallType;

    /**
     * 当前通话的对端sip号码
     */
    private String mCallSipUri;

    /**
     * 当前通话状态
     */
    private String mStatus;

    /**
     * 呼叫是否携带视频
     */
    private boolean mCallVideoEnable = true;

    /**
     * One EGL context shared by both renderers and by every peer connection created here.
     */
    private EglBase rootEglBase;
    private SurfaceViewRenderer mLocalRender, mRemoteRender;

    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    /**
     * Static, so it outlives any one instance; the constructor fills it, and isSpeakerphoneOn and
     * deviceChangeToHeadPhone fetch it again from their context if it is null.
     */
    private static AudioManager mAudioManager;

    private SipCallManager(Context context) {
        mContext = context;
        rootEglBase = EglBase.create();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only the first caller's context is kept; the context argument of later calls is ignored once
     * the instance exists.
     */
    public static SipCallManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SipCallManager(context);
        }
        return sInstance;
    }

    /**
     * Needed before makeCall or acceptIncomingCall, which use peerConnectionClient without a null
     * check.
     */
    public void initPeerConnectionClient() {
        createPeerConnectionClient();
    }

    public void setRegisterCallBack(UniJSCallback callBack) {
        this.registerCallBack = callBack;
    }

    public UniJSCallback getRegisterCallBack() {
        return this.registerCallBack;
    }

    /**
     * Both renderers are initialised on rootEglBase. Call this before a call starts, because the
     * local renderer is passed into createPeerConnection; null views are skipped.
     */
    public void createRenders(SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
        this.mRemoteRender = remoteRender;
        this.mLocalRender = localRender;
        createLocalRender();
        createRemoteRender();
    }

    /**
     * The first call creates the channel and registers this object as its delegate, so signaling
     * events come back here. Later calls reuse that channel and only ask it to reconnect if
     * needed.
     */
    public void connectWebsocket(RegisterListener listener) {
        if (mWebSocketChannel == null) {
            mWebSocketChannel = new WebSocketChannel(mContext);
            mWebSocketChannel.setDelegate(this);
            mWebSocketChannel.initConnection(listener);
        } else {
            mWebSocketChannel.checkIfNeedAutoConnect(listener);
        }
    }

    /**
     * Does nothing if connectWebsocket was never called.
     */
    public void logoff(LogoffListener logoffListener) {
        if (mWebSocketChannel != null) {
            mWebSocketChannel.unregisterAndCloseWebsocket(logoffListener);
        }
    }

    public void checkIfNeedAutoConnect() {
        if (mWebSocketChannel != null) {
            mWebSocketChannel.checkIfNeedAutoConnect(null);
        }
    }

    private void createRemoteRender() {
        if (mRemoteRender != null) {
            mRemoteRender.init(rootEglBase.getEglBaseContext(), null);
        }
    }

    /**
     * Its result is the flag passed to Camera1Enumerator when camera1 is used.
     */
    private boolean captureToTexture() {
        return true;
    }

    private void createLocalRender() {
        if (mLocalRender != null) {
            mLocalRender.init(rootEglBase.getEglBaseContext(), null);
            mLocalRender.setEnableHardwareScaler(true);
        }
    }

    /**
     * Builds the factory only once; later calls keep the existing client and its fixed parameters,
     * which name H264 for video and opus for audio.
     */
    private void createPeerConnectionClient() {
        if (peerConnectionClient == null) {
            peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(false, 960, 1280, 30, "H264", true, 0, "opus", false, false, false, false, false);
            peerConnectionClient = PeerConnectionClient.getInstance();
            peerConnectionClient.createPeerConnectionFactory(mContext, peerConnectionParameters, this);
        }
    }

    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(mContext);
    }

    /**
     * Makes two passes over the devices: front-facing cameras first, then all others. It returns
     * the first capturer that is created, or null if every attempt fails or no device is listed.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        Log.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Log.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        Log.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Log.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;

        // Uses the camera2 API whenever the device supports it, otherwise camera1; either path
        // yields null when no camera opens.
        if (useCamera2()) {
            Log.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(mContext));
        } else {
            Log.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
        }
        if (videoCapturer == null) {
            Log.e(TAG, "Failed to open camera");
            return null;
        }

        return videoCapturer;
    }


    //#################################### PeerConnnection #####################################
    private void offerPeerConnection(final BigInteger handleID, boolean enableVideo) {
        Log.e(TAG, "$$$$ offerPeerConnection" );
        // The capturer may be null when no camera opens; it is passed on unchanged.
        videoCapturer = createVideoCapturer();
        peerConnectionClient.createPeerConnection(rootEglBase.getEglBaseContext(), mLocalRender, videoCapturer, handleID, true, enableVideo);
        peerConnectionClient.setVideoEnabled(enableVideo);
        // The offer comes back asynchronously through offerSideOnLocalDescription, which sends it
        // together with the fields stored in makeCall.
        peerConnectionClient.createOffer(handleID);
    }

    //发送Dtmf信号
    public boolean sendDtmf(String tone) {
        // Returns false when the client was never created.
        if (peerConnectionClient != null) {
            return peerConnectionClient.sendDtmf(tone);
        }
        return false;
    }

    /**
     * The context is used only when the static AudioManager is still null.
     */
    public boolean isSpeakerphoneOn(Context context) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager.isSpeakerphoneOn();
    }

    public void changeToSpeaker(Context context) {
        // Resets routing first, setting communication mode and turning both SCO and speaker off,
        // so that the speaker is the only output turned on afterwards.
        deviceChangeToHeadPhone(context);
        mAudioManager.setSpeakerphoneOn(true);
    }

    //切换到蓝牙
    public void changeToBlueTooth(Context context) {


        // Runs the same reset as changeToSpeaker before starting SCO, so the speaker is off while
        // Bluetooth is in use.
        deviceChangeToHeadPhone(context);
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
    }


    //切换到手机
    public void deviceChangeToHeadPhone(Context context) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // Communication mode is set before routing changes, and every switch method passes through
        // here.
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setSpeakerphoneOn(false);
    }


    /**
     * The call fields are stored before the offer starts, because offerSideOnLocalDescription
     * reads mCallSipUri and mCallVideoEnable. For example, "(555) 12-34" with no scheme and no "@"
     * becomes "sip:5551234@" followed by the configured host and port.
     */
    public void makeCall(String peerNumberValue, boolean enableVideo) {
        mCallType = CALL_TYPE_OUTGOING;
        oppositePeerNumber = peerNumberValue;
        mCallVideoEnable = enableVideo;
        mCallSipUri = SipUtil.makeValidSipUri(peerNumberValue, mContext);
        offerPeerConnection(mRegisteredHandleID, enableVideo);
    }

    /**
     * 发送挂断请求
     */
    public void hangupCall() {
        // Local state is not cleared here; that happens in onHangup.
        mWebSocketChannel.hangup();
    }

    /**
     * 接听来电
     */
    public void acceptIncomingCall() {
        // Acts only while an incoming offer is cached. Video is enabled only if that offer's SDP
        // has a video section; the answer is produced asynchronously and sent in
        // answerSideOnLocalDescription.
        if (mCurIncomingCallJsep != null) {
            videoCapturer = createVideoCapturer();
            peerConnectionClient.createPeerConnection(rootEglBase.getEglBaseContext(), mLocalRender, videoCapturer, mCurIncomingCallJH.handleId, false, remoteEnableVideo());
            peerConnectionClient.setVideoEnabled(remoteEnableVideo());
            answerSideHandleRemoteJsep(mCurIncomingCallJH.handleId, mCurIncomingCallJsep);
        }
    }

    /**
     * A plain substring test: an SDP with only an "m=audio" line gives false, as does an empty SDP
     * or having no pending call.
     */
    public boolean remoteEnableVideo() {
        if (mCurIncomingCallJsep != null) {
            String sdp = mCurIncomingCallJsep.optString("sdp");
            if (!TextUtils.isEmpty(sdp)) {
                return sdp.contains("m=video");
            }
        }
        return false;
    }

    /**
     * These three getters delegate with no null check, so initPeerConnectionClient must have run.
     */
    public boolean isVideoCapturing() {
        return peerConnectionClient.isVideoCapturing();
    }

    public boolean videoEnable() {
        return peerConnectionClient.isVideoEnable();
    }

    public boolean audioEnable() {
        return peerConnectionClient.isAudioEnable();
    }

    /**
     * 拒绝来电
     */
    public void declineIncomingCall() {
        // Ignored when no incoming offer is pending; state is reset later in onDecline.
        if (mCurIncomingCallJsep != null) {
            mWebSocketChannel.decline();
        }
    }

    public void stopVideo() {
        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
        }
    }

    public void startVideo() {
        if (peerConnectionClient != null) {
            peerConnectionClient.startVideoSource();
        }
    }

    public void switchCamera() {
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
        }
    }

    public void setAudioEnable(boolean enable) {
        if (peerConnectionClient != null) {
            peerConnectionClient.setAudioEnabled(enable);
        }
    }

    /**
     * true maps to startVideo and false to stopVideo; nothing happens before the client exists.
     */
    public void setVideoCapture(boolean enable) {
        if (peerConnectionClient != null) {
            if (enable) {
                startVideo();
            } else {
                stopVideo();
            }
        }
    }

    public void setVideoEnable(boolean enable) {
        if (peerConnectionClient != null) {
            peerConnectionClient.setVideoEnabled(enable);
        }
    }

    public void setLocalVideoEnable(boolean enable) {
        if (peerConnectionClient != null) {
            peerConnectionClient.setLocalVideoEnabled(enable);
        }
    }

    /**
     * Listeners get the raw jsep, not the trimmed copy kept in mCurIncomingCallJsep.
     */
    public interface OnIncomingCallListener {

        /**
         * sip 收到来电时
         */
        void onIncomingCall(JanusHandle mCurIncomingCallJH, JSONObject jsep, JSONObject incoming);
    }

    public interface OnStatusChanged {
        void onStatusChanged(String eventName, JSONObject handle);
    }

    //#########################################	JanusRTCInterface 实现方法	#########################################

    /**
     * 接听侧需要，收到对端的offer SDP 后，设置自身的Remote SDP后执行 answer 后的回调
     *
     * @param jsep:    包含对端的 Offer SDP
     */
    @Override
    public void answerSideHandleRemoteJsep(BigInteger handleId, JSONObject jsep) {
        Log.d(TAG, "$$$$ 4、answerSideHandleRemoteJsep" );
        // The jsep "type" string, for example "offer", is mapped to the WebRTC enum before the SDP
        // is wrapped.
        SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(jsep.optString("type"));
        String sdp = jsep.optString("sdp");
        SessionDescription sdpDescription = new SessionDescription(type, sdp);
        // The client sets the remote offer and creates an answer, which comes back through
        // answerSideOnLocalDescription.
        peerConnectionClient.answerSideSetRemoteDescriptionAndCreateAnswer(handleId, sdpDescription);
    }

    /**
     * 发起侧需要，收到对端的answer SDP 后，设置自身的Remote SDP
     *
     * @param jsep:    包含对端的 Answer SDP
     */
    @Override
    public void offerSideHandleRemoteJsep(BigInteger handleId, JSONObject jsep) {
        SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(jsep.optString("type"));
        String sdp = jsep.optString("sdp");
        SessionDescription sdpDescription = new SessionDescription(type, sdp);
        // The offer side only applies the remote answer here; nothing more is sent in reply.
        peerConnectionClient.setRemoteDescription(handleId, sdpDescription);
    }

    @Override
    public void onStatusChanged(String eventName, JSONObject handle) {
        // mStatus keeps the latest event name, and the listener is notified before the ringtone is
        // handled.
        mStatus = eventName;
        if (onStatusChanged != null) {
            onStatusChanged.onStatusChanged(eventName, handle);
        }
        // The ringtone plays only for "incomingcall" (case-insensitive), so any later status event
        // stops the ringing.
        if (eventName.equalsIgnoreCase("incomingcall")) {
            MediaPlayerManager.instance().startPlay(mContext);
        } else {
            MediaPlayerManager.instance().stopPlay();
        }
    }

    @Override
    public void onAccepted(JanusHandle mCurHandle, JSONObject jsep) {
        // The jsep here carries the callee's answer, which is handed to offerSideHandleRemoteJsep.
        offerSideHandleRemoteJsep(mCurHandle.handleId, jsep);
    }

    @Override
    public void onHangup(int code, String error) {
        // Hangup, decline and missed call all go through the same reset.
        clearSource();
    }

    @Override
    public void onDecline() {
        clearSource();
    }

    @Override
    public void onMissedCall() {
        clearSource();
    }


    /**
     * 清理资源
     */
    public void clearSource() {
        // Clears the per-call fields and closes the peer connection but keeps the client for the
        // next call; video goes back to its default of true, and listeners are told "registered"
        // without mStatus being updated.
        mCallSipUri = "";
        oppositePeerNumber = "";
        mCallType = null;
        mCurIncomingCallJsep = null;
        mCurIncomingCallJH = null;
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
        }
        mCallVideoEnable = true;
        if (onStatusChanged != null) {
            onStatusChanged.onStatusChanged("registered", null);
        }
    }

    @Override
    public void onIncomingCall(JanusHandle mCurHandle, JSONObject jsep, JSONObject incoming) {
        mCallType = CALL_TYPE_INCOMING;
        try {
            // Quotes are stripped from both names. The display name is used unless
            // UtilTools.isEmpty reports it empty, in which case the user name is used. A missing
            // "result" object throws, and the catch below handles it.
            String displayName = incoming.optJSONObject("result").optString("displayname").replace("\"", "");
            String userName = incoming.optJSONObject("result").optString("username").replace("\"", "");
            oppositePeerNumber = SdpUtil.getPeerNumberFromRemoteAddress(UtilTools.isEmpty(displayName) ? userName : displayName);
            // Only type and sdp are copied, plus an e2ee flag when it is true; any other jsep keys
            // are dropped.
            mCurIncomingCallJsep = new JSONObject();
            mCurIncomingCallJsep.putOpt("type", jsep.optString("type"));
            mCurIncomingCallJsep.putOpt("sdp", jsep.optString("sdp"));
            if (jsep.has("e2ee") && jsep.optBoolean("e2ee")) {
                mCurIncomingCallJsep.putOpt("e2ee", true);
            }
            // Any exception above skips storing the handle and notifying the listener, leaving
            // only the fields already assigned.
            mCurIncomingCallJH = mCurHandle;
            if (incomingCallListener != null) {
                incomingCallListener.onIncomingCall(mCurHandle, jsep, incoming);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置来电回调
     */
    public void setIncomingCallListener(OnIncomingCallListener listener) {
        this.incomingCallListener = listener;
    }

    /**
     * 本端作为发起侧时，offer 产生后通过 webRTC 服务发起呼叫并发送 offer SDP
     */
    @Override
    public void offerSideOnLocalDescription(SessionDescription sdp, BigInteger handleId) {
        // Sends the offer using the target URI and video flag that makeCall stored.
        mWebSocketChannel.makeCallAndSendOffer(sdp, handleId, mCallSipUri, mCallVideoEnable);
    }

    /**
     * 本端作为接听侧时， answer SDP 成功后需要执行的操作，需要转发到 webRTC服务，然后由webRTC转发到本次与之通讯的 UA
     */
    @Override
    public void answerSideOnLocalDescription(SessionDescription sdp, BigInteger handleId) {
        mWebSocketChannel.acceptAndSendAnswer(handleId, sdp);
    }

    /**
     * 增加ice candidate  数据信息
     */
    @Override
    public void onIceCandidate(IceCandidate candidate, BigInteger handleId) {
        Log.e(TAG, "$$$$$ =========onIceCandidate========");
        // A null candidate marks the end of gathering, so completion is signaled instead of
        // another candidate.
        if (candidate != null) {
            mWebSocketChannel.trickleCandidate(handleId, candidate);
        } else {
            mWebSocketChannel.trickleCandidateComplete(handleId);
        }
    }

    /**
     * Errors reported here are ignored and leave call state unchanged.
     */
    @Override
    public void onPeerConnectionError(String msg) {

    }

    @Override
    public void onRemoteRender(JanusConnection connection) {
        Log.e(TAG, "$$$$ onRemoteRender" );
        if (mRemoteRender != null) {
            // The sink is attached on the main thread; with no remote renderer, remote video is
            // not shown.
            new Handler(Looper.getMainLooper()).post(() -> connection.videoTrack.addSink(mRemoteRender));
        }
    }

    public void setmCallType(String mCallType) {
        this.mCallType = mCallType;
    }

    public String getmCallType() {
        return mCallType;
    }

    public void setOppositePeerNumber(String oppositePeerNumber) {
        this.oppositePeerNumber = oppositePeerNumber;
    }

    public String getOppositePeerNumber() {
        return this.oppositePeerNumber;
    }


    @Override
    public void onRegistered(JanusHandle handle, JSONObject version) {
        // Stores the handle id that later outgoing calls use.
        mRegisteredHandleID = handle.handleId;
    }

    public void setOnStatusChanged(OnStatusChanged onStatusChanged) {
        this.onStatusChanged = onStatusChanged;
    }

    @Override
    public void onUnRegistered() {
        // On unregistration the websocket is closed through the channel.
        mWebSocketChannel.closeWebsocket();
    }

    /**
     * These remaining callbacks have empty bodies, so the events they report cause no action here.
     */
    @Override
    public void answerSideOnRemoteDescription(SessionDescription sdp, BigInteger handleId) {

    }

    @Override
    public void offerSideOnRemoteDescription(SessionDescription sdp, BigInteger handleId) {

    }

    @Override
    public void onLeaving() {

    }

    @Override
    public void onIceConnected() {

    }

    @Override
    public void onIceDisconnected() {

    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {

    }

    @Override
    public void onPeerConnectionClosed() {

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {

    }
}
