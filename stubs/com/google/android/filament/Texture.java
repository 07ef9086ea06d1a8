// Stand-in for the Filament renderer: a texture. It holds no pixels; it keeps its size, mip level
// count and format (KTX1Loader fills them from a KTX 1 header).
package com.google.android.filament;

public class Texture {
    public enum InternalFormat {
        R8, RG8, RGB8, SRGB8, RGBA8, SRGB8_A8,
        ETC2_RGB8, ETC2_SRGB8, ETC2_EAC_RGBA8, ETC2_EAC_SRGBA8,
        RGBA_ASTC_4x4, RGBA_ASTC_5x4, RGBA_ASTC_5x5, RGBA_ASTC_6x5, RGBA_ASTC_6x6, RGBA_ASTC_8x5,
        RGBA_ASTC_8x6, RGBA_ASTC_8x8, RGBA_ASTC_10x5, RGBA_ASTC_10x6, RGBA_ASTC_10x8, RGBA_ASTC_10x10,
        RGBA_ASTC_12x10, RGBA_ASTC_12x12,
        SRGB8_ALPHA8_ASTC_4x4, SRGB8_ALPHA8_ASTC_5x4, SRGB8_ALPHA8_ASTC_5x5, SRGB8_ALPHA8_ASTC_6x5,
        SRGB8_ALPHA8_ASTC_6x6, SRGB8_ALPHA8_ASTC_8x5, SRGB8_ALPHA8_ASTC_8x6, SRGB8_ALPHA8_ASTC_8x8,
        SRGB8_ALPHA8_ASTC_10x5, SRGB8_ALPHA8_ASTC_10x6, SRGB8_ALPHA8_ASTC_10x8, SRGB8_ALPHA8_ASTC_10x10,
        SRGB8_ALPHA8_ASTC_12x10, SRGB8_ALPHA8_ASTC_12x12
    }

    private long mNativeObject = Engine.newHandle();
    private final int mWidth;
    private final int mHeight;
    private final int mLevels;
    private final InternalFormat mFormat;

    private Texture(Builder builder) {
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        mLevels = builder.mLevels;
        mFormat = builder.mFormat;
    }

    public static class Builder {
        private int mWidth = 1;
        private int mHeight = 1;
        private int mLevels = 1;
        private InternalFormat mFormat = InternalFormat.RGBA8;

        public Builder width(int width) {
            mWidth = width;
            return this;
        }

        public Builder height(int height) {
            mHeight = height;
            return this;
        }

        public Builder levels(int levels) {
            mLevels = levels;
            return this;
        }

        public Builder format(InternalFormat format) {
            mFormat = format;
            return this;
        }

        public Texture build(Engine engine) {
            engine.getNativeObject();
            if (mWidth < 1 || mHeight < 1 || mLevels < 1 || mFormat == null) {
                throw new IllegalStateException("Couldn't create Texture");
            }
            return new Texture(this);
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
