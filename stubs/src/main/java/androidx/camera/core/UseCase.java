// Stand-in for CameraX's UseCase: something bound to the camera stand-in.
package androidx.camera.core;

public abstract class UseCase {
    /** Called by ProcessCameraProvider when bound. */
    public void onAttach() {
    }

    /** Called by ProcessCameraProvider when unbound. */
    public void onDetach() {
    }
}
