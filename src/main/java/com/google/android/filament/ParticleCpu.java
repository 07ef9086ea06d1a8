/*
 * Wraps a native particle handle and its entity, forwarding play, pause, stop and reset to static
 * native calls; each call goes through getNativeObject, so a zero handle makes every control call
 * throw.
 */
package com.google.android.filament;

public class ParticleCpu {
    private long mNativeObject;
    private final int mEntity;

    ParticleCpu(long nativeObject, int entity) {
        mNativeObject = nativeObject;
        mEntity = entity;
    }

    public void play(){nPlay(getNativeObject());}
    public void pause(){nPause(getNativeObject());}
    public void stop(){nStop(getNativeObject());}
    public void reset(){nReset(getNativeObject());}


    /**
     * A handle of zero counts as destroyed and raises IllegalStateException instead of reaching
     * native code.
     */
    public long getNativeObject() {
        if (mNativeObject == 0)
            throw new IllegalStateException("Calling method on destroyed Particle");
        return mNativeObject;
    }
    public int getEntity() {return mEntity;}

    private static native void nPlay(long nativeInstance);
    private static native void nPause(long nativeInstance);
    private static native void nStop(long nativeInstance);
    private static native void nReset(long nativeInstance);
}
