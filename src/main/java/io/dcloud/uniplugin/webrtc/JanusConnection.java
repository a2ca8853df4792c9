/*
 * Public holder grouping a peer connection, its SDP observer, a video track, a renderer, a handle
 * id and a boolean flag.
 */
package io.dcloud.uniplugin.webrtc;

import java.math.BigInteger;

import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class JanusConnection {
    public PeerConnection peerConnection;
    public PeerConnectionClient.SDPObserver sdpObserver;
    public VideoTrack videoTrack;
    public SurfaceViewRenderer videoRender;
    public BigInteger handleId;
    public boolean type;
}
