// Stand-in for the Filament renderer: the renderer. It draws nothing: each render(view) writes one
// log line (tag FilamentStandIn) describing the frame it would draw.
package com.google.android.filament;

import android.util.Log;

import java.util.Locale;

public class Renderer {
    private static final String TAG = "FilamentStandIn";

    private long mNativeObject = Engine.newHandle();
    private long mFrameNumber;

    Renderer() {
    }

    /** Not in Filament: the format of the intermediate color buffers, which are not drawn here. */
    public void setMediumFormat(Texture.InternalFormat format) {
    }

    /** True while the swap chain has not been destroyed. */
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        getNativeObject();
        return swapChain.isAlive();
    }

    /**
     * Logs "frame N camera=(x, y, z) fov=F layers=0xLL entities=E": N counts this renderer's
     * render calls from 1, the camera position is the translation of the view camera's model
     * matrix, F its vertical field of view in degrees, LL the view's visible layers and E the
     * number of entities in the view's scene.
     */
    public void render(View view) {
        getNativeObject();
        view.getNativeObject();
        mFrameNumber++;
        Camera camera = view.getCamera();
        float[] position = camera != null ? camera.getPosition(null) : new float[3];
        double fov = camera != null ? camera.getFieldOfViewInDegrees(Camera.Fov.VERTICAL) : 0.0;
        Scene scene = view.getScene();
        int entities = scene != null ? scene.getEntityCount() : 0;
        Log.i(TAG, String.format(Locale.US, "frame %d camera=(%.3f, %.3f, %.3f) fov=%.1f layers=0x%02x entities=%d",
                mFrameNumber, position[0], position[1], position[2], fov, view.getVisibleLayers(), entities));
    }

    public void endFrame() {
    }

    long getNativeObject() {
        if (mNativeObject == 0) throw new IllegalStateException("Calling method on destroyed Renderer");
        return mNativeObject;
    }

    void clearNativeObject() {
        mNativeObject = 0;
    }
}
