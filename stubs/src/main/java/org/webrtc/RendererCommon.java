// Stand-in for WebRTC's RendererCommon (only its ScalingType), which the Twilio VideoView stand-in takes.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }
}
