// Stand-in for the Filament renderer: the engine. It draws nothing; it owns the component managers
// and hands out the objects the project creates. Its native object lives in the stand-in's native
// library (libfilament-standin, which keeps the CPU particle components): Utils.init() must load
// that library before Engine.create(), as Filament's must be loaded before its Engine is created.
package com.google.android.filament;

import android.view.Surface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Engine {
    private static final AtomicLong sHandles = new AtomicLong();

    private long mNativeObject;
    private final TransformManager mTransformManager;
    private final LightManager mLightManager;
    private final RenderableManager mRenderableManager;
    private final ParticleCpuManager mParticleCpuManager;
    private final Map<Integer, Camera> mCameras = new HashMap<>();

    private Engine(long nativeEngine) {
        mNativeObject = nativeEngine;
        mTransformManager = new TransformManager(this);
        mLightManager = new LightManager();
        mRenderableManager = new RenderableManager(this);
        mParticleCpuManager = new ParticleCpuManager(nativeEngine);
    }

    public static Engine create() {
        long nativeEngine = nCreateEngine();
        if (nativeEngine == 0) throw new IllegalStateException("Couldn't create Engine");
        return new Engine(nativeEngine);
    }

    /** A fresh non-zero handle standing for the native object of a created Filament object. */
    static long newHandle() {
        return sHandles.incrementAndGet();
    }

    public long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed Engine");
        return mNativeObject;
    }

    public void destroy() {
        nDestroyEngine(getNativeObject());
        mNativeObject = 0;
    }

    public void flushAndWait() {
        getNativeObject();
    }

    public EntityManager getEntityManager() {
        return EntityManager.get();
    }

    public TransformManager getTransformManager() {
        return mTransformManager;
    }

    public LightManager getLightManager() {
        return mLightManager;
    }

    public RenderableManager getRenderableManager() {
        return mRenderableManager;
    }

    /** Not in Filament: the CPU particle components of this engine. */
    public ParticleCpuManager getParticleCpuManager() {
        return mParticleCpuManager;
    }

    public Renderer createRenderer() {
        getNativeObject();
        return new Renderer();
    }

    public void destroyRenderer(Renderer renderer) {
        renderer.getNativeObject();
        renderer.clearNativeObject();
    }

    public Scene createScene() {
        getNativeObject();
        return new Scene();
    }

    public void destroyScene(Scene scene) {
        scene.getNativeObject();
        scene.clearNativeObject();
    }

    public View createView() {
        getNativeObject();
        return new View();
    }

    public void destroyView(View view) {
        view.getNativeObject();
        view.clearNativeObject();
    }

    /** Adds a camera component, and a transform component if the entity has none, as Filament does. */
    public Camera createCamera(int entity) {
        getNativeObject();
        if (!mTransformManager.hasComponent(entity)) mTransformManager.create(entity);
        Camera camera = new Camera(this, entity);
        mCameras.put(entity, camera);
        return camera;
    }

    public void destroyCameraComponent(int entity) {
        Camera camera = mCameras.remove(entity);
        if (camera != null) camera.clearNativeObject();
    }

    public SwapChain createSwapChain(Object surface) {
        getNativeObject();
        if (!(surface instanceof Surface)) throw new IllegalArgumentException("Invalid surface");
        return new SwapChain(surface);
    }

    public void destroySwapChain(SwapChain swapChain) {
        swapChain.getNativeObject();
        swapChain.clearNativeObject();
    }

    public void destroyTexture(Texture texture) {
        texture.getNativeObject();
        texture.clearNativeObject();
    }

    public void destroyMaterial(Material material) {
        material.getNativeObject();
        material.clearNativeObject();
    }

    public void destroyMaterialInstance(MaterialInstance instance) {
        instance.getNativeObject();
        instance.clearNativeObject();
    }

    public void destroyVertexBuffer(VertexBuffer vertexBuffer) {
        vertexBuffer.getNativeObject();
        vertexBuffer.clearNativeObject();
    }

    public void destroyIndexBuffer(IndexBuffer indexBuffer) {
        indexBuffer.getNativeObject();
        indexBuffer.clearNativeObject();
    }

    /** Destroys the renderable, light, transform and camera components of the entity. */
    public void destroyEntity(int entity) {
        mRenderableManager.destroy(entity);
        mLightManager.destroy(entity);
        mTransformManager.destroy(entity);
        destroyCameraComponent(entity);
    }

    /** Not in Filament: removes the entity's CPU particle component, if it has one. */
    public void destroyParticleCpuComponent(int entity) {
        nDestroyParticleCpuComponent(getNativeObject(), entity);
    }

    /**
     * A CPU particle component draws through a renderable and a transform of its entity: the
     * managers give it those components when they are first asked for them.
     */
    boolean hasParticleCpuComponent(int entity) {
        return mNativeObject != 0 && mParticleCpuManager.hasComponent(entity);
    }

    private static native long nCreateEngine();
    private static native void nDestroyEngine(long nativeEngine);
    private static native void nDestroyParticleCpuComponent(long nativeEngine, int entity);
}
