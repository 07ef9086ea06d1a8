package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Handler
import android.os.Trace
import android.view.Choreographer
import android.view.animation.LinearInterpolator
import com.google.android.filament.View
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion
import com.google.android.material.math.MathUtils
import com.miui.sample_miui_demo_earth.EarthData

class EarthMrePlayer {
    private lateinit var mainHandler: Handler
    private val traceTagFPS120: String = "TraceTag-FPS120"
    private var skyLayerMask = 0x1 shl 7

    private var isEarthAutoRunning = false

    private var isHomeTransRunning = false

    private lateinit var rootPos: Float3

    private lateinit var homeCameraPos: Float3

    private lateinit var homeCameraRot: Float3

    private var homeFraction = 0f

    private var deskChangeTargetView = EARTH_VIEW_ASIA
    private var isDeskChange = false
    private val earthLandZoomTime = 0.2f
    private var landZoomStart = 0f
    private var landFadeStart = 0f
    private var landFadeEnd = 0f
    private var defaultFov = EARTH_DEFAULT_FOV
    private var realTimeLightIntensity = EARTH_DEFAULT_LIGHT_INTENSITY
    private var realTimeBloom = EARTH_DEFAULT_BLOOM
    private var realTimeDistt = 0f
    private var realTimeLandt = -1f
    private var realTimeSkyPlaneExposure = 0f
    private var realTimeLocalPitchZ = 0f
    private var realTimeDarkLight = 0f
    private var realTimeLandLerp = 0f
    private val darkLightHome = 0.01f
    private var realTimeFov = 0f

    private var realTimeCameraPos = Float3(0f, 0f, 0f)
    private var realTimeLightRot = Float3(0f, 0f, 0f)
    private var realTimeLightRootRot = Float3(0f, 0f, 0f)
    private var realTimeEarthRootPos = Float3(0f, 0f, 0f)
    private var realTimeEarthRootRot = Float3(0f, 0f, 0f)
    private var realTimeEarthRot = Float3(0f, 0f, 0f)
    private var realTimeLandPos = Float3(0f, 0f, 0f)
    private var realTimeLandRot = Float3(0f, 0f, 0f)
    private var realTimeCameraRot = Float3(0f, 0f, 0f)

    private var skyPlaneAodExposure = AOD_DEFAULT_EXPOSURE

    private var earthLayerMask = 1 shl 8
    private val animatorHome = ValueAnimator.ofFloat(0f, 1f)

    private lateinit var earthData: EarthData

    @SuppressLint("NewApi")
    private lateinit var choreographer: Choreographer

    private lateinit var runnable: Runnable
    private val frameScheduler = FrameCallback()

    private var preFraction = 0f

