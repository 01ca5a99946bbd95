// Stand-in for CameraX's CameraControl.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * CameraX's CameraControl also has torch, zoom and exposure methods.
 */
public interface CameraControl {
    ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action);
}
