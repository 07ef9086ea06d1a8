package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Handler
import android.view.Choreographer
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.google.android.filament.TransformManager
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import com.google.android.material.math.MathUtils
import com.miui.sample_miui_demo_earth.EarthData
import com.miui.sample_miui_demo_earth.Mesh

/**
 * Drives the earth and land transforms through ValueAnimators and flags whether land movement runs
 * at 30 or 20 fps; AOD, LOCK and HOME select durations and blend ranges.
 */
class EarthMrePlayer {

    enum class EarthState{
        AOD,
        LOCK,
        HOME
    }

    /**
     * preState is read together with curState by getAnimatorDuration and getFromToPer, so both
     * must be updated before those run.
     */
    private var curState : EarthState = EarthState.AOD
    private var preState : EarthState = EarthState.AOD

    private var homeStartView = 0f
    private var deskChangeTargetView = 0f

    private val animatorLandAutoRot = ValueAnimator()
    private val animatorEarthAutoRot = ValueAnimator()
    private val animatorPreLandChange = ValueAnimator()
    private val animatorCurLandChange = ValueAnimator()

    private var realTimeLandRot = Float3()
    private var realTimeLandPos = Float3()
    private var realTimeEarthRot = Float3()
    private var realTimeLocalPitchZ = 0f
    private var realTimeHintValue = 0f

    private var curHomeLand = 0
    private var preHomeLand = 0

    private var earth = 0
    private lateinit var earthData: EarthData
    private lateinit var landMesh: Mesh
    private lateinit var tm: TransformManager
    private lateinit var mainHandler: Handler
    private lateinit var runnable: Runnable
    private lateinit var choreographer: Choreographer
    private val frameScheduler = FrameCallback()

    private var isAodRunning = false
    private var isDeskChange = false
    private var isEarthAutoRunning = false
    private var isLandMoving20Fps = false
    private var isLandMoving30Fps = false
    private var isLandRotCancel = false
    private var isZoom30Fps = false

    // Positions, rotations and scales of the particles
    private fun particleTriple(): Triple<Array<Float3>, Array<Float3>, Array<Float3>> {
        // The three arrays are parallel: index i of each belongs to the same particle, so all
        // three must keep seven entries.
        val particlePos = arrayOf(Float3(-1.22f, -0.91f, 0.09f), Float3(0.02f, 0.06f, -0.55f),
            Float3(1.62f, 1.72f, -0.71f), Float3(-1.82f, -0.63f, 0.58f), Float3(1.025f, 1.815f, 0.761f),
            Float3(-1.85f, -0.61f, 0.94f), Float3(0.95f, 1.21f, -1.03f))
        val particleRot = arrayOf(Float3(22.771f, 201.27f, 12.604f), Float3(0.5560001f, 187.34f, 24.212f),
            Float3(317.65f, 210.04f, 325.9f), Float3(309.27f, 102.51f, 335.38f),
            Float3(344.63f, 210.57f, 58.79f), Float3(308.54f, 120.56f, 341.82f),
            Float3(35.12f, 140.86f, 356.06f))
        val particleScale = arrayOf(Float3(1.0f, 1.0f, 1.0f), Float3(1.0f, 1.0f, 1.0f),
            Float3(0.6380979f, 0.6380979f, 0.6380979f), Float3(0.3807359f, 0.3807359f, 0.3807359f),
            Float3(0.58285f, 0.58285f, 0.58285f), Float3(0.2390656f, 0.2390656f, 0.2390656f),
            Float3(0.70935f, 0.70935f, 0.70935f))
        return Triple(particlePos, particleRot, particleScale)
    }

