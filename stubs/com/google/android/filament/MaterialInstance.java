// Stand-in for the Filament renderer: a material instance. It keeps its parameters by name
// (floats as float[1..4], textures with their sampler).
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class MaterialInstance {
    private static final class TextureParameter {
        final Texture texture;
        final TextureSampler sampler;

        TextureParameter(Texture texture, TextureSampler sampler) {
            this.texture = texture;
            this.sampler = sampler;
        }
    }

    private long mNativeObject = Engine.newHandle();
    private final Material mMaterial;
    private final Map<String, Object> mParameters = new HashMap<>();

    MaterialInstance(Material material) {
        mMaterial = material;
    }

    public void setParameter(String name, float x) {
        getNativeObject();
        mParameters.put(name, new float[] {x});
    }

    public void setParameter(String name, float x, float y) {
        getNativeObject();
        mParameters.put(name, new float[] {x, y});
    }

    public void setParameter(String name, float x, float y, float z) {
        getNativeObject();
        mParameters.put(name, new float[] {x, y, z});
    }

    public void setParameter(String name, float x, float y, float z, float w) {
        getNativeObject();
        mParameters.put(name, new float[] {x, y, z, w});
    }

    public void setParameter(String name, Texture texture, TextureSampler sampler) {
        getNativeObject();
        texture.getNativeObject();
        mParameters.put(name, new TextureParameter(texture, sampler));
    }

    public long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed MaterialInstance");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
