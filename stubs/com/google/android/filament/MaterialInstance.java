// Stand-in for the Filament renderer: a material instance. Parameters are checked against
// destroyed objects and not kept.
package com.google.android.filament;

/**
 * Each setParameter only checks for destroyed objects and drops its values, whereas Filament
 * passes them on for rendering.
 */
public class MaterialInstance {
    private long mNativeObject = Engine.newHandle();

    MaterialInstance() {
    }

    public void setParameter(String name, float x) {
        getNativeObject();
    }

    public void setParameter(String name, float x, float y) {
        getNativeObject();
    }

    public void setParameter(String name, float x, float y, float z) {
        getNativeObject();
    }

    public void setParameter(String name, float x, float y, float z, float w) {
        getNativeObject();
    }

    public void setParameter(String name, Texture texture, TextureSampler sampler) {
        getNativeObject();
        texture.getNativeObject();
    }

    public long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed MaterialInstance");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
