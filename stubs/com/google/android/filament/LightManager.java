// Stand-in for the Filament renderer: the light manager. A light keeps its type, color,
// direction, intensity and shadow flag.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class LightManager {
    public enum Type {
        DIRECTIONAL
    }

    private static final class Light {
        final Type type;
        final float[] color;
        final float[] direction;
        float intensity;
        final boolean castShadows;

        Light(Builder builder) {
            type = builder.mType;
            color = builder.mColor.clone();
            direction = builder.mDirection.clone();
            intensity = builder.mIntensity;
            castShadows = builder.mCastShadows;
        }
    }

    public static class Builder {
        private final Type mType;
        private final float[] mColor = {1.0f, 1.0f, 1.0f};
        private final float[] mDirection = {0.0f, -1.0f, 0.0f};
        private float mIntensity = 100000.0f;
        private boolean mCastShadows;

        public Builder(Type type) {
            mType = type;
        }

        public Builder color(float linearR, float linearG, float linearB) {
            mColor[0] = linearR;
            mColor[1] = linearG;
            mColor[2] = linearB;
            return this;
        }

        public Builder direction(float x, float y, float z) {
            mDirection[0] = x;
            mDirection[1] = y;
            mDirection[2] = z;
            return this;
        }

        public Builder intensity(float intensity) {
            mIntensity = intensity;
            return this;
        }

        public Builder castShadows(boolean enable) {
            mCastShadows = enable;
            return this;
        }

        /** Gives the entity a light (replacing one it had) and, as Filament does, a transform if it has none. */
        public void build(Engine engine, int entity) {
            engine.getLightManager().add(entity, new Light(this));
            TransformManager tm = engine.getTransformManager();
            if (!tm.hasComponent(entity)) tm.create(entity);
        }
    }

    private final Map<Integer, Integer> mInstances = new HashMap<>();
    private final Map<Integer, Light> mLights = new HashMap<>();
    private int mLastInstance;

    LightManager() {
    }

    private void add(int entity, Light light) {
        destroy(entity);
        int instance = ++mLastInstance;
        mInstances.put(entity, instance);
        mLights.put(instance, light);
    }

    /** The entity's instance, or 0 when it has no light. */
    public int getInstance(int entity) {
        Integer instance = mInstances.get(entity);
        return instance == null ? 0 : instance;
    }

    public void destroy(int entity) {
        Integer instance = mInstances.remove(entity);
        if (instance != null) mLights.remove(instance);
    }

    public void setDirection(int i, float x, float y, float z) {
        Light light = mLights.get(i);
        if (light == null) return;
        light.direction[0] = x;
        light.direction[1] = y;
        light.direction[2] = z;
    }

    public void setIntensity(int i, float intensity) {
        Light light = mLights.get(i);
        if (light != null) light.intensity = intensity;
    }
}
