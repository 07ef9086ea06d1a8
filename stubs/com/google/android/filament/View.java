// Stand-in for the Filament renderer: a view. It keeps its camera, scene, viewport, visible layers
// and the options set on it; defaults are Filament's.
package com.google.android.filament;

/**
 * Holds a view's camera, scene, viewport, visible-layer mask and option objects in plain Java
 * fields, which the getters return. Its setters only store the value, where Filament's View also
 * passes each setting on to the native renderer, so nothing set here reaches any rendering.
 */
public class View {
    public enum QualityLevel {
        LOW,
        MEDIUM,
        HIGH
    }

    public enum AntiAliasing {
        NONE,
        FXAA
    }

    public static class RenderQuality {
        public QualityLevel hdrColorBuffer = QualityLevel.HIGH;
    }

    public static class DynamicResolutionOptions {
        public boolean enabled = false;
        public QualityLevel quality = QualityLevel.LOW;
    }

    public static class MultiSampleAntiAliasingOptions {
        public boolean enabled = false;
        public int sampleCount = 4;
    }

    public static class BloomOptions {
        public boolean enabled = false;
    }

    public static class AmbientOcclusionOptions {
        public boolean enabled = false;
    }

    private long mNativeObject = Engine.newHandle();
    private Camera mCamera;
    private Scene mScene;
    private Viewport mViewport = new Viewport(0, 0, 0, 0);
    private int mVisibleLayers = 0x1;
    private boolean mPostProcessingEnabled = true;
    private AntiAliasing mAntiAliasing = AntiAliasing.FXAA;
    private RenderQuality mRenderQuality = new RenderQuality();
    private DynamicResolutionOptions mDynamicResolutionOptions = new DynamicResolutionOptions();
    private MultiSampleAntiAliasingOptions mMultiSampleAntiAliasingOptions = new MultiSampleAntiAliasingOptions();
    private BloomOptions mBloomOptions = new BloomOptions();
    private AmbientOcclusionOptions mAmbientOcclusionOptions = new AmbientOcclusionOptions();

    View() {
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    public Scene getScene() {
        return mScene;
    }

    public void setScene(Scene scene) {
        mScene = scene;
    }

    public Viewport getViewport() {
        return mViewport;
    }

    public void setViewport(Viewport viewport) {
        mViewport = viewport;
    }

    /** Bits set in select take their value from values; the other layers keep their visibility. */
    public void setVisibleLayers(int select, int values) {
        mVisibleLayers = ((mVisibleLayers & ~select) | (values & select)) & 0xff;
    }

    public int getVisibleLayers() {
        return mVisibleLayers;
    }

    public boolean isPostProcessingEnabled() {
        return mPostProcessingEnabled;
    }

    public void setPostProcessingEnabled(boolean enabled) {
        mPostProcessingEnabled = enabled;
    }

    public AntiAliasing getAntiAliasing() {
        return mAntiAliasing;
    }

    public void setAntiAliasing(AntiAliasing type) {
        mAntiAliasing = type;
    }

    public RenderQuality getRenderQuality() {
        return mRenderQuality;
    }

    public void setRenderQuality(RenderQuality renderQuality) {
        mRenderQuality = renderQuality;
    }

    public DynamicResolutionOptions getDynamicResolutionOptions() {
        return mDynamicResolutionOptions;
    }

    public void setDynamicResolutionOptions(DynamicResolutionOptions options) {
        mDynamicResolutionOptions = options;
    }

    public MultiSampleAntiAliasingOptions getMultiSampleAntiAliasingOptions() {
        return mMultiSampleAntiAliasingOptions;
    }

    public void setMultiSampleAntiAliasingOptions(MultiSampleAntiAliasingOptions options) {
        mMultiSampleAntiAliasingOptions = options;
    }

    public BloomOptions getBloomOptions() {
        return mBloomOptions;
    }

    public void setBloomOptions(BloomOptions options) {
        mBloomOptions = options;
    }

    public AmbientOcclusionOptions getAmbientOcclusionOptions() {
        return mAmbientOcclusionOptions;
    }

    public void setAmbientOcclusionOptions(AmbientOcclusionOptions options) {
        mAmbientOcclusionOptions = options;
    }

    long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed View");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
