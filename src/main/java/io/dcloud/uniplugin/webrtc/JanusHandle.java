/*
 * Pairs a handle id with call-status and registration-status listeners.
 */
package io.dcloud.uniplugin.webrtc;

import java.math.BigInteger;

public class JanusHandle {
    public BigInteger handleId;
    public OnCallStatus onCallStatus;
    public OnRegisterStatus onRegisterStatus;
}