    private fun landAutoRot(landIdx : Int, targetView : Float){
        // Reset on every call, so the first frame's interval is measured from the animator's
        // start.
        var previousPlayTime = 0f
        var timeInterval = 0f
        // Starts from the last pitch reached, so a restarted rotation continues rather than
        // jumping back to zero.
        val localPitch = Float3(0f, 0f, realTimeLocalPitchZ)
        val landPatternPitch = earthData.getLandPitch(landIdx)

        animatorLandAutoRot.removeAllUpdateListeners()
        animatorLandAutoRot.addUpdateListener {
            // Past halfway, or in AOD, the 30 fps flag drops; the 20 fps flag is raised only
            // outside AOD.
            if (it.animatedValue as Float >= 0.5f || isAodRunning) {
                isLandMoving30Fps = false
                if (!isAodRunning) {
                    isLandMoving20Fps = true
                }
            }
            val curState = curState
            val homeState = EarthState.HOME
            // currentPlayTime is in milliseconds; dividing by 1000 gives seconds.
            val currentPlayTime = it.currentPlayTime / 1000f
            timeInterval = currentPlayTime - previousPlayTime
            previousPlayTime = currentPlayTime
            // Eases toward targetView by the frame time's share of the remaining gap, e.g. 0.5
            // toward 1 with a 0.016 s frame gives 0.508; the clamp stops overshoot when a frame
            // gap exceeds one second.
            if (homeStartView < targetView) {
                homeStartView += (timeInterval * (targetView - homeStartView))
                if (homeStartView > targetView) { homeStartView = targetView}
            }else{
                homeStartView -= (timeInterval * (homeStartView - targetView))
                if (homeStartView < targetView) { homeStartView = targetView}
            }

            // Eases at 0.75 of that rate. A pitch that starts above the target is snapped to it by
            // the clamp on the first frame.
            localPitch.z += (timeInterval * (landPatternPitch - localPitch.z)) * 0.75f
            if (localPitch.z > landPatternPitch) {localPitch.z = landPatternPitch}

            realTimeLocalPitchZ = localPitch.z

            // Index 0 holds the position offset and index 1 the rotation offset.
            val assignLandOffsetPos = earthData.getLandPosRotOffset(landIdx).get(0) as Float3
            val assignLandOffsetRot = earthData.getLandPosRotOffset(landIdx).get(1) as Float3

            val assignLandPos = earthData.getLandPosRot(landIdx).get(0) as Float3
            // homeStartView picks the point between the negative and positive offset.
            val posLerp = earthData.lerp3(-assignLandOffsetPos, assignLandOffsetPos, homeStartView)//move
            realTimeLandPos = Float3(assignLandPos.x + posLerp.x, assignLandPos.y + posLerp.y, assignLandPos.z + posLerp.z)

            val assignLandRot = earthData.getLandPosRot(landIdx).get(1) as Float3
            val rotLerp = earthData.lerp3(-assignLandOffsetRot, assignLandOffsetRot, homeStartView)//rot
            var tempLandRot =  Float3(assignLandRot.x + rotLerp.x, assignLandRot.y + rotLerp.y, assignLandRot.z + rotLerp.z)
            tempLandRot = Float3(tempLandRot.x + localPitch.x, tempLandRot.y + localPitch.y, tempLandRot.z + localPitch.z)
            realTimeLandRot = tempLandRot

            val tcm = tm
            val instance = tcm.getInstance(landMesh.renderable)
            // Scale applies first, then rotation in YXZ order, then translation.
            val mat = translation(realTimeLandPos) * rotation(realTimeLandRot, RotationsOrder.YXZ) *
                    scale(Float3(earthData.getLandScaleFactor(landIdx)))
            tcm.setTransform(instance, transpose(lhToRh(mat)).toFloatArray())
        }


        animatorLandAutoRot.removeAllListeners()
        animatorLandAutoRot.addListener(object : AnimatorListenerAdapter(){
            override fun onAnimationStart(animation: Animator) {
                // A desk change keeps the current view value; any other start resets it to 0.5.
                resetAnimatorDurationScale()
                isLandMoving30Fps = true
                isLandMoving20Fps = false
                isZoom30Fps = false
                if (!isDeskChange) {
                    homeStartView = 0.5f
                }
                // The pending runnable is removed and the frame callback re-posted only after
                // removal, so it is never registered twice.
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                isLandMoving30Fps = false
                isLandMoving20Fps = false
                // On cancel, onAnimationCancel runs before onAnimationEnd and sets this flag, so a
                // cancelled rotation posts no runnable.
                if (!isLandRotCancel) { mainHandler.postDelayed(runnable, 5) }
            }
            override fun onAnimationCancel(animation: Animator) {
                isLandRotCancel = true
            }
        })
        animatorLandAutoRot.duration = 4500
        animatorLandAutoRot.interpolator = DecelerateInterpolator()
        animatorLandAutoRot.start()
    }

