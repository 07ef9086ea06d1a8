// Stand-in for the Filament renderer: a vertex buffer. It keeps its buffer count, against which it
// checks buffer indices; layout and vertex data are not kept.
package com.google.android.filament;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

public class VertexBuffer {
    public enum VertexAttribute {
        POSITION,
        TANGENTS,
        COLOR,
        UV0,
        UV1
    }

    public enum AttributeType {
        FLOAT2,
        FLOAT3,
        HALF2,
        HALF4,
        SHORT2,
        SHORT4,
        UBYTE4
    }

    private long mNativeObject = Engine.newHandle();
    private final int mBufferCount;

    private VertexBuffer(int bufferCount) {
        mBufferCount = bufferCount;
    }

    public static class Builder {
        private int mBufferCount;
        private final List<Integer> mBufferIndices = new ArrayList<>();

        public Builder bufferCount(int bufferCount) {
            mBufferCount = bufferCount;
            return this;
        }

        public Builder vertexCount(int vertexCount) {
            return this;
        }

        /**
         * Only the buffer index is kept; the type, offset and stride, which lay out the vertices
         * in Filament, are ignored here.
         */
        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType attributeType,
                int byteOffset, int byteStride) {
            mBufferIndices.add(bufferIndex);
            return this;
        }

        public Builder normalized(VertexAttribute attribute) {
            return this;
        }

        public Builder normalized(VertexAttribute attribute, boolean normalized) {
            return this;
        }

        public VertexBuffer build(Engine engine) {
            engine.getNativeObject();
            for (int bufferIndex : mBufferIndices) {
                if (bufferIndex < 0 || bufferIndex >= mBufferCount) {
                    throw new IllegalStateException("Couldn't create VertexBuffer: attribute buffer index "
                            + bufferIndex + " not below bufferCount " + mBufferCount);
                }
            }
            return new VertexBuffer(mBufferCount);
        }
    }

    /**
     * Checks the index and drops the data, whereas Filament uploads the buffer's contents.
     */
    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {
        getNativeObject();
        if (bufferIndex < 0 || bufferIndex >= mBufferCount) {
            throw new IllegalArgumentException("bufferIndex " + bufferIndex + " not below bufferCount " + mBufferCount);
        }
    }

    long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed VertexBuffer");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
