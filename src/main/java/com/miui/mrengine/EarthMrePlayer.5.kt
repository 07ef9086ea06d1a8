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
import kotlin.random.Random

class EarthMrePlayer {
    private lateinit var aodCameraPos: Float3
    private lateinit var aodCameraRot: Float3
    private lateinit var aodEarthRot: Float3
    private lateinit var earthData: EarthData
    private lateinit var quadDayColor: Texture
    private lateinit var quadMaterialInstance: MaterialInstance
    private lateinit var quadNightColor: Texture
    private var realTimeDarkLight: Float
    private var realTimeFov: Float
    private var realTimeLandt: Float
    private var realTimeLightIntensity: Float
    private var realTimeLocalPitchZ: Float
    private var realTimeSkyPlaneExposure: Float
    private lateinit var rootRotAodLock: Float3
    private lateinit var runnable: Runnable
    private lateinit var sampler: TextureSampler
    private lateinit var view: View
    private var curHomeLand: Int
    private val animatorAod: ValueAnimator
    private val animatorLock: ValueAnimator
    private val animatorHome: ValueAnimator
    private val animatorLandAutoRot: ValueAnimator
    private val animatorZoom: ValueAnimator
    private val darkLightAOD: Float
    private var realTimeLightRot: Float3
    private var realTimeLightRootRot: Float3
    private var realTimeCameraPos: Float3
    private var realTimeCameraRot: Float3
    private var realTimeLandPos: Float3
    private var realTimeLandRot: Float3
    private var realTimeEarthRootPos: Float3
    private var realTimeEarthRootRot: Float3
    private var earthLayerMask: Int
    private var skyLayerMask: Int
    private var isFirstLoadLand: Boolean
    private var defaultFov: Float
    private var realTimeBloom: Float
    private var realTimeDistt: Float

    private lateinit var choreographer: Choreographer
    private lateinit var mainHandler: Handler
    //判断上次带东西是什么状态 aod, lock, home
    private var preState : EarthState
    //是否在AOD动画过程中
    private var isAodRunning: Boolean = false
    // ----------  earth 自转 ----------
    private val animatorEarthAutoRot: ValueAnimator
    //是否是earth自转状态
    private var isEarthAutoRunning: Boolean = false
    //自动旋转时欧拉角
    private var realTimeEarthRot: Float3
    //是否是preview
    private var isPreview: Boolean = false

    // ---------- AOD --------------
    /**
     * 安全区，区域为
     * toAODSaveAreaStart~toAODSaveAreaEnd
     */
    private var toAODSaveAreaStart = 0F
    private var toAODSaveAreaEnd = 0F
    private var skyPlaneAodExposure = 0F

