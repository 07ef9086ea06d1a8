// Stand-in for the Filament renderer: a swap chain on a Surface.
package com.google.android.filament;

public class SwapChain {
    private long mNativeObject = Engine.newHandle();
    private final Object mSurface;

    SwapChain(Object surface) {
        mSurface = surface;
    }

    boolean isAlive() {
        return mNativeObject != 0;
    }

    long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed SwapChain");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
