// Stand-in for the Filament renderer: a camera component. Its pose is the transform of its entity
// (setModelMatrix writes the local transform, getModelMatrix reads the world transform), and it
// keeps the last projection given to it.
package com.google.android.filament;

public class Camera {
    public enum Fov {
        VERTICAL,
        HORIZONTAL
    }

    private final Engine mEngine;
    private final int mEntity;
    private long mNativeObject = Engine.newHandle();
    private double mVerticalFovDegrees;
    private double mAspect = 1.0;

    Camera(Engine engine, int entity) {
        mEngine = engine;
        mEntity = entity;
    }

    public int getEntity() {
        return mEntity;
    }

    public void setProjection(double fovInDegrees, double aspect, double near, double far, Fov direction) {
        getNativeObject();
        mVerticalFovDegrees = direction == Fov.VERTICAL
                ? fovInDegrees
                : Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(fovInDegrees) * 0.5) / aspect));
        mAspect = aspect;
    }

    public double getFieldOfViewInDegrees(Fov direction) {
        getNativeObject();
        if (direction == Fov.VERTICAL) return mVerticalFovDegrees;
        return Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(mVerticalFovDegrees) * 0.5) * mAspect));
    }

    /** Sets the transform of the camera's entity, as Filament does. */
    public void setModelMatrix(float[] modelMatrix) {
        getNativeObject();
        TransformManager tm = mEngine.getTransformManager();
        tm.setTransform(tm.getInstance(mEntity), modelMatrix);
    }

    /** The world transform of the camera's entity. */
    public float[] getModelMatrix(float[] out) {
        getNativeObject();
        TransformManager tm = mEngine.getTransformManager();
        return tm.getWorldTransform(tm.getInstance(mEntity), out);
    }

    /** The inverse of the model matrix. */
    public float[] getViewMatrix(float[] out) {
        float[] view = invert(getModelMatrix(null));
        if (out == null) return view;
        System.arraycopy(view, 0, out, 0, 16);
        return out;
    }

    /** The translation of the model matrix. */
    public float[] getPosition(float[] out) {
        float[] model = getModelMatrix(null);
        float[] position = out != null ? out : new float[3];
        position[0] = model[12];
        position[1] = model[13];
        position[2] = model[14];
        return position;
    }

    long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed Camera");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }

    /** Inverse of a column-major 4x4 matrix by cofactors. */
    private static float[] invert(float[] matrix) {
        double[] m = new double[16];
        for (int i = 0; i < 16; i++) m[i] = matrix[i];
        double[] inv = new double[16];
        inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15]
                + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
        inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15]
                - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
        inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15]
                + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
        inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14]
                - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
        inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15]
                - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
        inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15]
                + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
        inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15]
                - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
        inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14]
                + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
        inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15]
                + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
        inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15]
                - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
        inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15]
                + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
        inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14]
                - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
        inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11]
                - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
        inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11]
                + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
        inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11]
                - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
        inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10]
                + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
        double det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
        float[] out = new float[16];
        for (int i = 0; i < 16; i++) out[i] = (float) (inv[i] / det);
        return out;
    }
}
