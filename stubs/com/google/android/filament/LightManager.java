// Stand-in for the Filament renderer: the light manager. It keeps which entities have a light;
// lights take no part in the stand-in's frames, so their settings are not kept.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class LightManager {
    public enum Type {
        DIRECTIONAL
    }

    public static class Builder {
        public Builder(Type type) {
        }

        public Builder color(float linearR, float linearG, float linearB) {
            return this;
        }

        public Builder direction(float x, float y, float z) {
            return this;
        }

        public Builder intensity(float intensity) {
            return this;
        }

        public Builder castShadows(boolean enable) {
            return this;
        }

        /** Gives the entity a light (replacing one it had) and, as Filament does, a transform if it has none. */
        public void build(Engine engine, int entity) {
            engine.getLightManager().add(entity);
            TransformManager tm = engine.getTransformManager();
            if (!tm.hasComponent(entity)) tm.create(entity);
        }
    }

    private final Map<Integer, Integer> mInstances = new HashMap<>();
    private int mLastInstance;

    LightManager() {
    }

    private void add(int entity) {
        mInstances.put(entity, ++mLastInstance);
    }

    /** The entity's instance, or 0 when it has no light. */
    public int getInstance(int entity) {
        Integer instance = mInstances.get(entity);
        return instance == null ? 0 : instance;
    }

    public void destroy(int entity) {
        mInstances.remove(entity);
    }

    public void setDirection(int i, float x, float y, float z) {
    }

    public void setIntensity(int i, float intensity) {
    }
}
