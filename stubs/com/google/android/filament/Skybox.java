// Stand-in for the Filament renderer: a skybox; it keeps its layer mask.
package com.google.android.filament;

public class Skybox {
    private int mLayerMask = 0x1;

    private Skybox() {
    }

    public static class Builder {
        public Skybox build(Engine engine) {
            engine.getNativeObject();
            return new Skybox();
        }
    }

    /** Bits set in select take their value from values. */
    public void setLayerMask(int select, int values) {
        mLayerMask = ((mLayerMask & ~select) | (values & select)) & 0xff;
    }
}
