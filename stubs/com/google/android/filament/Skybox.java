// Stand-in for the Filament renderer: a skybox; it draws nothing and keeps nothing.
package com.google.android.filament;

public class Skybox {
    private Skybox() {
    }

    public static class Builder {
        public Skybox build(Engine engine) {
            engine.getNativeObject();
            return new Skybox();
        }
    }

    public void setLayerMask(int select, int values) {
    }
}
