// Stand-in for Twilio Video's VideoView: a plain FrameLayout that keeps its settings; no video
// is drawn.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.webrtc.RendererCommon;

public class VideoView extends FrameLayout implements VideoRenderer {
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private VideoScaleType videoScaleType = VideoScaleType.ASPECT_FIT;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
    }

    /**
     * Empty here, whereas Twilio Video's VideoView frees the resources it renders with.
     */
    public void release() {
    }
}
