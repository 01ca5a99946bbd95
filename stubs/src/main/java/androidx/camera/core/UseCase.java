// Stand-in for CameraX's UseCase: something bound to the camera stand-in.
package androidx.camera.core;

public abstract class UseCase {
    private boolean attached;

    /** Called by ProcessCameraProvider when bound. */
    public void onAttach() {
        attached = true;
    }

    /** Called by ProcessCameraProvider when unbound. */
    public void onDetach() {
        attached = false;
    }

    boolean isAttached() {
        return attached;
    }
}
