// Stand-in for CameraX's FocusMeteringResult.
package androidx.camera.core;

public final class FocusMeteringResult {
    /**
     * No isFocusSuccessful getter, unlike CameraX.
     */
    private final boolean focusSuccessful;

    public FocusMeteringResult(boolean focusSuccessful) {
        this.focusSuccessful = focusSuccessful;
    }
}
