// Plain stand-in for the native WebRTC engine (io.github.webrtc-sdk:android), which cannot run on
// the JVM: same class and member signatures for the members the project calls; no media flows.
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
