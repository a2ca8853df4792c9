/*
 * Public callback reporting a registration result as a success flag and an error code.
 */
package io.dcloud.uniplugin.webrtc;

public interface RegisterListener {
    void RegisterResult(boolean sucess, String errorCode);
}
