// Stand-in for the Filament renderer: a vertex buffer. It keeps its layout and, per buffer slot,
// the number of bytes last given to it; vertex data is not kept.
package com.google.android.filament;

import java.nio.Buffer;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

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

    private static final class Attribute {
        final int bufferIndex;
        final AttributeType type;
        final int byteOffset;
        final int byteStride;

        Attribute(int bufferIndex, AttributeType type, int byteOffset, int byteStride) {
            this.bufferIndex = bufferIndex;
            this.type = type;
            this.byteOffset = byteOffset;
            this.byteStride = byteStride;
        }
    }

    private long mNativeObject = Engine.newHandle();
    private final int mVertexCount;
    private final Map<VertexAttribute, Attribute> mAttributes;
    private final Set<VertexAttribute> mNormalized;
    private final int[] mBufferBytes;

    private VertexBuffer(Builder builder) {
        mVertexCount = builder.mVertexCount;
        mAttributes = new EnumMap<>(builder.mAttributes);
        mNormalized = EnumSet.copyOf(builder.mNormalized);
        mBufferBytes = new int[builder.mBufferCount];
    }

    public static class Builder {
        private int mBufferCount;
        private int mVertexCount;
        private final Map<VertexAttribute, Attribute> mAttributes = new EnumMap<>(VertexAttribute.class);
        private final Set<VertexAttribute> mNormalized = EnumSet.noneOf(VertexAttribute.class);

        public Builder bufferCount(int bufferCount) {
            mBufferCount = bufferCount;
            return this;
        }

        public Builder vertexCount(int vertexCount) {
            mVertexCount = vertexCount;
            return this;
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType attributeType,
                int byteOffset, int byteStride) {
            mAttributes.put(attribute, new Attribute(bufferIndex, attributeType, byteOffset, byteStride));
            return this;
        }

        public Builder normalized(VertexAttribute attribute) {
            return normalized(attribute, true);
        }

        public Builder normalized(VertexAttribute attribute, boolean normalized) {
            if (normalized) mNormalized.add(attribute);
            else mNormalized.remove(attribute);
            return this;
        }

        public VertexBuffer build(Engine engine) {
            engine.getNativeObject();
            for (Attribute attribute : mAttributes.values()) {
                if (attribute.bufferIndex < 0 || attribute.bufferIndex >= mBufferCount) {
                    throw new IllegalStateException("Couldn't create VertexBuffer: attribute buffer index "
                            + attribute.bufferIndex + " not below bufferCount " + mBufferCount);
                }
            }
            return new VertexBuffer(this);
        }
    }

    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {
        getNativeObject();
        if (bufferIndex < 0 || bufferIndex >= mBufferBytes.length) {
            throw new IllegalArgumentException("bufferIndex " + bufferIndex + " not below bufferCount "
                    + mBufferBytes.length);
        }
        mBufferBytes[bufferIndex] = byteCount(buffer);
    }

    /** The bytes between the buffer's position and limit. */
    static int byteCount(Buffer buffer) {
        int elementSize;
        if (buffer instanceof java.nio.ByteBuffer) elementSize = 1;
        else if (buffer instanceof java.nio.ShortBuffer || buffer instanceof java.nio.CharBuffer) elementSize = 2;
        else if (buffer instanceof java.nio.LongBuffer || buffer instanceof java.nio.DoubleBuffer) elementSize = 8;
        else elementSize = 4;
        return buffer.remaining() * elementSize;
    }

    long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed VertexBuffer");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
