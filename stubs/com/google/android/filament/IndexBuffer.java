// Stand-in for the Filament renderer: an index buffer. It keeps its index count; index data is not
// kept.
package com.google.android.filament;

import java.nio.Buffer;

/**
 * Keeps only the index count: setBuffer and bufferType are ignored here, whereas Filament uploads
 * the indices and uses that index type.
 */
public class IndexBuffer {
    private long mNativeObject = Engine.newHandle();
    private final int mIndexCount;

    private IndexBuffer(int indexCount) {
        mIndexCount = indexCount;
    }

    public static class Builder {
        public enum IndexType {
            USHORT,
            UINT
        }

        private int mIndexCount;

        public Builder indexCount(int indexCount) {
            mIndexCount = indexCount;
            return this;
        }

        public Builder bufferType(IndexType indexType) {
            return this;
        }

        public IndexBuffer build(Engine engine) {
            engine.getNativeObject();
            return new IndexBuffer(mIndexCount);
        }
    }

    public int getIndexCount() {
        return mIndexCount;
    }

    public void setBuffer(Engine engine, Buffer buffer) {
        getNativeObject();
    }

    long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed IndexBuffer");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
