// Stand-in for the Filament renderer: UiHelper follows a SurfaceHolder and tells its
// RendererCallback when a surface arrives, changes size or goes away.
package com.google.android.filament.android;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class UiHelper {
    public enum ContextErrorPolicy {
        DONT_CHECK
    }

    public interface RendererCallback {
        void onNativeWindowChanged(Surface surface);

        void onDetachedFromSurface();

        void onResized(int width, int height);
    }

    private RendererCallback mRenderCallback;
    private int mDesiredWidth;
    private int mDesiredHeight;
    private SurfaceHolder mHolder;
    private SurfaceHolder.Callback mHolderCallback;
    private Surface mSurface;

    public UiHelper(ContextErrorPolicy policy) {
    }

    public RendererCallback getRenderCallback() {
        return mRenderCallback;
    }

    public void setRenderCallback(RendererCallback renderCallback) {
        mRenderCallback = renderCallback;
    }

    /** The size of the surface to request from the holder when attaching; 0 keeps the holder's. */
    public void setDesiredSize(int width, int height) {
        mDesiredWidth = width;
        mDesiredHeight = height;
    }

    /** True while a surface is attached. */
    public boolean isReadyToRender() {
        return mSurface != null;
    }

    public void attachTo(SurfaceHolder holder) {
        if (holder == mHolder) return;
        detach();
        mHolder = holder;
        if (mDesiredWidth > 0 && mDesiredHeight > 0) holder.setFixedSize(mDesiredWidth, mDesiredHeight);
        mHolderCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                surfaceAvailable(h.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
                surfaceAvailable(h.getSurface());
                if (mRenderCallback != null) mRenderCallback.onResized(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                surfaceGone();
            }
        };
        holder.addCallback(mHolderCallback);

        // The surface may exist already: act as if it had just been created.
        Surface surface = holder.getSurface();
        if (surface != null && surface.isValid()) {
            Rect frame = holder.getSurfaceFrame();
            mHolderCallback.surfaceCreated(holder);
            mHolderCallback.surfaceChanged(holder, PixelFormat.OPAQUE, frame.width(), frame.height());
        }
    }

    /** Stops following the holder and detaches from its surface. */
    public void detach() {
        if (mHolder != null) {
            mHolder.removeCallback(mHolderCallback);
            mHolder = null;
            mHolderCallback = null;
        }
        surfaceGone();
    }

    private void surfaceAvailable(Surface surface) {
        if (surface == null || surface == mSurface) return;
        mSurface = surface;
        if (mRenderCallback != null) mRenderCallback.onNativeWindowChanged(surface);
    }

    private void surfaceGone() {
        if (mSurface == null) return;
        mSurface = null;
        if (mRenderCallback != null) mRenderCallback.onDetachedFromSurface();
    }
}
