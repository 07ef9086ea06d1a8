// Stand-in for the Filament renderer: a scene, the set of entities a view shows, and its skybox.
package com.google.android.filament;

import java.util.LinkedHashSet;
import java.util.Set;

public class Scene {
    private long mNativeObject = Engine.newHandle();
    private final Set<Integer> mEntities = new LinkedHashSet<>();
    private Skybox mSkybox;

    Scene() {
    }

    public Skybox getSkybox() {
        return mSkybox;
    }

    public void setSkybox(Skybox skybox) {
        mSkybox = skybox;
    }

    public void addEntity(int entity) {
        mEntities.add(entity);
    }

    public void removeEntity(int entity) {
        mEntities.remove(entity);
    }

    public void removeEntities(int[] entities) {
        for (int entity : entities) removeEntity(entity);
    }

    /** The number of entities added to the scene and not removed. */
    public int getEntityCount() {
        return mEntities.size();
    }

    long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed Scene");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
