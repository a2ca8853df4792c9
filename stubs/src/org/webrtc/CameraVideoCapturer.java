// Plain stand-in for the native WebRTC engine (io.github.webrtc-sdk:android), which cannot run on
// the JVM: same class and member signatures for the members the project calls; no media flows.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
