// Stand-in for the Filament renderer: a texture. It holds no pixels (KTX1Loader makes it from a
// KTX 1 header).
package com.google.android.filament;

public class Texture {
    public enum InternalFormat {
        RGBA8
    }

    private long mNativeObject = Engine.newHandle();

    private Texture() {
    }

    public static class Builder {
        public Texture build(Engine engine) {
            engine.getNativeObject();
            return new Texture();
        }
    }

    public long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed Texture");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
