package com.miui.mrengine

import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.os.Trace
import android.view.Choreographer
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.Renderer
import com.google.android.filament.SwapChain
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.DisplayHelper
import com.google.android.filament.android.UiHelper

class EarthMrePlayer {

    inner class FrameCallback : Choreographer.FrameCallback {
        private var doFrameCount = 0

        override fun doFrame(frameTimeNanos: Long) {
            // Read every vsync so skip ratios follow refresh rate changes.
            getRefreshRate()
            doFrameCount++
            val isLand30Fps = isLandMoving30Fps && !animatorHome.isRunning
            val isLand20Fps = isLandMoving20Fps && !animatorHome.isRunning
            val isAutoRunning = isEarthAutoRunning && !isPreview
            if (!isAutoRunning && !isLand30Fps && !isLand20Fps && !isZoom30Fps) {
                // Cookie 1 pairs this end with the begin below, marking throttled periods in
                // traces.
                Trace.endAsyncSection(traceTagFPS20, 1)
            } else {
                Trace.beginAsyncSection(traceTagFPS20, 1)
            }
            // Auto rotation: render only every Nth vsync, depending on the refresh rate
            if (isAutoRunning) {
                // Render on one vsync in N so auto rotation runs near 30 fps: 120/4, 90/3 and 60/2
                // all give 30. Other rates render every vsync.
                val skipFrame = when (refreshRate) {
                    120 -> doFrameCount % 4 != 1
                    90 -> doFrameCount % 3 != 1
                    60 -> doFrameCount % 2 != 1
                    else -> false
                }
                if (skipFrame) {
                    choreographer.postFrameCallback(frameScheduler)
                    return
                }
            }
            // With land or zoom at 30 fps, only one vsync in three reaches rendering, whatever the
            // refresh rate (30 fps at 90 Hz).
            if ((!isLand30Fps && !isZoom30Fps) || doFrameCount % 3 == 1) {
                // Moving the land at reduced frame rate: skip frames accordingly
                if (isLand20Fps) {
                    // Land moving at about 20 fps: 120/6 = 20, 90/4 = 22.5, 60/3 = 20. Other rates
                    // are not throttled here.
                    val skipFrame = when (refreshRate) {
                        120 -> doFrameCount % 6 != 1
                        90 -> doFrameCount % 4 != 1
                        60 -> doFrameCount % 3 != 1
                        else -> false
                    }
                    if (skipFrame) {
                        choreographer.postFrameCallback(frameScheduler)
                        return
                    }
                }
                // Reposted before rendering so the loop keeps running while the surface is not
                // ready.
                choreographer.postFrameCallback(frameScheduler)
                if (uiHelper.isReadyToRender) {
                    // False from beginFrame means this frame is skipped so the GPU can catch up.
                    if (renderer.beginFrame(swapChain!!, frameTimeNanos)) {
                        renderer.render(view)
                        renderer.endFrame()
                    }
                }
                return
            }
            // Skipped vsyncs must still repost the callback, or the frame loop stops.
            choreographer.postFrameCallback(frameScheduler)
        }
    }

    inner class SurfaceCallback : UiHelper.RendererCallback {
        override fun onNativeWindowChanged(surface: Surface) {
            // The old swap chain belongs to the previous surface and is released first.
            swapChain?.let { engine.destroySwapChain(it) }
            swapChain = engine.createSwapChain(surface)
            val display: Display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mDisplayContext.display!!
            } else {
                val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.defaultDisplay
            }
            displayHelper.attach(renderer, display)
        }

        override fun onDetachedFromSurface() {
            displayHelper.detach()
            swapChain?.let {
                engine.destroySwapChain(it)
                // Make sure the swap chain is destroyed before we return
                // and the Surface gets destroyed.
                engine.flushAndWait()
                swapChain = null
            }
        }

        override fun onResized(width: Int, height: Int) {
            // set view port
            curAspect = width.toDouble() / height.toDouble()
            camera.setProjection(cameraFov, curAspect, 0.1, 3000.0, Camera.Fov.VERTICAL)
            view.viewport = Viewport(0, 0, width, height)
        }
    }

    private lateinit var camera: Camera
    private var cameraFov: Double
    private var curAspect: Double
    private lateinit var engine: Engine
    private var isEarthAutoRunning = false
    private var isLandMoving20Fps = false
    private var isLandMoving30Fps = false
    private var isPreview = false
    private var isZoom30Fps = false
    private lateinit var renderer: Renderer
    private var swapChain: SwapChain? = null
    private lateinit var uiHelper: UiHelper
    private lateinit var view: View
    private val animatorHome: ValueAnimator
    private val traceTagFPS20: String
    private lateinit var mContext: Context
    private lateinit var mDisplayContext: Context
    private lateinit var choreographer: Choreographer
    private lateinit var displayHelper: DisplayHelper
    private val frameScheduler = FrameCallback()
    private var refreshRate = 0
}
