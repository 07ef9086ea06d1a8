// Stand-in for the Filament renderer: the entity manager, one per process as in Filament.
// Entities are non-zero ints; 0 is the null entity.
package com.google.android.filament;

import java.util.HashSet;
import java.util.Set;

public class EntityManager {
    private static final EntityManager sEntityManager = new EntityManager();

    private final Set<Integer> mAlive = new HashSet<>();
    private int mLastEntity;

    private EntityManager() {
    }

    public static EntityManager get() {
        return sEntityManager;
    }

    public synchronized int create() {
        int entity = ++mLastEntity;
        mAlive.add(entity);
        return entity;
    }

    public synchronized void destroy(int entity) {
        mAlive.remove(entity);
    }

    public synchronized void destroy(int[] entities) {
        for (int entity : entities) destroy(entity);
    }

    public synchronized boolean isAlive(int entity) {
        return mAlive.contains(entity);
    }
}
