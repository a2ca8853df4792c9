// Plain stand-in for the native WebRTC engine (io.github.webrtc-sdk:android), which cannot run on
// the JVM: same class and member signatures for the members the project calls; no media flows.
package org.webrtc;

/**
 * Accepts the tones 0-9, *, # and "," (a pause), and refuses anything else.
 */
public class DtmfSender {
    public boolean canInsertDtmf() {
        return true;
    }

    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        return tones != null && tones.matches("[0-9*#,]+");
    }
}
