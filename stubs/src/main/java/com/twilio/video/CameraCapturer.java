// Stand-in for Twilio Video's CameraCapturer: remembers which camera it would use.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer {
    public enum CameraSource {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    private CameraSource cameraSource;

    public CameraCapturer(Context context, CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    public CameraSource getCameraSource() {
        return cameraSource;
    }

    public void switchCamera() {
        cameraSource = cameraSource == CameraSource.FRONT_CAMERA ? CameraSource.BACK_CAMERA : CameraSource.FRONT_CAMERA;
    }

    /**
     * This body is empty, so nothing is stopped; Twilio's capturer stops delivering camera frames
     * when this is called.
     */
    public void stopCapture() {
    }
}
