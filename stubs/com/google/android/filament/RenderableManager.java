// Stand-in for the Filament renderer: the renderable manager. A renderable keeps its layer mask,
// bounding box, culling flag and, per primitive, its geometry and material instance.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class RenderableManager {
    public enum PrimitiveType {
        TRIANGLES
    }

    private static final class Primitive {
        VertexBuffer vertices;
        IndexBuffer indices;
        int offset;
        int count;
        MaterialInstance material;
    }

    private static final class Renderable {
        final Primitive[] primitives;
        final Box boundingBox;
        final boolean culling;
        int layerMask = 0x1;

        Renderable(Primitive[] primitives, Box boundingBox, boolean culling) {
            this.primitives = primitives;
            this.boundingBox = boundingBox;
            this.culling = culling;
        }
    }

    public static class Builder {
        private final Primitive[] mPrimitives;
        private Box mBoundingBox;
        private boolean mCulling = true;

        public Builder(int count) {
            mPrimitives = new Primitive[count];
            for (int i = 0; i < count; i++) mPrimitives[i] = new Primitive();
        }

        public Builder boundingBox(Box aabb) {
            mBoundingBox = aabb;
            return this;
        }

        public Builder culling(boolean enabled) {
            mCulling = enabled;
            return this;
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices,
                int offset, int count) {
            Primitive primitive = mPrimitives[index];
            primitive.vertices = vertices;
            primitive.indices = indices;
            primitive.offset = offset;
            primitive.count = count;
            return this;
        }

        public Builder material(int index, MaterialInstance material) {
            mPrimitives[index].material = material;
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
            engine.getRenderableManager().add(entity,
                    new Renderable(mPrimitives.clone(), mBoundingBox, mCulling));
            TransformManager tm = engine.getTransformManager();
            if (!tm.hasComponent(entity)) tm.create(entity);
        }
    }

    private final Engine mEngine;
    private final Map<Integer, Integer> mInstances = new HashMap<>();
    private final Map<Integer, Renderable> mRenderables = new HashMap<>();
    private int mLastInstance;

    RenderableManager(Engine engine) {
        mEngine = engine;
    }

    private void add(int entity, Renderable renderable) {
        destroy(entity);
        int instance = ++mLastInstance;
        mInstances.put(entity, instance);
        mRenderables.put(instance, renderable);
    }

    /** The entity's instance, or 0 when it has no renderable. */
    public int getInstance(int entity) {
        if (!mInstances.containsKey(entity) && mEngine.hasParticleCpuComponent(entity)) {
            add(entity, new Renderable(new Primitive[0], null, true));
        }
        Integer instance = mInstances.get(entity);
        return instance == null ? 0 : instance;
    }

    public void destroy(int entity) {
        Integer instance = mInstances.remove(entity);
        if (instance != null) mRenderables.remove(instance);
    }

    /** Bits set in select take their value from values; calls on instance 0 are ignored. */
    public void setLayerMask(int i, int select, int values) {
        Renderable renderable = mRenderables.get(i);
        if (renderable != null) {
            renderable.layerMask = ((renderable.layerMask & ~select) | (values & select)) & 0xff;
        }
    }
}
