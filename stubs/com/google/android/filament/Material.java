// Stand-in for the Filament renderer: a material. The payload (a .filamat package) is not parsed.
package com.google.android.filament;

import java.nio.Buffer;

public class Material {
    private long mNativeObject = Engine.newHandle();

    private Material() {
    }

    public static class Builder {
        private Buffer mBuffer;
        private int mSize;

        public Builder payload(Buffer buffer, int size) {
            mBuffer = buffer;
            mSize = size;
            return this;
        }

        public Material build(Engine engine) {
            engine.getNativeObject();
            // Only the payload's presence and size are checked; Filament also parses the package
            // and fails on invalid material data.
            if (mBuffer == null || mSize < 0 || mSize > mBuffer.remaining()) {
                throw new IllegalStateException("Couldn't create Material");
            }
            return new Material();
        }
    }

    public MaterialInstance createInstance() {
        getNativeObject();
        return new MaterialInstance();
    }

    public long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed Material");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
