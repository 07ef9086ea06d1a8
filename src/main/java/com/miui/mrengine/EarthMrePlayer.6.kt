package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Trace
import android.view.Choreographer
import android.view.animation.LinearInterpolator
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.View
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion
import com.miui.sample_miui_demo_earth.EarthData

class EarthMrePlayer {
    private lateinit var earthData: EarthData
    private var isPreview = false
    private lateinit var rootPos: Float3
    private lateinit var rootRotAodLock: Float3
    private lateinit var lockCameraPos: Float3

    private lateinit var lockCameraRot: Float3
    private var skyPlaneLockExposure = 0.0f
    private lateinit var quadMaterialInstance: MaterialInstance
    private lateinit var quadDayColor: Texture
    private lateinit var quadNightColor: Texture
    private lateinit var mainHandler: Handler
    private lateinit var runnable: Runnable
    private lateinit var sampler: TextureSampler
    private val frameScheduler = FrameCallback()
    private var curHomeLand: Int = 0

    private val animatorAod = ValueAnimator()

    /**
     * demo锁屏动画
     */
    private val animatorLock = ValueAnimator()

    /**
     * demo回主页动画
     */
    private val animatorHome = ValueAnimator()

    /**
     * 陆地自转动画
     */
    private val animatorLandAutoRot = ValueAnimator()

    /**
     * 地球自转动画
     */
    private val animatorEarthAutoRot = ValueAnimator()

    /**
     * 缩放动画
     */
    private val animatorZoom = ValueAnimator()
    private lateinit var realTimeLightRot: Float3
    private lateinit var realTimeLightRootRot: Float3
    private lateinit var realTimeCameraPos: Float3
    private lateinit var realTimeCameraRot: Float3
    private lateinit var realTimeEarthRot: Float3
    private lateinit var realTimeLandPos: Float3
    private lateinit var realTimeLandRot: Float3
    private var realTimeLocalPitchZ = 0.0f
    private var realTimeLightIntensity = 0.0f

    /**
     * 天空盒曝光度
     */
    private var realTimeSkyPlaneExposure = 0.0f

    /**
     * 环境光
     */
    private val darkLightLock: Float
    private var realTimeDarkLight: Float = 0.0f
    private lateinit var realTimeEarthRootPos: Float3
    private lateinit var realTimeEarthRootRot: Float3
    private var earthLayerMask = 0
    private var skyLayerMask = 0
    private var isFirstLoadLand: Boolean = false
    private var defaultFov: Float = 0.0f

    /**
     * 实时 fov
     */
    private var realTimeFov: Float = 0.0f

    /**
     * 实时 泛光
     */
    private var realTimeBloom: Float = 0.0f

    /**
     * 实时 自转轴远近
     */
    private var realTimeDistt: Float = 0.0f
    private lateinit var view: View
    private val traceTagFPS120: String
    private var realTimeLandt = 0.0f
    private lateinit var choreographer: Choreographer

