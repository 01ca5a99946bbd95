// Stand-in for CameraX's MeteringPointFactory: maps view coordinates to 0..1.
package androidx.camera.core;

public abstract class MeteringPointFactory {
    public static float getDefaultPointSize() {
        return 0.15f;
    }

    /**
     * CameraX's returns a PointF instead.
     */
    protected abstract float[] convertPoint(float x, float y);

    public final MeteringPoint createPoint(float x, float y) {
        float[] p = convertPoint(x, y);
        return new MeteringPoint(p[0], p[1], getDefaultPointSize());
    }
}
