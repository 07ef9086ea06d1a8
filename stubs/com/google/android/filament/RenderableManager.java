// Stand-in for the Filament renderer: the renderable manager. It keeps which entities have a
// renderable; the view's layers, not the renderables' masks, decide what the stand-in's frames
// show, so their settings are not kept.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class RenderableManager {
    public enum PrimitiveType {
        TRIANGLES
    }

    private static final class Primitive {
        IndexBuffer indices;
        int offset;
        int count;
    }

    public static class Builder {
        private final Primitive[] mPrimitives;

        public Builder(int count) {
            mPrimitives = new Primitive[count];
            for (int i = 0; i < count; i++) mPrimitives[i] = new Primitive();
        }

        public Builder boundingBox(Box aabb) {
            return this;
        }

        public Builder culling(boolean enabled) {
            return this;
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices,
                int offset, int count) {
            Primitive primitive = mPrimitives[index];
            primitive.indices = indices;
            primitive.offset = offset;
            primitive.count = count;
            return this;
        }

        public Builder material(int index, MaterialInstance material) {
            return this;
        }

        /**
         * Gives the entity a renderable (replacing one it had) and, as Filament does, a transform
         * if it has none. Fails, as Filament does, when a primitive reads past its index buffer.
         */
        public void build(Engine engine, int entity) {
            for (int i = 0; i < mPrimitives.length; i++) {
                Primitive p = mPrimitives[i];
                if (p.indices != null && p.offset + p.count > p.indices.getIndexCount()) {
                    throw new IllegalStateException("Couldn't create Renderable component for entity " + entity
                            + ": primitive " + i + " offset (" + p.offset + ") + count (" + p.count
                            + ") > indexCount (" + p.indices.getIndexCount() + ")");
                }
            }
            engine.getRenderableManager().add(entity);
            TransformManager tm = engine.getTransformManager();
            if (!tm.hasComponent(entity)) tm.create(entity);
        }
    }

    private final Engine mEngine;
    private final Map<Integer, Integer> mInstances = new HashMap<>();
    private int mLastInstance;

    RenderableManager(Engine engine) {
        mEngine = engine;
    }

    private void add(int entity) {
        mInstances.put(entity, ++mLastInstance);
    }

    /** The entity's instance, or 0 when it has no renderable. */
    public int getInstance(int entity) {
        if (!mInstances.containsKey(entity) && mEngine.hasParticleCpuComponent(entity)) {
            add(entity);
        }
        Integer instance = mInstances.get(entity);
        return instance == null ? 0 : instance;
    }

    public void destroy(int entity) {
        mInstances.remove(entity);
    }

    public void setLayerMask(int i, int select, int values) {
    }
}
