// Plain stand-in for the native WebRTC engine (io.github.webrtc-sdk:android), which cannot run on
// the JVM: same class and member signatures for the members the project calls; no media flows.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Offers and answers are minimal valid SDP (audio, and video when a video track is sent or the
 * remote side offers video) with fresh ICE credentials and fingerprint each time. No candidates
 * are gathered: gathering completes at once.
 */
public class PeerConnection {
    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /**
     * No ICE runs here, so the server's address and credentials are not kept.
     */
    public static class IceServer {
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private SessionDescription remoteDescription;

    /**
     * Every observer and SdpObserver callback here runs at once on the caller's thread, before the
     * method returns, whereas the library delivers them later from its own signalling thread.
     */
    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean video = hasVideoTrack();
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            video |= "OfferToReceiveVideo".equals(pair.getKey()) && "true".equals(pair.getValue());
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(video, "actpass")));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("no remote description");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                sdp(remoteDescription.description.contains("m=video"), "active")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        sdpObserver.onSetSuccess();
        // Only the final gathering state is reported, with no GATHERING step, and
        // onIceConnectionChange is never called, so the connection never reports CONNECTED.
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Checks only for a leading v=0 and parses nothing else, whereas the library rejects SDP
        // it cannot parse.
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("invalid remote description");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        MediaStream stream = new MediaStream();
        if (sdp.description.contains("m=video")) {
            stream.videoTracks.add(new VideoTrack());
        }
        // Each successful call fires onAddStream again, with a video track only when the text
        // contains m=video.
        observer.onAddStream(stream);
    }

    /**
     * Does nothing here, unlike the library, which shuts down the transports and media.
     */
    public void close() {
    }

    private boolean hasVideoTrack() {
        for (RtpSender sender : senders) {
            if (sender.track() instanceof VideoTrack) {
                return true;
            }
        }
        return false;
    }

    private static String sdp(boolean video, String setup) {
        String ufrag = random(4);
        String pwd = random(24);
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
                .append(video ? "a=group:BUNDLE 0 1\r\n" : "a=group:BUNDLE 0\r\n");
        String common = "c=IN IP4 0.0.0.0\r\na=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + pwd
                + "\r\na=fingerprint:sha-256 " + fingerprint + "\r\na=setup:" + setup + "\r\n";
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n").append(common)
                .append("a=mid:0\r\na=sendrecv\r\na=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\n");
        if (video) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n").append(common)
                    .append("a=mid:1\r\na=sendrecv\r\na=rtcp-mux\r\na=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }

    private static String random(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return out.toString();
    }
}
