// Plain stand-in for the native WebRTC engine (io.github.webrtc-sdk:android), which cannot run on
// the JVM: same class and member signatures for the members the project calls; no media flows.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
