package com.miui.mrengine

import com.google.android.filament.Camera
import com.google.android.filament.LightManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.TransformManager
import com.google.android.filament.View
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.clamp
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.slerp
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import com.google.android.material.math.MathUtils
import com.miui.sample_miui_demo_earth.EarthData
import com.miui.sample_miui_demo_earth.Mesh
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

// Per-frame update of EarthMrePlayer: interpolates camera, light, earth and land parameters
// between states and pushes the results to the materials, light manager, transform manager,
// camera and view layers.
// Members used here and declared elsewhere in the class:
//   private fun getInterpolator(fraction: Float): ArrayList<Float>
//   private fun cameraTransform(cameraPos: Float3, cameraRot: Float3)
//   private fun getLightDir(rootLightRot: Float3, lightRot: Float3): Float4
//   private fun lhToRh(lhm: Mat4): Mat4
//   private fun periodRotation(v: Float3): Float3
//   private fun getRealWidthAndHeightPixels(): Pair<Int, Int>
class EarthMrePlayer {

    enum class EarthState {
        AOD,
        LOCK,
        HOME
    }

    private var earth = 0
    private var root = 0
    private var light = 0
    private var cameraRoot = 0

    private lateinit var landMesh: Mesh

    private var realTimeLocalPitchZ = 0.0f

    private lateinit var aodCameraPos: Float3

    private lateinit var earthMaterialInstance: MaterialInstance
    private lateinit var quadMaterialInstance: MaterialInstance
    private lateinit var atomMaterialInstance: MaterialInstance
    private lateinit var skyPlaneMaterialInstance: MaterialInstance

    private lateinit var animatorControl: AnimatorControl
    private var landMidLayerMask = 0
    private var earthLayerMask = 0
    private var landLayerMask = intArrayOf()

    // 预动画
    private var landZoomStart = 0f
    private var landFadeStart = 0f
    private var landFadeEnd = 0f

    private lateinit var earthData: EarthData
    private var curState: EarthState? = null
    private var preState: EarthState? = null

    private lateinit var lm: LightManager
    private lateinit var tm: TransformManager
    private lateinit var camera: Camera
    private lateinit var view: View

    /***************************实时参数*****************************/
    private var realTimeCameraPos = Float3(0f)
    private var realTimeCameraRot = Float3(0f)
    private var realTimeLightRot = Float3(0f)
    private var realTimeLightRootRot = Float3(0f)
    private var realTimeLightIntensity = 0.0f
    private var realTimeEarthRot = Float3(0f)
    private var realTimeEarthRootPos = Float3(0f)
    private var realTimeEarthRootRot = Float3(0f)
    private var realTimeLandt = 0.0f
    private var realTimeBloom = 0.0f
    private var realTimeDistt = 0.0f
    private var realTimeSkyPlaneExposure = 0.0f
    private var realTimeDarkLight = 0.0f
    private var realTimeFov = 0.0f
    private var preFraction = 0.0f

