// Stand-in for CameraX's Camera: the bound camera stand-in.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
