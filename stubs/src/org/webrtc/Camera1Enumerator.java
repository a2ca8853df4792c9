// Plain stand-in for the native WebRTC engine (io.github.webrtc-sdk:android), which cannot run on
// the JVM: same class and member signatures for the members the project calls; no media flows.
package org.webrtc;

/**
 * The JVM has no camera, so no device is listed.
 */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[0];
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return false;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Always null here, unlike WebRTC's enumerator, which builds a capturer.
        return null;
    }
}