    private fun earthAutoRot(duration: Long){
        // Captured once; each frame subtracts the animated value from this start, so rotation does
        // not accumulate across frames.
        val startEuler = realTimeEarthRot
        animatorEarthAutoRot.removeAllUpdateListeners()
        animatorEarthAutoRot.addUpdateListener {
            val rotValue = it.animatedValue as Float
            val euler = Float3().also { f ->
                f.x = startEuler.x
                f.y = startEuler.y - rotValue
                f.z = startEuler.z
            }
            val mierPeriodEuler = periodRotation(euler)
            realTimeEarthRot = mierPeriodEuler
            tm.setTransform(
                tm.getInstance(earth),
                transpose(lhToRh(mierPeriodEuler.let { f3 ->
                    rotation(f3, RotationsOrder.YXZ)
                })).toFloatArray()
            )
        }
        animatorEarthAutoRot.removeAllListeners()
        animatorEarthAutoRot.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                isEarthAutoRunning = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // Cancel clears the flag before onAnimationEnd runs, so only a completed rotation
                // posts the runnable.
                if (isEarthAutoRunning) {
                    mainHandler.postDelayed(runnable, 5)
                    isEarthAutoRunning = false
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                isEarthAutoRunning = false
            }
        })
        animatorEarthAutoRot.duration = duration
        animatorEarthAutoRot.interpolator = LinearInterpolator()
        animatorEarthAutoRot.start()
    }

    private fun updateChangeLand(){
        // The first phase fades the hint from this value to 0; the second phase re-captures it at
        // its start, so it rises to 1 from wherever the first phase stopped.
        var curHintValue = realTimeHintValue
        animatorPreLandChange.removeAllUpdateListeners()
        animatorPreLandChange.addUpdateListener {
            val fraction = it.animatedFraction
            realTimeHintValue = MathUtils.lerp(curHintValue, 0f, fraction)
            updateLandHint(realTimeHintValue)
        }
        animatorPreLandChange.removeAllListeners()
        animatorPreLandChange.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                // start() fires this synchronously, so this cancel acts on the second phase with
                // the listeners from the previous call.
                animatorCurLandChange.cancel()
                setCurLandLayer(preHomeLand)
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            // The land rotation is cancelled before the new land's phase begins, which restarts it
            // through landAutoRot.
            override fun onAnimationEnd(animation: Animator) {
                animatorLandAutoRot.cancel()
                animatorCurLandChange.start()
            }
        })
        animatorPreLandChange.duration = 500
        animatorPreLandChange.interpolator = LinearInterpolator()
        animatorPreLandChange.start()

        animatorCurLandChange.removeAllUpdateListeners()
        animatorCurLandChange.addUpdateListener {
            val fraction = it.animatedFraction
            realTimeHintValue = MathUtils.lerp(curHintValue, 1f, fraction)
            updateLandHint(realTimeHintValue)
        }
        animatorCurLandChange.removeAllListeners()
        animatorCurLandChange.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                resetAnimatorDurationScale()
                animatorPreLandChange.cancel()
                curHintValue = realTimeHintValue
                setCurLandLayer(curHomeLand)
                loadLandsMeshTexture(curHomeLand)
                // Cleared before landAutoRot so its start resets the view to 0.5.
                isDeskChange = false
                landAutoRot(curHomeLand, deskChangeTargetView)
            }
        })
        animatorCurLandChange.duration = 500
        animatorCurLandChange.interpolator = LinearInterpolator()
    }

    private fun getAnimatorDuration() : Long{
        return when(curState){
            // Durations are in milliseconds; entering AOD from LOCK is shorter than from HOME.
            EarthState.AOD -> if (preState == EarthState.LOCK)  1500L else 2000L
            EarthState.LOCK -> 1300L
            EarthState.HOME -> 1000L
            else -> 0L
        }
    }

    /**
     * Returns [alpha, toAlpha]: alpha saturates at 1 and toAlpha carries the excess, e.g. 1.3
     * gives [1, 0.3] and 0.6 gives [0.6, 0].
     */
    private fun getInterpolator(fraction: Float): ArrayList<Float> {
        val resultList = ArrayList<Float>()
        val interpolation = AnimatorControl.Spring().getInterpolation(fraction)
        val fromToPer = getFromToPer(preState, curState)
        val lerp = MathUtils.lerp(fromToPer[0], fromToPer[1], interpolation)
        val alpha: Float = Math.min(lerp, 1.0f)
        val toAlpha: Float = Math.max(lerp - 1.0f, 0.0f)
        resultList.add(alpha)
        resultList.add(toAlpha)
        return resultList
    }

}
