// Stand-in for the Filament renderer: an index buffer. It keeps its index count and type and the
// number of bytes last given to it; index data is not kept.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    private long mNativeObject = Engine.newHandle();
    private final int mIndexCount;
    private final Builder.IndexType mIndexType;
    private int mBufferBytes;

    private IndexBuffer(int indexCount, Builder.IndexType indexType) {
        mIndexCount = indexCount;
        mIndexType = indexType;
    }

    public static class Builder {
        public enum IndexType {
            USHORT,
            UINT
        }

        private int mIndexCount;
        private IndexType mIndexType = IndexType.UINT;

        public Builder indexCount(int indexCount) {
            mIndexCount = indexCount;
            return this;
        }

        public Builder bufferType(IndexType indexType) {
            mIndexType = indexType;
            return this;
        }

        public IndexBuffer build(Engine engine) {
            engine.getNativeObject();
            return new IndexBuffer(mIndexCount, mIndexType);
        }
    }

    public int getIndexCount() {
        return mIndexCount;
    }

    public void setBuffer(Engine engine, Buffer buffer) {
        getNativeObject();
        mBufferBytes = VertexBuffer.byteCount(buffer);
    }

    long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed IndexBuffer");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
