package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.view.Choreographer
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.google.android.filament.Camera
import com.google.android.filament.MaterialInstance
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion
import com.google.android.filament.utils.inverse
import com.google.android.filament.utils.normalize
import com.google.android.material.math.MathUtils
import com.miui.sample_miui_demo_earth.EarthData
import java.util.ArrayList
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt

class EarthMrePlayer {
    private var realTimeFov = 0f
    private var mContext: Context? = null
    private lateinit var camera: Camera
    private lateinit var animatorControl: AnimatorControl
    private val frameScheduler = FrameCallback()
    private lateinit var choreographer: Choreographer

    private lateinit var mainHandler: Handler
    private lateinit var runnable: Runnable
    private var landFadeStart = 0f
    private var landZoomStart = 0f

    private val animatorLandAutoRot = ValueAnimator()
    private val animatorZoom = ValueAnimator()

    private var refreshRate = 0
    private var toAODSaveAreaStart = 0f
    private var toAODSaveAreaEnd = 0f
    private var isZoom30Fps = false
    private var isHomeTransRunning = false
    private val aodOffsetStart = 0f

    private var preState = EarthState.AOD
    private var curState = EarthState.AOD

    enum class EarthState {
        AOD,
        LOCK,
        HOME
    }

    private fun zoom(tgtFov: Float) {
        // Starting from the live FOV lets a new zoom interrupt a running one smoothly.
        val startFov = realTimeFov
        // Clearing first keeps exactly one update listener per animator across repeated zoom
        // calls.
        animatorZoom.removeAllUpdateListeners()
        animatorZoom.addUpdateListener { valueAnimator ->
            val fraction = valueAnimator.animatedFraction as Float
            if (!isHomeTransRunning) {
                isZoom30Fps = true
            } else {
                isZoom30Fps = false
            }
            realTimeFov = MathUtils.lerp(startFov, tgtFov, fraction)
            val pair = getRealWidthAndHeightPixels()
            val aspectRatio =
                pair.first.toDouble() / pair.second
            // Vertical FOV, so the horizontal extent follows the width/height aspect ratio.
            camera.setProjection(realTimeFov.toDouble(), aspectRatio, 0.1, 3000.0, Camera.Fov.VERTICAL)
        }
        animatorZoom.removeAllListeners()
        animatorZoom.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                // Auto-rotation and the pending runnable are stopped so they do not run alongside
                // the zoom.
                animatorLandAutoRot.cancel()
                mainHandler.removeCallbacks(runnable)
                // Removing before posting leaves exactly one frame callback pending.
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator) {
                // Cleared on end because the update listener sets it again every frame.
                isZoom30Fps = false
                choreographer.removeFrameCallback(frameScheduler)
            }
        })
        animatorZoom.duration = 1500L
        animatorZoom.interpolator = DecelerateInterpolator()
        animatorZoom.start()
    }

    private var realTimeEarthRot = Float3()
    private var curSpeed = 0f
    private val rotSpeed = 0f
    private val aodSpeedUp = 0f

    private var rotAddSpeed = 0f
    private var realTimeEarthOffsetRot = 0f

    private fun getCurEarthRot(
        fraction: Float,
        anEarthRot: Float3,
        tgtEarthRot: Float3,
        timeInterval: Float
    ): Float3 {
        var earthRot = anEarthRot
        getCurSpeed(timeInterval)
        if (curState == EarthState.HOME) {
            // The turn finishes at the midpoint of landZoomStart and landFadeStart. With 0.4 and
            // 0.6, t reaches 1 once fraction hits 0.5, and the clamp holds it there.
            var t = fraction / ((landZoomStart + landFadeStart) * 0.5f)
            t = if (t < 0) 0f else if (t > 1) 1f else t
            val fromTgtRY = anEarthRot.y + tgtEarthRot.y * (if (preState == EarthState.AOD) AnimatorControl.Spring()
                .getInterpolation(t) else animatorControl.sinInOut(t))
            earthRot = Float3(0f, fromTgtRY, 0f)
            // Stores the negated angle so that leaving HOME resumes the spin from the exact angle
            // reached here, since the other branches render -realTimeEarthOffsetRot.
            realTimeEarthOffsetRot = -fromTgtRY
        } else if (preState == EarthState.HOME) {
            // Spinning resumes only late in the transition. With landZoomStart 0.3 it starts after
            // fraction 0.7, and until then the incoming anEarthRot is returned unchanged.
            if (fraction - (1.0f - landZoomStart) > 0) {
                realTimeEarthOffsetRot += curSpeed * timeInterval
                earthRot = Float3(0f, -realTimeEarthOffsetRot, 0f)
            }
        } else {
            if (preState == EarthState.AOD && curState == EarthState.AOD) {
                // No extra spin for AOD to AOD, and a boost of 100 for AOD to LOCK.
                rotAddSpeed = 0f
            } else if (preState == EarthState.AOD && curState == EarthState.LOCK) {
                rotAddSpeed = 100f
            } else if (curState == EarthState.AOD) {
                val tgtHomeLand = earthData.getLandPointPosRot(curHomeLand)[0]!!
                tgtHomeLand.y = 0.0f
                val tgtHomeLandDir = normalize(tgtHomeLand)
                val degreeH = period((atan2(tgtHomeLandDir.x, tgtHomeLandDir.z) * (180.0 / PI)).toFloat())
                if (degreeH > toAODSaveAreaStart) {
                    if (degreeH < toAODSaveAreaEnd && fraction > 0.5f) {
                        // Ramps the boost linearly across the save area, and only in the second
                        // half of the animation. With start 30, end 90 and degreeH 60 it gives 50.
                        // Outside that window rotAddSpeed keeps its previous value.
                        rotAddSpeed = 100f * (degreeH - toAODSaveAreaStart) / (toAODSaveAreaEnd - toAODSaveAreaStart)
                    }
                }
            }
            // The boost fades as fraction goes to 1. The clamp keeps it between 0 and rotAddSpeed
            // whatever the curve returns.
            val t = AnimatorControl.Spring().getInterpolation(1.0f - fraction)
            val speedUp: Float = (if (t < 0) 0f else if (t > 1) 1f else t) * rotAddSpeed
            realTimeEarthOffsetRot += (curSpeed + speedUp) * timeInterval
            earthRot = Float3(0f, -realTimeEarthOffsetRot, 0f)
        }
        return earthRot
    }

    private fun getCurSpeed(timeInterval: Float) {
        // Moves curSpeed toward rotSpeed by timeInterval per call and clamps so it never
        // overshoots the target.
        if (curSpeed < rotSpeed) {
            curSpeed += timeInterval
            if (curSpeed > rotSpeed) {
                curSpeed = rotSpeed
            }
        } else {
            curSpeed -= timeInterval
            if (curSpeed < rotSpeed) {
                curSpeed = rotSpeed
            }
        }
    }

    //-180 ~ 180
    private fun getEarthRotAngleH(): Float {
        val previous: Float3 = earthData.getLandPointPosRot(curHomeLand)[0]!!
        // Dropping y keeps only the horizontal direction of the land point.
        previous.y = 0.0f
        val earthQ = Quaternion.fromEuler(realTimeEarthRot)
        // A pure quaternion (w = 0) sandwiched as q·v·q⁻¹ rotates the land direction by the
        // earth's current rotation.
        val qQuat = Quaternion(previous, 0.0f)
        var q = earthQ * qQuat
        q = q * inverse(earthQ)
        val f: Float3 = normalize(Float3(q.x, q.y, q.z))
        // atan2 gives (-180, 180], so subtracting 180 gives (-360, 0]. Adding 360 below -180 folds
        // it into [-180, 180), e.g. -270 becomes 90.
        val ret: Float = (atan2(f.z, f.x) * (180.0 / PI) - 180.0f).toFloat()
        return if (ret < -180) ret + 360 else ret
    }

    private var curHomeLand = 0

    //-90 ~ 90
    private fun getEarthRotAngleV(): Float {
        val previous: Float3 = earthData.getLandPointPosRot(curHomeLand)[0]!!
        // Elevation above the x-z plane, always within [-90, 90].
        return (atan2(previous.y, sqrt(previous.x.pow(2) + previous.z.pow(2))) * (180.0 / PI)).toFloat()
    }

    private fun getCurEarthRootPos(
        fraction: Float,
        timeInterval: Float,
        anEarthRootPos: Float3,
        tgtEarthRootPos: Float3
    ): Float3 {
        var earthRootPos = anEarthRootPos
        if (preState == EarthState.HOME) {
            if (fraction > aodOffsetStart) {
                val speed = MathUtils.lerp(0.0f, aodSpeedUp, fraction) * timeInterval
                // Capped at 1 so one step never moves past tgtEarthRootPos.
                val t = if (speed > 1) 1f else speed
                val deltaPos = Float3(
                    tgtEarthRootPos.x - anEarthRootPos.x,
                    tgtEarthRootPos.y - anEarthRootPos.y,
                    tgtEarthRootPos.z - anEarthRootPos.z
                )
                val move = Float3(deltaPos.x * t, deltaPos.y * t, deltaPos.z * t)
                earthRootPos = Float3(earthRootPos.x + move.x, earthRootPos.y + move.y, earthRootPos.z + move.z)
            }
        } else if (preState == EarthState.LOCK) {
            // Each call covers a share of the remaining gap. With timeInterval 0.016 that is 16%,
            // and the clamp stops a long frame (0.1 or more) from passing the target.
            val speed = 10.0f * timeInterval
            val t = if (speed > 1) 1f else speed
            val deltaPos = Float3(
                tgtEarthRootPos.x - anEarthRootPos.x,
                tgtEarthRootPos.y - anEarthRootPos.y,
                tgtEarthRootPos.z - anEarthRootPos.z
            )
            val move = Float3(deltaPos.x * t, deltaPos.y * t, deltaPos.z * t)
            earthRootPos = Float3(earthRootPos.x + move.x, earthRootPos.y + move.y, earthRootPos.z + move.z)
        }
        return earthRootPos
    }

    private var forceNight = false

    private var realTimeLandLerp = 0f
    private lateinit var landMaterialInstance1: MaterialInstance
    private lateinit var landMaterialFlowInstance: MaterialInstance
    private lateinit var landMaterialInstance2: MaterialInstance
    private lateinit var landMaterialInstance3: MaterialInstance
    private lateinit var particleMaterialInstance: MaterialInstance
    private val animatorNightOrDay = ValueAnimator()

    private fun updateLandDayOrNight(curDayNightRatio: Float) {
        landMaterialInstance1.setParameter("lerp", curDayNightRatio)
        landMaterialFlowInstance.setParameter("lerp", curDayNightRatio)
        landMaterialInstance2.setParameter("lerp", curDayNightRatio)
        landMaterialInstance3.setParameter("lerp", curDayNightRatio)
        particleMaterialInstance.setParameter("pLerp", curDayNightRatio)
    }

    private fun updateLandHint(curHint: Float) {
        landMaterialInstance1.setParameter("hint", curHint, curHint, curHint, 1.0f)
        landMaterialFlowInstance.setParameter("hint", curHint, curHint, curHint, 1.0f)
        landMaterialInstance2.setParameter("hint", curHint, curHint, curHint, 1.0f)
        landMaterialInstance3.setParameter("hint", curHint, curHint, curHint, 1.0f)
        particleMaterialInstance.setParameter("pHint", curHint, curHint, curHint, 1.0f)
        particleMaterialInstance.setParameter("tintColor", curHint, curHint, curHint, 1.0f)
    }

    private fun landScapeInDay(): Boolean {
        // forceNight overrides the time check and always selects night.
        if (forceNight) return false
        val localTime: Float = timeScale
        // Both bounds are exclusive. 0.208333 is 5/24, matching the 21/24 form of the upper bound.
        return localTime > 0.208333f && localTime < 21.0f / 24.0f
    }

    private fun darkModeChange() {
        // Fading from the current value means a restart mid-fade continues instead of jumping.
        val startRatio = realTimeLandLerp
        loadLandsMeshTexture(curHomeLand)
        // Listeners are cleared before re-adding so repeated calls never stack them.
        animatorNightOrDay.removeAllUpdateListeners()
        animatorNightOrDay.addUpdateListener { valueAnimator ->
            realTimeLandLerp = MathUtils.lerp(
                startRatio, if (landScapeInDay()) 1.0f else 0.0f, valueAnimator.animatedFraction as Float
            )
            updateLandDayOrNight(realTimeLandLerp)
        }
        animatorNightOrDay.removeAllListeners()
        animatorNightOrDay.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
                resetAnimatorDurationScale()
            }
        })
        animatorNightOrDay.duration = 1000
        animatorNightOrDay.interpolator = LinearInterpolator()
        animatorNightOrDay.start()
    }

    private lateinit var earthData: EarthData
    private fun getRefreshRate() {
        val windowManager = mContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The rate is truncated, e.g. 59.94 becomes 59.
        refreshRate = windowManager.defaultDisplay.refreshRate.toInt()
    }

    /**
     * Returns [from, to] with AOD = 0, LOCK = 1 and HOME = 2.
     */
    private fun getFromToPer(fromState: EarthState, toState: EarthState): ArrayList<Float> {
        val foreach = ArrayList<Float>()
        val fromStateV = when (fromState) {
            EarthState.AOD -> 0f
            EarthState.LOCK -> 1f
            EarthState.HOME -> 2f
        }
        val toStateV = when (toState) {
            EarthState.AOD -> 0f
            EarthState.LOCK -> 1f
            EarthState.HOME -> 2f
        }
        foreach.add(fromStateV)
        foreach.add(toStateV)
        return foreach
    }
}