    /**
     * Computes one frame of the transition between preState and curState for the given fraction.
     * The results are stored in the realTime fields and pushed to the materials, light,
     * transforms, camera and view layers. It may alter startCameraPos, startLightRot and
     * tgtLightRot in place.
     */
    private fun updateParams(
        startCameraRot: Quaternion,
        tgtCameraRot: Quaternion,
        startCameraPos: Float3,
        tgtCameraPos: Float3,
        startLandPos: Float3,
        tgtLandPos: Float3,
        startLandRot: Float3,
        tgtLandRot: Float3,
        startLightRot: Quaternion,
        tgtLightRot: Quaternion,
        startLightRootRot: Quaternion,
        tgtLightRootRot: Quaternion,
        startLightIntensity: Float,
        tgtLightIntensity: Float,
        tempEarthRootPos: Float3,
        startEarthRootPos: Float3,
        tgtEarthRootPos: Float3,
        startEarthRootRot: Float3,
        tgtEarthRootRot: Float3,
        startLandt: Float,
        tgtLandt: Float,
        startBloom: Float,
        tgtBloom: Float,
        startDistt: Float,
        tgtDistt: Float,
        startExposure: Float,
        tgtExposure: Float,
        startDarkLight: Float,
        tgtDarkLight: Float,
        startFov: Float,
        tgtFov: Float,
        curEarthRot: Float3,
        fraction: Float,
        curHomeLand: Int
    ) {
        var resultFraction = fraction
        var resultCameraPos = startCameraPos
        var resultCameraRotAngle: Float3
        var resultLightRotAngle: Float3
        var resultLightRootRotAngle: Float3
        var resultLightIntensity: Float
        var resultLandt: Float
        var resultBloom: Float
        var resultDistt: Float
        var resultExposure: Float
        var resultDarkLight: Float
        var resultFov: Float
        var resultLandPos: Float3
        var resultLandRotAngle: Float3

        var tempEarthRotAngle = startEarthRootRot
        var tempEarthPos = tempEarthRootPos

        startLightRot.toEulerAngles()
        startLightRootRot.toEulerAngles()
        resultCameraRotAngle = startCameraRot.toEulerAngles()

        var resultLocalPitchZ = realTimeLocalPitchZ

        // Entries 0 and 1 are read, so the list must hold at least two values.
        val resultFractions = getInterpolator(fraction)
        val lHalfFaction = resultFractions[0]
        val rHalfFaction = resultFractions[1]

        // landt follows the raw fraction in every state and is pushed before any branch runs.
        resultLandt = MathUtils.lerp(startLandt, tgtLandt, fraction)
        earthMaterialInstance.setParameter("landt", resultLandt)

        if (preState == EarthState.AOD && curState == EarthState.HOME) {
            // The factor is doubled and clamped, so the earth root reaches tgtEarthRootPos at
            // fraction 0.5 and then holds there.
            val temSFactor = animatorControl.sinOut(clamp(2.0f * fraction, 0.0f, 1.0f))
            tempEarthPos = earthData.lerp3(startEarthRootPos, tgtEarthRootPos, temSFactor)
        } else if (preState == EarthState.AOD && curState == EarthState.LOCK) {
            val interpolator = animatorControl.sinOut(lHalfFaction)
            // This lerp starts from the passed tempEarthRootPos, not from startEarthRootPos. If no
            // state pair matches, the root position stays at tempEarthRootPos.
            tempEarthPos = earthData.lerp3(tempEarthPos, tgtEarthRootPos, interpolator)
        } else if (preState == EarthState.LOCK && curState == EarthState.AOD) {
            if (startEarthRootPos != Float3(0f)) {
                val interpolator = animatorControl.sinOut(lHalfFaction)
                tempEarthPos = earthData.lerp3(tempEarthPos, startEarthRootPos, interpolator)
            } else {
                val interpolator = animatorControl.sinOut(lHalfFaction)
                tempEarthPos = earthData.lerp3(tempEarthPos, Float3(0f), interpolator)
            }
        }

        if (curState != EarthState.HOME) {
            // home预动画

            if (curState == EarthState.AOD && preState == EarthState.HOME) {
                // Only the last (landFadeStart + 0.1) of the fraction drives this branch. With
                // landFadeStart 0.3 the window opens at 0.6, and fraction 0.8 maps to (0.8 - 0.6)
                // / 0.4 = 0.5.
                val predtFraction = 1.0f - landFadeStart - 0.1f
                val curFraction = (fraction - predtFraction) / (landFadeStart + 0.1f)

                val animFraction = clamp(curFraction, 0.0f, 1.0f)
                val interpolator = animatorControl.cubicInOut(animFraction)

                // At 0, the camera and earth rotation keep the start values seeded at the top of
                // the method, so the slerps are skipped.
                if (interpolator > 0.0f) {
                    tempEarthRotAngle = slerp(
                        Quaternion.fromEuler(startEarthRootRot),
                        Quaternion.fromEuler(tgtEarthRootRot),
                        interpolator
                    ).toEulerAngles()

                    resultCameraPos =
                        earthData.lerp3(startCameraPos, tgtCameraPos, interpolator)
                    resultCameraRotAngle =
                        slerp(startCameraRot, tgtCameraRot, interpolator).toEulerAngles()
                }

                // This writes into the tgtLightRot object that was passed in, so the change
                // outlives this call. It only happens while fraction is below 1.
                if (abs(tgtLightRot.y - startLightRot.y) > 180f && fraction < 1.0f) {
                    if (tgtLightRot.y > 180f) {
                        tgtLightRot.y -= 360f
                    }
                }

                resultLightRotAngle =
                    slerp(startLightRot, tgtLightRot, interpolator).toEulerAngles()
                resultLightRootRotAngle =
                    slerp(startLightRootRot, tgtLightRootRot, interpolator).toEulerAngles()
                resultLightIntensity =
                    MathUtils.lerp(
                        startLightIntensity,
                        tgtLightIntensity,
                        interpolator
                    )

                resultLocalPitchZ = MathUtils.lerp(realTimeLocalPitchZ, 0f, interpolator)

                resultLandPos = earthData.lerp3(startLandPos, tgtLandPos, interpolator)
                resultLandRotAngle = slerp(
                    Quaternion.fromEuler(startLandRot), Quaternion.fromEuler(tgtLandRot),
                    interpolator
                ).toEulerAngles()

                resultBloom = MathUtils.lerp(startBloom, tgtBloom, interpolator)
                resultDistt = MathUtils.lerp(startDistt, tgtDistt, interpolator)
                resultExposure =
                    MathUtils.lerp(startExposure, tgtExposure, interpolator)
                resultDarkLight =
                    MathUtils.lerp(startDarkLight, tgtDarkLight, interpolator)
                resultFov = MathUtils.lerp(startFov, tgtFov, interpolator)

            } else if (curState == EarthState.LOCK && preState == EarthState.HOME) {

                // home预动画
                val predtFraction = 1.0f - fraction

                val rHomeHAlfFraction = animatorControl.sinIn(predtFraction)
                val cycle =
                    PI * abs(animatorControl.quadOut(predtFraction) - 0.5f)

                // A fresh vector is needed because x, y and z are filled one at a time. Reusing
                // startCameraPos here would overwrite the caller's object.
                resultCameraPos = Float3(0f)
                // The start and target arguments are swapped because predtFraction runs from 1
                // down to 0 as fraction rises. This makes the camera travel from start to target.
                resultCameraPos.x = MathUtils.lerp(
                    tgtCameraPos.x,
                    startCameraPos.x,
                    clamp(rHomeHAlfFraction / landFadeStart, 0.0f, 1.0f)
                        .let { animatorControl.sinIn(it) })
                resultCameraPos.y = MathUtils.lerp(
                    tgtCameraPos.y,
                    startCameraPos.y,
                    animatorControl.quartOut(clamp(rHomeHAlfFraction / landZoomStart, 0.0f, 1.0f))
                )
                resultCameraPos.z = MathUtils.lerp(
                    tgtCameraPos.z,
                    startCameraPos.z,
                    AnimatorControl.Spring()
                        .getInterpolation((rHomeHAlfFraction / landZoomStart))
                )

                // cos(cycle) is 1 when quadOut returns 0.5 and 0 when it returns 0 or 1. The
                // aodCameraPos offset therefore bulges mid-transition, peaking at 0.1 * 0.4 = 0.04
                // * aodCameraPos.
                val aodCam = cos(cycle).toFloat() * 0.1f
                val startPos = aodCameraPos * aodCam
                val startChange = startPos * 0.4f
                resultCameraPos += startChange

                // In this branch bloom is tied to distt, so the two always match.
                resultDistt = clamp(animatorControl.sinIn(1.0f - fraction), 0.0f, 1.0f)
                resultBloom = resultDistt

                if (abs(startLightRot.y - tgtLightRot.y) > 180f && fraction < 1.0f) {
                    if (tgtLightRot.y > 180f) {
                        tgtLightRot.y -= 360f
                    }
                }

                resultLightRotAngle =
                    slerp(startLightRot, tgtLightRot, fraction).toEulerAngles()

                resultLightRootRotAngle =
                    slerp(startLightRootRot, tgtLightRootRot, fraction).toEulerAngles()

                resultLightIntensity =
                    MathUtils.lerp(
                        startLightIntensity,
                        tgtLightIntensity,
                        fraction
                    )
                resultLocalPitchZ = MathUtils.lerp(realTimeLocalPitchZ, 0.0f, fraction)
                resultLandPos = earthData.lerp3(startLandPos, tgtLandPos, fraction)
                resultLandRotAngle = slerp(
                    Quaternion.fromEuler(startLandRot), Quaternion.fromEuler(tgtLandRot),
                    fraction
                ).toEulerAngles()

                // The earth rotation, exposure, dark light and fov follow a window that ends 0.1
                // early. With landZoomStart 0.4 it starts at fraction 0.5 and reaches 1 at
                // fraction 0.9.
                val shiftedFraction = clamp(fraction + 0.1f, 0.0f, 1.0f)
                val preFaction =
                    (shiftedFraction - (1.0f - landZoomStart)) / (landZoomStart)
                val cFaction = clamp(preFaction, 0.0f, 1.0f)
                val rotFraction = animatorControl.sinInOut(cFaction)

                tempEarthRotAngle = earthData.lerp3(
                    startEarthRootRot,
                    tgtEarthRootRot,
                    rotFraction
                )
                resultExposure = MathUtils.lerp(startExposure, tgtExposure, rotFraction)
                resultDarkLight = MathUtils.lerp(startDarkLight, tgtDarkLight, rotFraction)
                resultFov = MathUtils.lerp(startFov, tgtFov, rotFraction)

            } else {
                tempEarthRotAngle =
                    earthData.lerp3(
                        startEarthRootRot,
                        tgtEarthRootRot,
                        animatorControl.quadIn(rHalfFaction)
                    )

                // In this branch the target y is shifted by 360 in two cases. The first is when
                // start and target differ by more than 180. The second is when start is below
                // target and target exceeds 180.
                if (abs(startLightRot.y - tgtLightRot.y) > 180) {
                    if (tgtLightRot.y > 180f) {
                        tgtLightRot.y -= 360f
                    }
                } else if (startLightRot.y < tgtLightRot.y) {
                    if (tgtLightRot.y > 180f) {
                        tgtLightRot.y -= 360f
                    }
                }

                // For AOD after LOCK, the first-half fraction runs reversed.
                val changeStartIndex = if (curState == EarthState.AOD && preState == EarthState.LOCK
                ) {
                    1 - lHalfFaction
                } else {
                    lHalfFaction
                }

                if (lHalfFaction <= 1.0f) {
                    resultCameraPos =
                        earthData.lerp3(startCameraPos, tgtCameraPos, changeStartIndex)
                    resultCameraRotAngle =
                        (slerp(startCameraRot, tgtCameraRot, changeStartIndex).toEulerAngles())

                    resultLightRotAngle =
                        (slerp(startLightRot, tgtLightRot, changeStartIndex).toEulerAngles())

                    resultLightRootRotAngle =
                        (slerp(startLightRootRot, tgtLightRootRot, changeStartIndex).toEulerAngles())

                    resultLightIntensity =
                        MathUtils.lerp(
                            startLightIntensity,
                            tgtLightIntensity,
                            changeStartIndex
                        )

                    // Land position and rotation stay at their start values in these non-HOME
                    // transitions.
                    resultLandPos = startLandPos;

                    resultBloom = MathUtils.lerp(startBloom, tgtBloom, changeStartIndex)
                    resultDistt = MathUtils.lerp(startDistt, tgtDistt, changeStartIndex)
                    resultExposure =
                        MathUtils.lerp(startExposure, tgtExposure, changeStartIndex)
                    resultDarkLight =
                        MathUtils.lerp(startDarkLight, tgtDarkLight, changeStartIndex)
                    resultFov = MathUtils.lerp(startFov, tgtFov, changeStartIndex)
                    resultLandRotAngle = startLandRot;

                } else {
                    resultCameraPos =
                        earthData.lerp3(startCameraPos, tgtCameraPos, rHalfFaction)
                    resultCameraRotAngle =
                        (slerp(startCameraRot, tgtCameraRot, rHalfFaction).toEulerAngles())

                    resultLightRotAngle =
                        (slerp(startLightRot, tgtLightRot, rHalfFaction).toEulerAngles())

                    resultLightRootRotAngle =
                        (slerp(startLightRootRot, tgtLightRootRot, rHalfFaction).toEulerAngles())

                    resultLightIntensity =
                        MathUtils.lerp(
                            startLightIntensity,
                            tgtLightIntensity,
                            rHalfFaction
                        )

                    resultBloom = MathUtils.lerp(startBloom, tgtBloom, rHalfFaction)
                    resultDistt = MathUtils.lerp(startDistt, tgtDistt, rHalfFaction)
                    resultExposure =
                        MathUtils.lerp(startExposure, tgtExposure, rHalfFaction)
                    resultDarkLight =
                        MathUtils.lerp(startDarkLight, tgtDarkLight, rHalfFaction)
                    resultFov = MathUtils.lerp(startFov, tgtFov, lHalfFaction)

                    resultLandPos = startLandPos;
                    resultLandRotAngle = startLandRot;
                }

            }

        } else {
            // home 状态

            var zoomFaction = animatorControl.quadOut(fraction)

            // With the factor 1.2, the camera fraction saturates at fraction 1 / 1.2 ≈ 0.83, ahead
            // of the other parameters.
            val predtFraction = clamp(fraction * 1.2f, 0.0f, 1.0f)
            var cameraFraction = animatorControl.quadOut(predtFraction)

            val in2out = AnimatorControl.Spring()
            val curFraction = clamp(fraction / landZoomStart, 0.0f, 1.0f)
            val cycleFraction = in2out.getInterpolation(curFraction)

            tempEarthRotAngle = earthData.lerp3(
                startEarthRootRot,
                tgtEarthRootRot, cycleFraction
            )

            if (preState == EarthState.AOD) {
                // These two writes change the caller's startCameraPos object itself. If the same
                // object comes back on the next frame, its y and z have already moved part of the
                // way to zero.
                startCameraPos.y = MathUtils.lerp(startCameraPos.y, 0f, cameraFraction)
                startCameraPos.z = MathUtils.lerp(startCameraPos.z, 0f, cameraFraction)

                val changeStartIndex = clamp(fraction / landFadeStart, 0.0f, 1.0f)

                val interpolation = animatorControl.sinOut(changeStartIndex)

                resultCameraPos =
                    earthData.lerp3(startCameraPos, tgtCameraPos, interpolation)

                resultDistt = MathUtils.lerp(startDistt, tgtDistt, cameraFraction)
                resultBloom =
                    MathUtils.lerp(startBloom, tgtBloom, cameraFraction)

                val yawAngle = periodRotation(tgtLightRot.toEulerAngles())

                if (abs(startLightRot.y - yawAngle.y) > 180.0f) {
                    if (cameraFraction < 1f) {
                        // This changes the caller's startLightRot in place, and only while
                        // cameraFraction is below 1.
                        if (startLightRot.y > 180f) {
                            startLightRot.y -= 360f
                        }
                    }
                }

                resultLightRotAngle = slerp(
                    startLightRot, Quaternion.fromEuler(yawAngle), fraction
                ).toEulerAngles()

                resultLightRootRotAngle = slerp(
                    startLightRootRot, tgtLightRootRot, fraction
                ).toEulerAngles()

                resultLightIntensity = MathUtils.lerp(
                    startLightIntensity,
                    tgtLightIntensity, fraction
                )

                resultLandPos = earthData.lerp3(startLandPos, tgtLandPos, fraction)
                resultLandRotAngle = slerp(
                    Quaternion.fromEuler(startLandRot), Quaternion.fromEuler(tgtLandRot),
                    fraction
                ).toEulerAngles()

                resultExposure =
                    MathUtils.lerp(startExposure, tgtExposure, fraction)
                resultDarkLight = MathUtils.lerp(startDarkLight, tgtDarkLight, fraction)
                resultFov = MathUtils.lerp(startFov, tgtFov, fraction)

            } else {
                resultCameraPos = Float3(0f)
                resultCameraPos.x = MathUtils.lerp(
                    startCameraPos.x,
                    tgtCameraPos.x,
                    clamp(fraction / landFadeStart, 0.0f, 1.0f)
                        .let { animatorControl.sinIn(it) })
                resultCameraPos.y = MathUtils.lerp(
                    startCameraPos.y,
                    tgtCameraPos.y,
                    animatorControl.quartOut(clamp(fraction / landZoomStart, 0.0f, 1.0f))
                )
                resultCameraPos.z = MathUtils.lerp(
                    startCameraPos.z,
                    tgtCameraPos.z,
                    animatorControl.quadOut(clamp(fraction / landZoomStart, 0.0f, 1.0f))
                )

                val cycle = PI * abs(zoomFaction - 0.5f)

                val aodCam = cos(cycle).toFloat() * 0.4f
                val startPos = aodCameraPos * aodCam
                // The offset grows with the earth's yaw. For example, curEarthRot.y = 90 gives 0.5
                // + 0.1 = 0.6, for a peak of 0.4 * 0.6 = 0.24 * aodCameraPos. It saturates at 1
                // once |y| reaches 162.
                val startChange = startPos * clamp(abs(curEarthRot.y) / 180.0f + 0.1f, 0.0f, 1.0f)
                resultCameraPos += startChange

                // distt falls from 0.95 to 0 over the first half, then climbs back to 0.95 before
                // passing through quartIn. Bloom falls to 0 and then rises to 1.
                if (lHalfFaction < 1.0f) {
                    resultDistt = MathUtils.lerp(0.95f, 0.0f, lHalfFaction)
                    resultBloom = MathUtils.lerp(startBloom, 0f, lHalfFaction)
                } else {
                    resultDistt =
                        MathUtils.lerp(
                            0.0f,
                            0.95f,
                            rHalfFaction
                        )
                    resultDistt = animatorControl.quartIn(resultDistt)
                    resultBloom = MathUtils.lerp(startBloom, 1f, rHalfFaction)
                }

                // With the factor 1.35, these parameters finish at fraction 1 / 1.35 ≈ 0.74.
                val preChangeIndex2 = clamp(fraction * 1.35f, 0.0f, 1.0f)
                // The camera rotation below follows this faster fraction as well
                cameraFraction = preChangeIndex2

                val tempRotAngle =
                    periodRotation(tgtLightRot.toEulerAngles())

                val resultPeriodRot = slerp(
                    startLightRot, Quaternion.fromEuler(tempRotAngle), preChangeIndex2
                ).toEulerAngles()

                resultLightRotAngle = resultPeriodRot

                resultLightRootRotAngle =
                    slerp(startLightRootRot, tgtLightRootRot, preChangeIndex2).toEulerAngles()

                resultLightIntensity =
                    MathUtils.lerp(
                        startLightIntensity,
                        tgtLightIntensity,
                        preChangeIndex2
                    )
                resultLandPos = earthData.lerp3(startLandPos, tgtLandPos, preChangeIndex2)
                resultLandRotAngle = slerp(
                    Quaternion.fromEuler(startLandRot), Quaternion.fromEuler(tgtLandRot),
                    preChangeIndex2
                ).toEulerAngles()

                resultExposure =
                    MathUtils.lerp(startExposure, tgtExposure, preChangeIndex2)
                resultDarkLight = MathUtils.lerp(startDarkLight, tgtDarkLight, preChangeIndex2)
                resultFov = MathUtils.lerp(startFov, tgtFov, preChangeIndex2)
            }

            // This line serves both HOME branches. After AOD it uses quadOut of the 1.2-scaled
            // fraction, and otherwise the 1.35-scaled fraction.
            resultCameraRotAngle = slerp(startCameraRot, tgtCameraRot, cameraFraction)
                .toEulerAngles()
        }

        // These fields hold the last frame's output. Some of them, such as realTimeLocalPitchZ,
        // are read back as start values on the next frame.
        realTimeLightRot = resultLightRotAngle
        realTimeLightRootRot = resultLightRootRotAngle
        realTimeCameraPos = resultCameraPos
        realTimeCameraRot = resultCameraRotAngle
        realTimeLightIntensity = resultLightIntensity
        realTimeEarthRot = curEarthRot
        realTimeEarthRootPos = tempEarthPos
        realTimeEarthRootRot = tempEarthRotAngle
        realTimeLandt = resultLandt
        realTimeBloom = resultBloom
        realTimeDistt = resultDistt

        realTimeSkyPlaneExposure = resultExposure
        // The next call starts its pitch lerp from this stored value, so pitch decays from
        // wherever the previous frame left it. HOME leaves it unchanged.
        realTimeLocalPitchZ = resultLocalPitchZ
        realTimeDarkLight = resultDarkLight
        realTimeFov = resultFov

        // The parameter names must match the ones declared in each material, or setParameter fails
        // for that instance.
        skyPlaneMaterialInstance.setParameter("exposure", realTimeSkyPlaneExposure)
        atomMaterialInstance.setParameter("bloomt", realTimeBloom)
        earthMaterialInstance.setParameter("nightLight", realTimeDarkLight)
        earthMaterialInstance.setParameter("distt", realTimeDistt)

        // 更新光照参数
        val realTimeLightDirection = getLightDir(realTimeLightRootRot, realTimeLightRot)
        lm.setDirection(
            lm.getInstance(light), realTimeLightDirection.x,
            realTimeLightDirection.y, realTimeLightDirection.z
        )
        lm.setIntensity(
            lm.getInstance(light), realTimeLightIntensity
        )

        // 更新地球参数
        tm.setTransform(
            tm.getInstance(root),
            transpose(
                lhToRh(
                    (translation(realTimeEarthRootPos) *
                            rotation(realTimeEarthRootRot, RotationsOrder.YXZ) *
                            translation(Float3(0f, 1f, 0f))
                            ))
            ).toFloatArray()
        )
        tm.setTransform(
            tm.getInstance(earth),
            transpose(lhToRh(rotation(realTimeEarthRot, RotationsOrder.YXZ)))
                .toFloatArray()
        )

        cameraTransform(realTimeCameraPos, realTimeCameraRot)

        val res = getRealWidthAndHeightPixels()
        // A height of zero gives an infinite aspect ratio.
        val aspect = (res.first.toDouble()) / (res.second.toDouble())
        // Filament takes the field of view in degrees, applied vertically, with the near plane at
        // 0.1 and the far plane at 3000.
        camera.setProjection(realTimeFov.toDouble(), aspect, 0.1, 3000.0, Camera.Fov.VERTICAL)

        // The camera root, land transform and layer masks are only touched when HOME is the
        // current or previous state. Otherwise they keep their last values.
        if (curState == EarthState.HOME || preState == EarthState.HOME) {

            if (preState == EarthState.HOME) {
                // Leaving HOME replays the land scale and fade backwards. With preFraction 1 and
                // fraction 0.25 this gives 0.75. After an interrupted run with preFraction 0.6 and
                // fraction 0.2 it gives 0.4. Once fraction passes preFraction the value drops
                // below zero and is passed on unclamped.
                resultFraction =
                    if (preFraction < 1.0f) preFraction - resultFraction else 1.0f - resultFraction
            }

            tm.setTransform(
                tm.getInstance(cameraRoot),
                transpose(
                    lhToRh(
                        (translation(realTimeCameraPos) *
                                rotation(realTimeCameraRot, RotationsOrder.YXZ)))
                ).toFloatArray()
            )

            tm.setTransform(
                tm.getInstance(landMesh.renderable),
                transpose(
                    lhToRh((translation(resultLandPos) *
                            rotation(resultLandRotAngle, RotationsOrder.YXZ) *
                            scale(
                                Float3(
                                    earthData.updateScale(
                                        resultFraction,
                                        curHomeLand, landZoomStart
                                    )
                                )
                            )))
                ).toFloatArray()
            )

            // 大陆变浅
            val localFraction = earthData.getLandMidLayerAlpha(
                resultFraction,
                landFadeStart,
                landZoomStart,
                landFadeEnd
            )

            quadMaterialInstance.setParameter(
                "color", 1.0f, 1.0f, 1.0f,
                localFraction
            )

            if (localFraction > 0.0f) {
                // setVisibleLayers sets the layers selected by the mask to the bits in the second
                // argument. 0xFF shows every selected layer and 0x00 hides them.
                view.setVisibleLayers(landMidLayerMask, 0xFF)
            } else {
                view.setVisibleLayers(landMidLayerMask, 0x00)
            }

            // The land layer for the current home appears once the fraction reaches landFadeStart.
            if (resultFraction >= landFadeStart) {
                // curHomeLand is 1-based. A value of 0 or beyond the array size throws
                // ArrayIndexOutOfBoundsException.
                view.setVisibleLayers(landLayerMask[curHomeLand - 1], 0xFF)
            } else {
                view.setVisibleLayers(landLayerMask[curHomeLand - 1], 0x00)
            }

            // This is an exact float comparison. The earth layer is hidden only at resultFraction
            // exactly 1, which happens when entering HOME at fraction 1, or when leaving HOME with
            // preFraction at least 1 and fraction 0.
            if (resultFraction == 1f) {
                view.setVisibleLayers(earthLayerMask, 0x00)
            } else {
                view.setVisibleLayers(earthLayerMask, 0xFF)
            }
        }

    }

}
