// Plain stand-in for the native WebRTC engine (io.github.webrtc-sdk:android), which cannot run on
// the JVM: same class and member signatures for the members the project calls; no media flows.
package org.webrtc;

/**
 * No frames flow, so a sink is never called.
 */
public class VideoTrack extends MediaStreamTrack {
    /**
     * Accepts null here, while the real method throws IllegalArgumentException.
     */
    public void addSink(VideoSink sink) {
    }
}
