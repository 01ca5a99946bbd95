// Stand-in for CameraX's SurfaceRequest (never made: the stand-in has no frames to show).
package androidx.camera.core;

public final class SurfaceRequest {
    private SurfaceRequest() {
    }
}
