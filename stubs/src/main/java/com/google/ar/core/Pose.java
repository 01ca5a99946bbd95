// Stand-in for ARCore's Pose: a rigid transform (translation and rotation quaternion) with the
// same composition rules.
package com.google.ar.core;

public class Pose {
    public static final Pose IDENTITY = new Pose(new float[]{0, 0, 0}, new float[]{0, 0, 0, 1});

    private final float[] t;
    private final float[] q;

    public Pose(float[] translation, float[] rotation) {
        this.t = translation.clone();
        this.q = rotation.clone();
    }

    public static Pose makeTranslation(float tx, float ty, float tz) {
        return new Pose(new float[]{tx, ty, tz}, new float[]{0, 0, 0, 1});
    }

    public float tx() {
        return t[0];
    }

    public float ty() {
        return t[1];
    }

    public float tz() {
        return t[2];
    }

    public Pose extractTranslation() {
        return makeTranslation(t[0], t[1], t[2]);
    }

    /** This pose followed by rhs: the result maps a point p to this(rhs(p)). */
    public Pose compose(Pose rhs) {
        float[] rt = rotate(q, rhs.t);
        float[] nt = {t[0] + rt[0], t[1] + rt[1], t[2] + rt[2]};
        float[] a = q;
        float[] b = rhs.q;
        float[] nq = {
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
        return new Pose(nt, nq);
    }

    private static float[] rotate(float[] q, float[] v) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float ix = w * v[0] + y * v[2] - z * v[1];
        float iy = w * v[1] + z * v[0] - x * v[2];
        float iz = w * v[2] + x * v[1] - y * v[0];
        float iw = -x * v[0] - y * v[1] - z * v[2];
        return new float[]{
                ix * w + iw * -x + iy * -z - iz * -y,
                iy * w + iw * -y + iz * -x - ix * -z,
                iz * w + iw * -z + ix * -y - iy * -x};
    }

    @Override
    public String toString() {
        return String.format("t:[x:%.3f, y:%.3f, z:%.3f], q:[x:%.2f, y:%.2f, z:%.2f, w:%.2f]", t[0], t[1], t[2], q[0], q[1], q[2], q[3]);
    }
}