    // Animates camera, light, earth and land from their current values to the home state of the given land.
    @SuppressLint("NewApi")
    private fun homeTransForm(duration: Long, curEarthRotAngleH: Float, curEarthRotAngleV: Float, curHomeLand: Int) {
        var timeInterval: Float
        var playT: Float
        // This is captured by the update listener, so each call to this method starts its own
        // frame deltas at 0.
        var lastPlayT = 0f
        // Animation fractions at which the land zoom starts and the land fade starts and ends.
        landZoomStart = 1f - earthLandZoomTime / duration * 1000f
        // For a 1000 ms duration the zoom covers the last 0.2 s: landZoomStart 0.8, landFadeStart
        // 0.92, landFadeEnd 0.99. A duration under 200 ms puts landZoomStart below 0.
        landFadeStart = landZoomStart + (0.8f - 0.2f) * earthLandZoomTime / duration * 1000f
        landFadeEnd = landZoomStart + 0.95f * earthLandZoomTime / duration * 1000f
        val s = getHomeSun(getTimeScale())
        val homeLightIntensity = s.first
        val homeLightRot = Quaternion.fromEuler(s.third)
        val homeLightRootRot = Quaternion.fromEuler(s.second)
        val homeCameraRotFull = Quaternion.fromEuler(homeCameraRot)
        val homeCameraPos = homeCameraPos
        val homeBloom = 0f
        val homeDistt = 0.95f
        val homeSkyPlaneExposure = skyPlaneAodExposure
        val homeDarkLight = darkLightHome
        val homeFov = defaultFov

        val startCameraRot = Quaternion.fromEuler(realTimeCameraRot)
        val startCameraPos = realTimeCameraPos
        val startLightIntensity = realTimeLightIntensity
        val startLightRot = Quaternion.fromEuler(realTimeLightRot)
        val startLightRootRot = Quaternion.fromEuler(realTimeLightRootRot)
        val startEarthRootPos = realTimeEarthRootPos
        val startEarthRootRot = Quaternion.fromEuler(realTimeEarthRootRot)
        val startEarthRot = realTimeEarthRot
        val startLandLerp = realTimeLandLerp
        val startLandt = realTimeLandt
        val startBloom = realTimeBloom
        val startDistt = realTimeDistt
        val startLandPos = realTimeLandPos
        // The local pitch is taken off so the land turns from its unpitched rotation toward the
        // target.
        val startLandRot = realTimeLandRot - Float3(0f, 0f, realTimeLocalPitchZ)
        val startExposure = realTimeSkyPlaneExposure
        val startDarkLight = realTimeDarkLight
        val startFov = realTimeFov
        val tgtEarthRootPos = rootPos
        val tgtEarthRootRot = Quaternion.fromEuler(Float3(0f, 0f, curEarthRotAngleV))
        val tgtEarthRot = Float3(0f, curEarthRotAngleH, 0f)

        // Entry 0 is the land position and entry 1 its rotation.
        val tgtLandPos = earthData.getLandPosRot(curHomeLand)[0]
        val tgtLandRot = earthData.getLandPosRot(curHomeLand)[1]

        // The target land's layer and mesh are set before the animator starts, so its first frames
        // already draw that land.
        setCurLandLayer(curHomeLand)
        loadLandsMeshTexture(curHomeLand)

        // animatorHome is reused across calls, so old update listeners are removed first.
        // Otherwise they would keep driving stale start and target values.
        animatorHome.removeAllUpdateListeners()
        animatorHome.addUpdateListener {
            val newFraction = it.animatedFraction
            homeFraction = newFraction
            // currentPlayTime is in milliseconds. playT and timeInterval are seconds, and
            // timeInterval is the step since the previous update.
            playT = it.currentPlayTime / 1000f
            timeInterval = playT - lastPlayT
            lastPlayT = playT
            // The land blend moves toward 1 in daytime and toward 0 at night.
            realTimeLandLerp = MathUtils.lerp(startLandLerp, if (landScapeInDay()) 1f else 0f, newFraction)
            updateLandDayOrNight(realTimeLandLerp)
            val curEarthRot = getCurEarthRot(newFraction, startEarthRot, tgtEarthRot, timeInterval)
            updateParams(
                startCameraRot,
                homeCameraRotFull,
                startCameraPos,
                homeCameraPos,

                startLandPos,
                tgtLandPos,
                startLandRot,
                tgtLandRot,

                startLightRot,
                homeLightRot,
                startLightRootRot,
                homeLightRootRot,
                startLightIntensity,
                homeLightIntensity,

                startEarthRootPos,
                startEarthRootPos,
                tgtEarthRootPos,
                startEarthRootRot.toEulerAngles(),
                tgtEarthRootRot.toEulerAngles(),
                startLandt = startLandt,
                tgtLandt = 1f,
                startBloom = startBloom,
                tgtBloom = homeBloom,
                startDistt = startDistt,
                tgtDistt = homeDistt,

                startExposure,
                homeSkyPlaneExposure,
                startDarkLight,
                homeDarkLight,

                startFov,
                homeFov,
                curEarthRot,

                newFraction,
                tgtIdx = curHomeLand,
            )
        }

        animatorHome.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Cookie 3 must match endAsyncSection in onAnimationEnd. ValueAnimator.cancel also
                // ends the section, because it calls onAnimationEnd after onAnimationCancel.
                Trace.beginAsyncSection(traceTagFPS120, 3)
                resetAnimatorDurationScale()
                isEarthAutoRunning = false
                isHomeTransRunning = true
                preFraction = 1f
                view.setVisibleLayers(255, earthLayerMask or skyLayerMask)
                // Frames come from the choreographer callback during this transition, so the
                // handler runnable is stopped. The callback is removed before posting so it is
                // never registered twice.
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator) {
                Trace.endAsyncSection(traceTagFPS120, 3)

                isDeskChange = false
                isHomeTransRunning = false
                // Frame callbacks stop before landAutoRot hands off to the land auto rotation.
                choreographer.removeFrameCallback(frameScheduler)
                landAutoRot(curHomeLand, deskChangeTargetView)
            }

            override fun onAnimationCancel(animation: Animator) {
                preFraction = animatorHome.animatedFraction
            }
        })
        // The other animators are cancelled so only animatorHome writes the shared realTime values
        // while it runs.
        animatorLock.cancel()
        animatorAod.cancel()
        animatorZoom.cancel()
        animatorLandAutoRot.cancel()
        animatorEarthAutoRot.cancel()
        // A linear interpolator keeps the animated fraction proportional to elapsed time, which
        // the landZoomStart and land fade fractions rely on.
        animatorHome.interpolator = LinearInterpolator()
        animatorHome.setDuration(duration)
        animatorHome.start()
    }

    private val animatorLock: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    private val animatorAod: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animatorLandAutoRot: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animatorEarthAutoRot: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animatorZoom: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private lateinit var view: View

    companion object
}
