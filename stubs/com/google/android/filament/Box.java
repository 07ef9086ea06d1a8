// Stand-in for the Filament renderer: an axis-aligned box given by its center and half extent; it
// only stands for the value the project hands on.
package com.google.android.filament;

public class Box {
    public Box(float centerX, float centerY, float centerZ, float halfExtentX, float halfExtentY, float halfExtentZ) {
    }
}
