// Stand-in for the Filament renderer: an axis-aligned box given by its center and half extent.
package com.google.android.filament;

public class Box {
    private final float[] mCenter;
    private final float[] mHalfExtent;

    public Box(float centerX, float centerY, float centerZ, float halfExtentX, float halfExtentY, float halfExtentZ) {
        mCenter = new float[] {centerX, centerY, centerZ};
        mHalfExtent = new float[] {halfExtentX, halfExtentY, halfExtentZ};
    }
}