    private fun aodTransForm(tgtEarthRootPos: Float3,duration: Long) {
        var previousPlayTime = 0F
        var currentPlayTime = 0F
        var timeInterval = 0F
        var fraction = 0F
        val aodSunParams = getAodSun(getTimeScale())
        //动画起始值，在启动时取当前状态
        val startLightRot = Quaternion.fromEuler(realTimeLightRot)
        val startLightRootRot = Quaternion.fromEuler(realTimeLightRootRot)
        val startEarthRot = realTimeEarthRot
        val startCameraRot = Quaternion.fromEuler(realTimeCameraRot)
        val startCameraPos = realTimeCameraPos
        val startEarthRootPos = realTimeEarthRootPos
        val startEarthRootRot = realTimeEarthRootRot
        val startLightIntensity = realTimeLightIntensity
        val startLandt = realTimeLandt
        val startBloom = realTimeBloom
        val startDistt = realTimeDistt
        val startLandPos = realTimeLandPos
        // The start land rotation has the local Z pitch taken out, so the interpolation starts
        // from the land rotation without that pitch.
        val startLandRot = realTimeLandRot - Float3(0F, 0F, realTimeLocalPitchZ)
        val startSkyPlaneExposure = realTimeSkyPlaneExposure
        val startDarkLight = realTimeDarkLight
        val startFov = realTimeFov
        //AOD目标值
        val tgtLightIntensity = aodSunParams.first
        val tgtLightRot = Quaternion.fromEuler(aodSunParams.second)
        val tgtLightRootRot = Quaternion.fromEuler(aodSunParams.third)
        val tgtEarthRot = aodEarthRot
        val tgtCameraRot = Quaternion.fromEuler(aodCameraRot)
        val tgtCameraPos = aodCameraPos
        val tgtEarthRootRot = rootRotAodLock
        // Index 0 of getLandPosRot is the position and index 1 is the rotation.
        val tgtLandPos: Float3 = earthData.getLandPosRot(curHomeLand)[0]
        val tgtLandRot: Float3 = earthData.getLandPosRot(curHomeLand)[1]
        val tgtSkyPlaneExposure = skyPlaneAodExposure
        val tgtDarkLight = darkLightAOD
        val tgtFov = defaultFov
        var tempEarthRootPos = realTimeEarthRootPos
        // The safe area starts at 130, 140 or 150 and spans 30, e.g. 140 to 170.
        toAODSaveAreaStart = (13..15).random(Random) * 10F
        toAODSaveAreaEnd = toAODSaveAreaStart + 30F

        if(!isFirstLoadLand){
            if(landScapeInDay()){
                quadMaterialInstance.setParameter("mainTex",quadDayColor,sampler)
            }else{
                quadMaterialInstance.setParameter("mainTex",quadNightColor,sampler)
            }
        }
        //移除上次添加的更新监听
        animatorAod.removeAllUpdateListeners()
        //更新过程中的动画属性值
        animatorAod.addUpdateListener { v ->
            val animatedFraction = v.animatedFraction
            //安卓动画不带减速因子
            if (preState == EarthState.HOME) {
                // Coming from HOME, the fraction runs twice as fast and is capped at 1, so targets
                // are reached at half the duration. LOCK uses the full duration. Any other state
                // leaves the fraction unchanged.
                fraction = animatedFraction * 2
            } else if (preState == EarthState.LOCK) {
                fraction = animatedFraction
            }
            if (fraction > 1F) {
                fraction = 1F
            }

            // This is the elapsed time in seconds. The first frame's interval is measured from 0.
            currentPlayTime = v.currentPlayTime.div(1000F)
            timeInterval = currentPlayTime - previousPlayTime
            previousPlayTime = currentPlayTime

            // The root position is fed back in on every frame, so each step builds on the previous
            // frame's result rather than on the start value.
            tempEarthRootPos = getCurEarthRootPos(fraction, timeInterval, tempEarthRootPos, tgtEarthRootPos)
            val curEarthRot = getCurEarthRot(fraction, startEarthRot,
                tgtEarthRot ,timeInterval)

            // Landt moves to 0, bloom to 1 and distt to 0.95 in AOD.
            updateParams(
                startCameraRot, tgtCameraRot,
                startCameraPos, tgtCameraPos,
                startLandPos, tgtLandPos,
                startLandRot, tgtLandRot,
                startLightRot, tgtLightRot,
                startLightRootRot, tgtLightRootRot,
                startLightIntensity, tgtLightIntensity,
                tempEarthRootPos, startEarthRootPos,
                tgtEarthRootPos, startEarthRootRot,
                tgtEarthRootRot, startLandt, 0F,
                startBloom, 1F, startDistt, 0.95F,
                startSkyPlaneExposure, tgtSkyPlaneExposure,
                startDarkLight,
                tgtDarkLight,
                startFov, tgtFov,curEarthRot, fraction, curHomeLand)
        }
        animatorAod.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Cookie 1 and this tag must match the endAsyncSection call in onAnimationEnd.
                Trace.beginAsyncSection(traceTagFPS120,1)
                resetAnimatorDurationScale()
                isAodRunning = true
                isEarthAutoRunning = false
                // Both the earth and sky layers are shown during the transition.
                view.setVisibleLayers(0xFF, earthLayerMask or skyLayerMask)
                mainHandler.removeCallbacks(runnable)
                // Removing the callback before posting keeps at most one frame callback pending.
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator) {
                Trace.endAsyncSection(traceTagFPS120,1)
                isAodRunning = false
                if(isPreview){
                    //preview动画结束后进入自动状态
                    earthAutoRot(9000L)
                }else{
                    //aod动画结束
                    if(!isAodCancel){
                        // A canceled run also reaches onAnimationEnd, so the flag set in
                        // onAnimationCancel keeps the runnable from being posted.
                        mainHandler.postDelayed(runnable, 5L)
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                isAodCancel = true
            }
        })
        //进入AOD状态就取消其他动画
        animatorLock.cancel()
        animatorHome.cancel()
        animatorZoom.cancel()
        animatorLandAutoRot.cancel()
        animatorEarthAutoRot.cancel()
        //线性插值
        animatorAod.interpolator = LinearInterpolator()
        animatorAod.duration = duration
        animatorAod.start()
    }
    private var isAodCancel: Boolean = false

    private val traceTagFPS120 : String

    private val frameScheduler = FrameCallback()

    enum class EarthState {
        AOD,LOCK,HOME
    }

    companion object
}
