/*
 * Bridges Java to a native particle component manager held by a handle. Queries check whether an
 * entity has a component and wrap its native particle in a ParticleCpu. Builder owns a native
 * builder: jsonFile and setMaterialIns set its inputs, and build then attaches the component to an
 * entity on the given Engine. The native builder is released only when the Builder is garbage
 * collected.
 */
package com.google.android.filament;

public class ParticleCpuManager {
    private long mNativeObject;
    ParticleCpuManager(long nativeObject) {
        this.mNativeObject = nativeObject;
    }
    public boolean hasComponent(int entity) {
        return nHasComponent(mNativeObject, entity);
    }
    /**
     * Each call makes a new wrapper, and the handle is not checked here, so a zero result only
     * shows up when a control method on the wrapper throws.
     */
    public ParticleCpu getParticle(int entity) {
        return new ParticleCpu(nGetParticle(mNativeObject, entity), entity);
    }

    public long getNativeObject() {
        return mNativeObject;
    }


    private static native long nCreateBuilder();
    private static native void nDestroyBuilder(long nativeBuilder);
    private static native void nBuilderJsonFile(long nativeBuilder, String resource);
    private static native void nBuilderSetMaterialIns(long nativeBuilder,long nativeInstance);

    private static native boolean nBuilderBuild(long nativeBuilder, long nativeEngine, int entity);

    private static native long nGetParticle(long nativeObject,int enitity);
    private static native boolean nHasComponent(long nativeObject,int enitity);


    public static class Builder {
        private final long mNativeBuilder;
        /**
         * Holds a copy of the builder handle so that finalization destroys the native builder,
         * because Builder has no explicit destroy method.
         */
        private final BuilderFinalizer mFinalizer;
        public Builder() {
            mNativeBuilder = nCreateBuilder();
            mFinalizer = new BuilderFinalizer(mNativeBuilder);
        }
        public Builder jsonFile(String name) {
            nBuilderJsonFile(mNativeBuilder,name);
            return this;
        }
        public Builder setMaterialIns(MaterialInstance mi) {
            nBuilderSetMaterialIns(mNativeBuilder,mi.getNativeObject());
            return this;
        }
        public void build(Engine engine, int entity) {
            if (!nBuilderBuild(mNativeBuilder, engine.getNativeObject(), entity)) {
                throw new IllegalStateException("Couldn't create ParticleCpu component for entity " + entity
                        + ", see log.");
            }

        }

        private static class BuilderFinalizer {
            private final long mNativeObject;
            BuilderFinalizer(long nativeObject) {
                mNativeObject = nativeObject;
            }
            @Override
            public void finalize() {
                try {
                    super.finalize();
                } catch (Throwable ignored) {
                }
                // This runs even if super.finalize throws, because that Throwable is swallowed.
                nDestroyBuilder(mNativeObject);
            }
        }
    }

}
