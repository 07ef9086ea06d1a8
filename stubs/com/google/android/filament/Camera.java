// Stand-in for the Filament renderer: a camera component. Its pose is the transform of its entity
// (setModelMatrix writes the local transform, getModelMatrix reads the world transform), and it
// keeps the last projection given to it.
package com.google.android.filament;

public class Camera {
    public enum Fov {
        VERTICAL
    }

    private final Engine mEngine;
    private final int mEntity;
    private long mNativeObject = Engine.newHandle();
    private double mVerticalFovDegrees;

    Camera(Engine engine, int entity) {
        mEngine = engine;
        mEntity = entity;
    }

    public int getEntity() {
        return mEntity;
    }

    public void setProjection(double fovInDegrees, double aspect, double near, double far, Fov direction) {
        getNativeObject();
        mVerticalFovDegrees = fovInDegrees;
    }

    public double getFieldOfViewInDegrees(Fov direction) {
        getNativeObject();
        return mVerticalFovDegrees;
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

    /**
     * Inverse of a column-major rigid transform (orthonormal rotation or mirror, then translation):
     * the transposed rotation, and the translation rotated back and negated.
     */
    private static float[] invert(float[] m) {
        float[] inv = new float[16];
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 3; r++) {
                inv[c * 4 + r] = m[r * 4 + c];
            }
            inv[12 + c] = -(m[c * 4] * m[12] + m[c * 4 + 1] * m[13] + m[c * 4 + 2] * m[14]);
        }
        inv[15] = 1f;
        return inv;
    }
}
