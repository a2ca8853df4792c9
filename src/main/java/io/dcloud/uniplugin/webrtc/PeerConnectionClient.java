/*
 * Owns the WebRTC factory, the local audio and video media, and one peer connection per Janus
 * handle id, all in the instance shared through getInstance. createPeerConnectionFactory must be
 * called first. Every later step is queued on a single-thread executor, so it runs after the
 * factory exists and in call order. The local tracks are created once and added to each new
 * connection, and the capturer starts with the first video connection. SDP and ICE results come
 * back through SDPObserver and PCObserver, tagged with the handle id. close tears down all
 * connections and local media but keeps the factory.
 */
package io.dcloud.uniplugin.webrtc;

import android.content.Context;
import android.util.Log;

import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DtmfSender;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The project's WebRTC wrapper: one peer connection per Janus handle, local audio (and video when
 * asked), offers and answers handed back through PeerConnectionEvents with the handle id. All work
 * runs on one thread, in call order.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    private static PeerConnectionClient sInstance;
    /**
     * The one worker thread that creates and changes connections, tracks and the capturer; the
     * public methods return before their queued work is done.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by Janus handle id. Only executor tasks add or clear entries, while the concurrent map
     * lets other threads read it.
     */
    private final Map<BigInteger, JanusConnection> connections = new ConcurrentHashMap<>();
    private Context mContext;
    private PeerConnectionFactory factory;
    private PeerConnectionParameters parameters;
    private PeerConnectionEvents events;
    /**
     * The audio source and track are shared by every connection and are created by the first
     * connection after a close.
     */
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Holds the DTMF sender of the most recently created connection's audio; senders of earlier
     * connections are not kept.
     */
    private DtmfSender dtmfSender;
    /**
     * The wanted track states, remembered so that tracks created later start enabled or muted as
     * asked; close resets both to true.
     */
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    /**
     * Whether the capturer is running; lets start and stop be repeated without a second start or
     * stop.
     */
    private boolean videoCapturing;

    /**
     * The call's media settings as SipCallManager gives them; the capture size and rate are used.
     */
    public static class PeerConnectionParameters {
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;

        public PeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight, int videoFps,
                                        String videoCodec, boolean videoCodecHwAcceleration, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean aecDump,
                                        boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }
    }

    /**
     * None of these callbacks is moved to the main thread here: the SDP and ICE ones arrive on
     * WebRTC's threads, and onPeerConnectionClosed arrives on the executor.
     */
    public interface PeerConnectionEvents {
        void offerSideOnLocalDescription(SessionDescription sdp, BigInteger handleId);

        void answerSideOnLocalDescription(SessionDescription sdp, BigInteger handleId);

        void offerSideOnRemoteDescription(SessionDescription sdp, BigInteger handleId);

        void answerSideOnRemoteDescription(SessionDescription sdp, BigInteger handleId);

        void onIceCandidate(IceCandidate candidate, BigInteger handleId);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);

        void onRemoteRender(JanusConnection connection);
    }

    public static synchronized PeerConnectionClient getInstance() {
        if (sInstance == null) {
            sInstance = new PeerConnectionClient();
        }
        return sInstance;
    }

    /**
     * The fields are set on the caller's thread, but the factory is built on the executor, so
     * createPeerConnection tasks queued after this one find it ready.
     */
    public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters, PeerConnectionEvents events) {
        this.mContext = context;
        this.parameters = parameters;
        this.events = events;
        executor.execute(() -> {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        });
    }

    public void createPeerConnection(EglBase.Context renderEGLContext, SurfaceViewRenderer localRender, VideoCapturer capturer,
                                     BigInteger handleId, boolean isOffer, boolean video) {
        executor.execute(() -> {
            JanusConnection connection = new JanusConnection();
            connection.handleId = handleId;
            connection.type = isOffer;
            connection.sdpObserver = new SDPObserver(connection);
            // Each connection uses the single ICE server read from the settings at that moment.
            connection.peerConnection = factory.createPeerConnection(
                    new PeerConnection.RTCConfiguration(Collections.singletonList(iceServer())), new PCObserver(connection));
            connections.put(handleId, connection);
            if (audioSource == null) {
                audioSource = factory.createAudioSource(new MediaConstraints());
                localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
            }
            localAudioTrack.setEnabled(audioEnabled);
            // Audio and video share the stream id, so the far side sees them as one stream.
            RtpSender audioSender = connection.peerConnection.addTrack(localAudioTrack, Collections.singletonList("ARDAMS"));
            dtmfSender = audioSender.dtmf();
            if (video) {
                if (videoSource == null) {
                    videoSource = factory.createVideoSource(false);
                    localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
                }
                // Only the first capturer is taken; one passed with a later connection is ignored
                // until close clears it. Capture starts at the width, height and rate from the
                // parameters.
                if (capturer != null && videoCapturer == null) {
                    videoCapturer = capturer;
                    // The texture helper runs capture on its own thread, sharing the renderer's
                    // EGL context.
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", renderEGLContext);
                    capturer.initialize(surfaceTextureHelper, mContext, videoSource.getCapturerObserver());
                    capturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
                    videoCapturing = true;
                }
                if (localRender != null) {
                    localVideoTrack.addSink(localRender);
                }
                localVideoTrack.setEnabled(videoEnabled);
                connection.peerConnection.addTrack(localVideoTrack, Collections.singletonList("ARDAMS"));
            }
        });
    }

    private PeerConnection.IceServer iceServer() {
        SettingUtil setting = SettingUtil.getInstance(SessionManager.mContext);
        return PeerConnection.IceServer.builder(setting.getIceUrl())
                .setUsername(setting.getIceUsername())
                .setPassword(setting.getIcePassword())
                .createIceServer();
    }

    private MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // Video is requested only while a local video track exists, that is, once a video
        // connection has been made since the last close; audio is always requested.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(localVideoTrack != null)));
        return constraints;
    }

    public void createOffer(BigInteger handleId) {
        executor.execute(() -> {
            // An unknown handle id is skipped silently; the offer itself arrives later in
            // SDPObserver.onCreateSuccess.
            JanusConnection connection = connections.get(handleId);
            if (connection != null) {
                connection.peerConnection.createOffer(connection.sdpObserver, sdpConstraints());
            }
        });
    }

    /**
     * The offering side: the answer from the other party.
     */
    public void setRemoteDescription(BigInteger handleId, SessionDescription sdp) {
        executor.execute(() -> {
            JanusConnection connection = connections.get(handleId);
            if (connection != null) {
                // A successful set is not reported, since onSetSuccess is empty; only a failure
                // reaches onPeerConnectionError.
                connection.peerConnection.setRemoteDescription(connection.sdpObserver, sdp);
            }
        });
    }

    /**
     * The answering side: takes the offer, then answers it.
     */
    public void answerSideSetRemoteDescriptionAndCreateAnswer(BigInteger handleId, SessionDescription sdp) {
        executor.execute(() -> {
            JanusConnection connection = connections.get(handleId);
            if (connection != null) {
                connection.peerConnection.setRemoteDescription(connection.sdpObserver, sdp);
                // Both calls are handed to WebRTC from this one task. The answer is reported
                // through answerSideOnLocalDescription when the connection was created with
                // isOffer false.
                connection.peerConnection.createAnswer(connection.sdpObserver, sdpConstraints());
            }
        });
    }

    public boolean sendDtmf(String tones) {
        // Runs on the caller's thread. Each tone lasts 100 ms with a 70 ms gap between tones, and
        // the result is false when no sender exists yet or it cannot insert.
        return dtmfSender != null && dtmfSender.canInsertDtmf() && dtmfSender.insertDtmf(tones, 100, 70);
    }

    public void setVideoEnabled(boolean enable) {
        // The flag changes at once, so isVideoEnable reflects the request before the queued track
        // change runs.
        videoEnabled = enable;
        executor.execute(() -> {
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(enable);
            }
        });
    }

    public void setLocalVideoEnabled(boolean enable) {
        setVideoEnabled(enable);
    }

    public void setAudioEnabled(boolean enable) {
        audioEnabled = enable;
        executor.execute(() -> {
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enable);
            }
        });
    }

    public boolean isVideoEnable() {
        return videoEnabled;
    }

    public boolean isAudioEnable() {
        return audioEnabled;
    }

    public boolean isVideoCapturing() {
        return videoCapturing;
    }

    public void stopVideoSource() {
        executor.execute(this::stopCapturing);
    }

    private void stopCapturing() {
        // Also reached from close; the check keeps an absent or already stopped capturer from
        // being stopped again.
        if (videoCapturer != null && videoCapturing) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // The interrupt status is restored, and the capturer is marked stopped anyway.
                Thread.currentThread().interrupt();
            }
            videoCapturing = false;
        }
    }

    public void startVideoSource() {
        executor.execute(() -> {
            // Restarts the capturer kept from createPeerConnection at the same size and rate;
            // nothing happens if none was given.
            if (videoCapturer != null && !videoCapturing) {
                videoCapturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
                videoCapturing = true;
            }
        });
    }

    public void switchCamera() {
        executor.execute(() -> {
            // Only camera capturers can switch; the null handler means the result is not reported.
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(null);
            }
        });
    }

    /**
     * Ends every connection and drops the local media, ready for the next call.
     */
    public void close() {
        executor.execute(() -> {
            // Connections are closed before the local media they use is disposed.
            for (JanusConnection connection : connections.values()) {
                connection.peerConnection.close();
            }
            connections.clear();
            // Capture is stopped before the capturer and its texture helper are disposed.
            stopCapturing();
            if (videoCapturer != null) {
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
                // Dropping the track also makes sdpConstraints stop asking for video, and lets the
                // next video connection build a new source and track.
                localVideoTrack = null;
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
                localAudioTrack = null;
            }
            dtmfSender = null;
            // Both flags return to enabled so the next call starts unmuted; the factory is kept
            // for reuse.
            videoEnabled = true;
            audioEnabled = true;
            // Raised on the executor thread, after all disposal has run.
            events.onPeerConnectionClosed();
        });
    }

    /**
     * Hands local descriptions back to the events, as offer or answer side by the connection.
     */
    public class SDPObserver implements SdpObserver {
        private final JanusConnection connection;

        SDPObserver(JanusConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // setLocalDescription is queued on the executor, while the description is passed on at
            // once without waiting for that set to complete.
            executor.execute(() -> connection.peerConnection.setLocalDescription(this, sdp));
            // type holds the isOffer flag given to createPeerConnection.
            if (connection.type) {
                events.offerSideOnLocalDescription(sdp, connection.handleId);
            } else {
                events.answerSideOnLocalDescription(sdp, connection.handleId);
            }
        }

        /**
         * Successful local and remote sets are not reported.
         */
        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            events.onPeerConnectionError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onPeerConnectionError("setSDP error: " + error);
        }
    }

    private class PCObserver implements PeerConnection.Observer {
        private final JanusConnection connection;

        PCObserver(JanusConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // Only connected, disconnected and failed are passed on, and failed is reported as an
            // error; all other states are ignored.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected();
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                events.onPeerConnectionError("ICE connection failed.");
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            // When gathering completes, a null candidate is sent to mark the end of candidates for
            // this handle.
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                events.onIceCandidate(null, connection.handleId);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate, connection.handleId);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(candidates);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Only the first remote video track is kept on the connection, and only then is
            // rendering requested; an audio-only stream raises nothing.
            if (!stream.videoTracks.isEmpty()) {
                connection.videoTrack = stream.videoTracks.get(0);
                events.onRemoteRender(connection);
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
