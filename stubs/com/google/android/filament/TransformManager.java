// Stand-in for the Filament renderer: the transform manager. It keeps a local transform and a
// parent per entity; the world transform is the product of the parent chain. Matrices are float[16]
// in column-major order, as in Filament.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class TransformManager {
    private static final class Component {
        final float[] local = identity();
        int parent;
    }

    private final Engine mEngine;
    private final Map<Integer, Integer> mInstances = new HashMap<>();
    private final Map<Integer, Component> mComponents = new HashMap<>();
    private int mLastInstance;

    TransformManager(Engine engine) {
        mEngine = engine;
    }

    public boolean hasComponent(int entity) {
        return mInstances.containsKey(entity);
    }

    /** The entity's instance, or 0 when it has no transform component. */
    public int getInstance(int entity) {
        if (!hasComponent(entity) && mEngine.hasParticleCpuComponent(entity)) create(entity);
        Integer instance = mInstances.get(entity);
        return instance == null ? 0 : instance;
    }

    /** Gives the entity an identity transform without parent, replacing any it had. */
    public void create(int entity) {
        destroy(entity);
        int instance = ++mLastInstance;
        mInstances.put(entity, instance);
        mComponents.put(instance, new Component());
    }

    /** Removes the entity's transform; its children lose their parent. */
    public void destroy(int entity) {
        Integer instance = mInstances.remove(entity);
        if (instance == null) return;
        mComponents.remove(instance);
        for (Component child : mComponents.values()) {
            if (child.parent == instance) child.parent = 0;
        }
    }

    /** Parents instance i to newParent (0 for none). Calls on instance 0 are ignored. */
    public void setParent(int i, int newParent) {
        Component component = mComponents.get(i);
        if (component == null) return;
        for (int p = newParent; p != 0; p = mComponents.get(p).parent) {
            if (!mComponents.containsKey(p)) {
                throw new IllegalArgumentException("Unknown parent instance " + newParent);
            }
            if (p == i) throw new IllegalArgumentException("Parenting " + i + " to " + newParent + " makes a cycle");
        }
        component.parent = newParent;
    }

    public void setTransform(int i, float[] localTransform) {
        if (localTransform.length < 16) throw new ArrayIndexOutOfBoundsException("Array length must be at least 16");
        Component component = mComponents.get(i);
        if (component != null) System.arraycopy(localTransform, 0, component.local, 0, 16);
    }

    public float[] getTransform(int i, float[] outLocalTransform) {
        float[] out = outLocalTransform != null ? outLocalTransform : new float[16];
        Component component = mComponents.get(i);
        System.arraycopy(component != null ? component.local : identity(), 0, out, 0, 16);
        return out;
    }

    public float[] getWorldTransform(int i, float[] outWorldTransform) {
        float[] world = identity();
        for (Component c = mComponents.get(i); c != null; c = mComponents.get(c.parent)) {
            world = multiply(c.local, world);
        }
        float[] out = outWorldTransform != null ? outWorldTransform : new float[16];
        System.arraycopy(world, 0, out, 0, 16);
        return out;
    }

    static float[] identity() {
        return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /** a * b for column-major 4x4 matrices. */
    static float[] multiply(float[] a, float[] b) {
        float[] out = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) sum += a[k * 4 + row] * b[column * 4 + k];
                out[column * 4 + row] = sum;
            }
        }
        return out;
    }
}
