// Stand-in for the Filament renderer: the entity manager, one per process as in Filament.
// Entities are non-zero ints; 0 is the null entity.
package com.google.android.filament;

public class EntityManager {
    private static final EntityManager sEntityManager = new EntityManager();

    private int mLastEntity;

    private EntityManager() {
    }

    public static EntityManager get() {
        return sEntityManager;
    }

    public synchronized int create() {
        return ++mLastEntity;
    }

    public synchronized void destroy(int entity) {
    }

    public synchronized void destroy(int[] entities) {
        for (int entity : entities) destroy(entity);
    }
}