    // Animates earth, land, camera and light from their current state into the lock view,
    // then starts the earth auto-rotation.
    private fun lockTransForm(duration: Long) {
        // Kept outside the listener so each frame can compute the seconds elapsed since the
        // previous frame.
        var previousPlayTime = 0.0f

        // The triple is read as light intensity, light root Euler rotation and light Euler
        // rotation, in that order.
        val endValues = getLockSun(getTimeScale())

        val startLightRot = Quaternion.fromEuler(realTimeLightRot)
        val startLightRootRot = Quaternion.fromEuler(realTimeLightRootRot)
        val startCameraRot = Quaternion.fromEuler(realTimeCameraRot)

        val startCameraPos = realTimeCameraPos
        val startLightIntensity = realTimeLightIntensity
        val startEarthRootRot = realTimeEarthRootRot
        val startEarthRot = realTimeEarthRot
        val startEarthRootPos = realTimeEarthRootPos

        val startLandY = realTimeLandt
        val startBloom = realTimeBloom
        val startDistt = realTimeDistt
        val startLandPos = realTimeLandPos
        val startLandRot = realTimeLandRot

        val localRot = Float3(0f, 0f, realTimeLocalPitchZ)
        // The start rotation excludes the local Z pitch, so the land's interpolation begins from
        // its rotation without that pitch.
        val startRot = Float3(
            startLandRot.x - localRot.x, startLandRot.y - localRot.y, startLandRot.z - localRot.z
        )

        //色调映射
        val startSkyPlaneExposure = realTimeSkyPlaneExposure
        val startDarkLight = realTimeDarkLight
        // The realtime fov is passed as the start color intensity, and defaultFov as its target.
        val colorIntensity = realTimeFov

        val lightIntensityAodLock = endValues.first
        val lightRootRotAodLock = Quaternion.fromEuler(endValues.second)

        //太阳目标的旋转
        val lightRotAodLock = Quaternion.fromEuler(endValues.third)

        val cameraRotAodLock = Quaternion.fromEuler(lockCameraRot)

        val cameraPosAodLock = lockCameraPos

        // 地球
        val tgtEarthRootPos = rootPos
        val tgtEarthRootRot = rootRotAodLock
        val tagEarthRot = Float3(0f, getEarthRotAngleH(), 0f)

        //陆地
        val tagLandPos = earthData.getLandPosRot(curHomeLand)[0]

        val tagLandRot = earthData.getLandPosRot(curHomeLand)[1]
        // Land offset, bloom and distt all settle to zero in the lock view.
        val tagLandY = 0.0f

        //色调映射
        val tagBloom = 0.0f
        val tagDistt = 0.0f
        val tagSkyPlaneExposure = skyPlaneLockExposure
        // This is a var because each frame replaces it with the value returned by
        // getCurEarthRootPos and passes it back in on the next frame.
        var tagEarthRootPos = realTimeEarthRootPos
        val tagDarkLight = darkLightLock
        val tagColorIntensity = defaultFov

        // The day or night texture is chosen only when isFirstLoadLand is false.
        if (!isFirstLoadLand) {
            if (landScapeInDay()) {
                quadMaterialInstance.setParameter("mainTex", quadDayColor, sampler)
            } else {
                quadMaterialInstance.setParameter("mainTex", quadNightColor, sampler)
            }
        }
        // Clears old update listeners so that repeated calls do not stack frame updates on the
        // same animator.
        animatorLock.removeAllUpdateListeners()
        animatorLock.addUpdateListener { va: ValueAnimator ->
            val fraction = va.animatedFraction

            // currentPlayTime is in milliseconds and is turned into seconds, so the interval of a
            // 16 ms frame is about 0.016.
            val currentPlayTime = va.currentPlayTime / 1000f
            val timeInterval = currentPlayTime - previousPlayTime
            previousPlayTime = currentPlayTime

            tagEarthRootPos = getCurEarthRootPos(fraction, timeInterval, tagEarthRootPos, tgtEarthRootPos)
            val curEarthRot = getCurEarthRot(fraction, startEarthRot, tagEarthRot, timeInterval)

            updateParams(
                startCameraRot,
                cameraRotAodLock,
                startCameraPos,
                cameraPosAodLock,
                startLandPos,
                tagLandPos,
                startRot,
                tagLandRot,
                startLightRot,
                lightRotAodLock,
                startLightRootRot,
                lightRootRotAodLock,
                startLightIntensity,
                lightIntensityAodLock,
                tagEarthRootPos,
                startEarthRootPos,
                tgtEarthRootPos,
                startEarthRootRot,
                tgtEarthRootRot,
                startLandY,
                tagLandY,
                startBloom,
                tagBloom,
                startDistt,
                tagDistt,
                startSkyPlaneExposure,
                tagSkyPlaneExposure,
                startDarkLight,
                tagDarkLight,
                colorIntensity,  /*startColorIntensity*/
                tagColorIntensity,  /*tgtColorIntensity*/
                curEarthRot,
                fraction, curHomeLand
            )
        }

        animatorLock.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Cookie 2 must match the one passed to endAsyncSection in onAnimationEnd.
                Trace.beginAsyncSection(traceTagFPS120, 2)
                resetAnimatorDurationScale()
                // Selects all eight layer bits and leaves only the earth and sky layers visible.
                view.setVisibleLayers(0xFF, earthLayerMask or skyLayerMask)
                // Removes the pending runnable, then reposts the frame callback so only one copy
                // of frameScheduler stays queued.
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                Trace.endAsyncSection(traceTagFPS120, 2)
                // After the transition the earth keeps turning, using 9000 ms in preview and 3000
                // ms otherwise.
                if (isPreview) {
                    earthAutoRot(9000L)
                } else {
                    earthAutoRot(3000L)
                }
            }
        })
        // Every other animator is cancelled first, so none of them keeps running during the lock
        // transition.
        animatorAod.cancel()
        animatorHome.cancel()
        animatorZoom.cancel()
        animatorLandAutoRot.cancel()
        animatorEarthAutoRot.cancel()
        // With a linear interpolator the fraction tracks elapsed time. For a 1000 ms duration, the
        // fraction is 0.25 at 250 ms.
        animatorLock.interpolator = LinearInterpolator()
        animatorLock.duration = duration
        animatorLock.start()

    }

    companion object {

    }
}
