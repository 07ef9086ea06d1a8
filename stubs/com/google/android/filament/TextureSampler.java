// Stand-in for the Filament renderer: texture sampling parameters; it keeps what is set on it.
package com.google.android.filament;

/**
 * Holds sampling settings as plain fields, and each enum here has one constant, while Filament's
 * enums also offer others such as NEAREST and CLAMP_TO_EDGE.
 */
public class TextureSampler {
    public enum MagFilter {
        LINEAR
    }

    public enum MinFilter {
        LINEAR_MIPMAP_LINEAR
    }

    public enum WrapMode {
        REPEAT
    }

    private MinFilter mMinFilter = MinFilter.LINEAR_MIPMAP_LINEAR;
    private MagFilter mMagFilter = MagFilter.LINEAR;
    private WrapMode mWrapModeS = WrapMode.REPEAT;
    private WrapMode mWrapModeR = WrapMode.REPEAT;
    private float mAnisotropy = 1.0f;

    public TextureSampler() {
    }

    public MinFilter getMinFilter() {
        return mMinFilter;
    }

    public void setMinFilter(MinFilter filter) {
        mMinFilter = filter;
    }

    public MagFilter getMagFilter() {
        return mMagFilter;
    }

    public void setMagFilter(MagFilter filter) {
        mMagFilter = filter;
    }

    public WrapMode getWrapModeS() {
        return mWrapModeS;
    }

    public void setWrapModeS(WrapMode mode) {
        mWrapModeS = mode;
    }

    public WrapMode getWrapModeR() {
        return mWrapModeR;
    }

    public void setWrapModeR(WrapMode mode) {
        mWrapModeR = mode;
    }

    public float getAnisotropy() {
        return mAnisotropy;
    }

    public void setAnisotropy(float anisotropy) {
        mAnisotropy = anisotropy;
    }
}
