// Plain stand-in for the native WebRTC engine (io.github.webrtc-sdk:android), which cannot run on
// the JVM: same class and member signatures for the members the project calls; no media flows.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /**
     * Gives a new object per call, while the real sender returns one cached instance.
     */
    public DtmfSender dtmf() {
        return track instanceof AudioTrack ? new DtmfSender() : null;
    }
}
