package com.miui.mrengine

import android.animation.ValueAnimator
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import com.google.android.filament.TransformManager
import com.google.android.filament.View
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import kotlin.math.pow

// This file holds the handler for messages sent to the player.
// Members of the class used here, declared in its other parts:
// private fun aodTransForm(tgtEarthRootPos: Float3, duration: Long)
// private fun lockTransForm(duration: Long)
// private fun homeTransForm(duration: Long, curEarthRotAngleH: Float, curEarthRotAngleV: Float, curHomeLand: Int)
// private fun updateChangeLand()
// private fun getAnimatorDuration(): Long
// private fun zoom(tgtFov: Float)
// private fun getEarthRotAngleH(): Float
// private fun getEarthRotAngleV(): Float
// private fun darkModeChange()
// private fun lhToRh(lhm: Mat4): Mat4
// private fun getRealWidthAndHeightPixels(): Pair<Int, Int>
class EarthMrePlayer {
    companion object

    // AOD RootPos
    private lateinit var aod0RootPos: Float3
    private lateinit var aod0RootPosHighResolution: Float3
    private lateinit var aod0RootPosMidResolution: Float3
    private lateinit var aod1RootPos: Float3
    private lateinit var aod1RootPosHighResolution: Float3
    private lateinit var aod1RootPosMidResolution: Float3
    private lateinit var aod2RootPos: Float3
    private lateinit var aod2RootPosHighResolution: Float3
    private lateinit var aod2RootPosMidResolution: Float3

    private var aodOffsetY = 0f
    private var deskChangeTargetView = 20f
    private var forceNight = false
    private var homeFraction = 0f
    private var isDeskChange = false
    private var isHomeTransRunning = false
    private var isLandMoving20Fps = false
    private var isPowerSaveMode = false
    private var isPreview = false
    private var landFadeEnd = 287.3856404751577f / 360F
    private lateinit var mainHandler: Handler
    private var refreshRate = 60
    private var root = -1
    private lateinit var tm: TransformManager
    private lateinit var view: View
    private var curHomeLand = 0
    private val animatorHome: ValueAnimator
    private val animatorZoom: ValueAnimator
    private var realTimeEarthRootPos = Float3(0f, 0f, 0f)
    private var earthLayerMask = 0
    private var skyLayerMask = 0
    private var prevAodOffsetEvent: String? = null
    private var prevLandEvent: String? = null
    private val runnablePart: Runnable

    private val EVENT_IS_PREVIEW: String
    private val EVENT_IS_POWER_SAVE_MODE: String
    private val EVENT_FORCE_STATIC_AOD: String
    private val EVENT_FORCE_STATIC_LOCK: String
    private val EVENT_FORCE_STATIC_DESK: String
    private val EVENT_FORCE_LOCK: String
    private val EVENT_REFRESH: String
    private val EVENT_DESK: String
    private val EVENT_AOD: String
    private val EVENT_LOCK: String
    private val EVENT_LAND: String
    private val EVENT_DESK_OFFSET: String
    private val EVENT_FORCE_DESK: String
    private val EVENT_AOD_OFFSET: String
    private val EVENT_FORCE_STATIC_AOD_OFFSET: String
    private val EVENT_SYSRES: String
    private val EVENT_OPEN_FOLDER: String
    private val EVENT_CLOSE_FLODER: String
    private val EVENT_NIGHT: String
    private val EVENT_DAY: String

    private var curState = EarthState.AOD
    private var preState = EarthState.AOD

    /**
     * Branches are tested in order and most match by prefix, so an event that begins with several
     * event names is handled only by the first matching branch. Keep longer names ahead of any
     * shorter name they start with.
     */
    fun mreSendMessage(event: String) {
        val screenHeight = getRealWidthAndHeightPixels().second
        // Every call schedules darkModeChange 500 ms later, even for unmatched events and early
        // returns, so a burst of messages queues one call per message.
        mainHandler.postDelayed({ darkModeChange() }, 500L)
        when {
            TextUtils.equals(event, EVENT_NIGHT) -> {
                forceNight = true
            }
            TextUtils.equals(event, EVENT_DAY) -> {
                forceNight = false
            }
            event.startsWith(EVENT_FORCE_STATIC_AOD) || event.startsWith(EVENT_AOD) -> {
                view.setVisibleLayers(earthLayerMask or skyLayerMask, 255)
                // The plain AOD event always runs the transform with aod0RootPos whatever the
                // screen height. The suffixed forms only animate when not already in AOD.
                if (TextUtils.equals(event, EVENT_AOD)) {
                    view.setVisibleLayers(earthLayerMask or skyLayerMask, 255)
                    preState = curState
                    curState = EarthState.AOD
                    Log.d("EarthMrePlayer", "mreSendMessage: \u9884\u89c8\u754c\u9762-\u5207\u6362\u81f3AOD\u72b6\u6001")
                    aodTransForm(aod0RootPos, getAnimatorDuration())
                } else if (event.endsWith("_0")) {
                    if (curState != EarthState.AOD) {
                        preState = curState
                        curState = EarthState.AOD
                        // Screen height picks the pose: above 3000 px uses the high-resolution
                        // set, above 2600 px the mid set, and otherwise the base set. The offset
                        // curves below use the same thresholds.
                        if (screenHeight > 3000) {
                            aodTransForm(aod0RootPosHighResolution, getAnimatorDuration())
                        } else if (screenHeight > 2600) {
                            aodTransForm(aod0RootPosMidResolution, getAnimatorDuration())
                        } else {
                            aodTransForm(aod0RootPos, getAnimatorDuration())
                        }
                    }
                } else if (event.endsWith("_1")) {
                    if (curState != EarthState.AOD) {
                        preState = curState
                        curState = EarthState.AOD
                        if (screenHeight > 3000) {
                            aodTransForm(aod1RootPosHighResolution, getAnimatorDuration())
                        } else if (screenHeight > 2600) {
                            aodTransForm(aod1RootPosMidResolution, getAnimatorDuration())
                        } else {
                            aodTransForm(aod1RootPos, getAnimatorDuration())
                        }
                    }
                } else if (event.endsWith("_2")) {
                    if (curState != EarthState.AOD) {
                        preState = curState
                        curState = EarthState.AOD
                        if (screenHeight > 3000) {
                            aodTransForm(aod2RootPosHighResolution, getAnimatorDuration())
                        } else if (screenHeight > 2600) {
                            aodTransForm(aod2RootPosMidResolution, getAnimatorDuration())
                        } else {
                            aodTransForm(aod2RootPos, getAnimatorDuration())
                        }
                    }
                } else {
                    // Offset events arrive here only if they also begin with EVENT_AOD or
                    // EVENT_FORCE_STATIC_AOD; anything else in the AOD branch is logged and
                    // dropped.
                    if (!event.startsWith(EVENT_AOD_OFFSET) && !event.startsWith(EVENT_FORCE_STATIC_AOD_OFFSET)) {
                        Log.d("EarthMrePlayer", "mreSendMessage: no event match with AOD event!")
                        return
                    }
                    // While locked, offsets are ignored and prevAodOffsetEvent keeps its older
                    // value.
                    if (curState == EarthState.LOCK) {
                        Log.d("EarthMrePlayer", "EVENT_AOD_OFFSET: AOD\u672a\u5f00\u542f\uff0c\u4e0d\u54cd\u5e94\u6307\u4ee4")
                        return
                    }
                    prevAodOffsetEvent = event
                    val parts = event.split("_")
                    val heightPixels = getRealWidthAndHeightPixels().second
                    // The event needs at least three "_"-separated fields, and the third must
                    // parse as a float; otherwise split indexing or toFloat throws.
                    aodOffsetY = parts[2].toFloat()
                    // Vertical offset as a fraction of the screen height, mapped to the earth's y position
                    val offsetRatio = aodOffsetY / heightPixels
                    if (screenHeight > 3000) {
                        realTimeEarthRootPos.y = offsetRatio.pow(2.0f) * 40.17f - offsetRatio * 724.83f + 377.77f
                    } else if (screenHeight > 2600) {
                        realTimeEarthRootPos.y = offsetRatio.pow(2.0f) * 119.67f - offsetRatio * 813.31f + 387.6f
                    } else {
                        realTimeEarthRootPos.y = offsetRatio.pow(2.0f) * 39.86f - offsetRatio * 745.29f + 370.21f
                    }
                    // Only y of realTimeEarthRootPos changes here, and it is applied at once with
                    // no animation. The matrix passes through lhToRh and is transposed before
                    // reaching the TransformManager.
                    tm.setTransform(
                        tm.getInstance(root),
                        transpose(
                            lhToRh(
                                translation(realTimeEarthRootPos) * translation(Float3(0.0f, 1.0f, 0.0f))
                            )
                        ).toFloatArray()
                    )
                }
            }
            // Both lock events use a zero duration, so the lock pose applies immediately.
            TextUtils.equals(event, EVENT_FORCE_STATIC_LOCK) || TextUtils.equals(event, EVENT_FORCE_LOCK) -> {
                preState = curState
                curState = EarthState.LOCK
                lockTransForm(0L)
                Log.d(
                    "EarthMrePlayer",
                    "mreSendMessage: \u5207\u6362\u81f3\u7701\u7535\u9501\u5c4f\u6a21\u5f0f\uff08AOD\u672a\u5f00\u542f\uff01\uff09"
                )
            }
            // preState is left unchanged, and the zero duration makes the home transform
            // immediate.
            TextUtils.equals(event, EVENT_FORCE_STATIC_DESK) -> {
                curState = EarthState.HOME
                homeTransForm(0L, getEarthRotAngleH(), getEarthRotAngleV(), curHomeLand)
            }
            event.startsWith(EVENT_DESK) -> {
                Log.d("EarthMrePlayer", "mreSendMessage: \u5207\u6362\u81f3\u684c\u9762\uff01")
                if (curState != EarthState.HOME) {
                    preState = curState
                    curState = EarthState.HOME
                    homeTransForm(getAnimatorDuration(), getEarthRotAngleH(), getEarthRotAngleV(), curHomeLand)
                }
            }
            TextUtils.equals(event, EVENT_LOCK) -> {
                view.setVisibleLayers(earthLayerMask or skyLayerMask, 255)
                preState = curState
                curState = EarthState.LOCK
                lockTransForm(getAnimatorDuration())
            }
            event.startsWith(EVENT_REFRESH) -> {
                // The text after the prefix must be a plain integer such as "120"; anything else
                // throws NumberFormatException.
                refreshRate = event.subSequence(EVENT_REFRESH.length, event.length).toString().toInt()
            }
            event.startsWith(EVENT_SYSRES) -> {
                event.split("_")
            }
            TextUtils.equals(event, EVENT_FORCE_DESK) -> {
                curState = EarthState.HOME
                homeTransForm(getAnimatorDuration(), getEarthRotAngleH(), getEarthRotAngleV(), curHomeLand)
                // Starts the home transition, then jumps it straight to its end.
                animatorHome.setCurrentFraction(1.0f)
            }
            event.startsWith(EVENT_LAND) -> {
                // The land index is stored before the duplicate check, so it is always current.
                // Example: a second field of "2" gives curHomeLand 3.
                curHomeLand = event.split("_")[1].toInt() + 1
                // Repeating the previous land event is ignored in preview, and outside preview the
                // next check also skips it.
                if (prevLandEvent == event && isPreview) {
                    return
                }
                if (prevLandEvent != event) {
                    prevLandEvent = event
                    if (curState == EarthState.HOME) {
                        if (isPreview) {
                            if (animatorHome.isRunning) {
                                // Change the land once the running home animation has finished
                                val remainingTime = (1 - animatorHome.animatedFraction) * animatorHome.duration
                                mainHandler.postDelayed({ updateChangeLand() }, remainingTime.toLong())
                            } else {
                                updateChangeLand()
                            }
                        } else {
                            homeTransForm(getAnimatorDuration(), getEarthRotAngleH(), getEarthRotAngleV(), curHomeLand)
                            animatorHome.setCurrentFraction(1.0f)
                        }
                    }
                }
            }
            event.startsWith(EVENT_DESK_OFFSET) -> {
                // Example: a remainder of "250" after the prefix gives a target of 2.5.
                deskChangeTargetView =
                    (event.subSequence(EVENT_DESK_OFFSET.length, event.length).toString().toDouble() / 100).toFloat()
                isDeskChange = true
                isLandMoving20Fps = false
                // The desk offset only acts on the home screen once homeFraction has reached
                // landFadeEnd (about 0.798) and no home transition is running.
                if (curState == EarthState.HOME && homeFraction >= landFadeEnd && !isHomeTransRunning) {
                    // Delays are roughly one frame: 16 ms at 60 Hz, 11 ms at 90 Hz, and 8 ms for
                    // any other rate.
                    when (refreshRate) {
                        60 -> {
                            mainHandler.postDelayed(runnablePart, 16L)
                            mainHandler.postDelayed({ mainHandler.removeCallbacks(runnablePart) }, 16L)
                        }
                        90 -> {
                            mainHandler.postDelayed(runnablePart, 11L)
                            mainHandler.postDelayed({ mainHandler.removeCallbacks(runnablePart) }, 11L)
                        }
                        else -> {
                            mainHandler.postDelayed(runnablePart, 8L)
                            mainHandler.postDelayed({ mainHandler.removeCallbacks(runnablePart) }, 8L)
                        }
                    }
                }
            }
            event.startsWith(EVENT_IS_PREVIEW) -> {
                // Any value not ending in "true" sets this flag to false.
                isPreview = event.endsWith("true")
                Log.d("EarthMrePlayer", "mreSendMessage: isPreview ---- $isPreview")
            }
            event.startsWith(EVENT_IS_POWER_SAVE_MODE) -> {
                isPowerSaveMode = event.endsWith("true")
                Log.d("EarthMrePlayer", "mreSendMessage: IsPowerSaveMode ---- $isPowerSaveMode")
            }
            event.startsWith(EVENT_OPEN_FOLDER) -> {
                if (curState == EarthState.HOME) {
                    // Any running zoom is cancelled before the next one starts. Opening a folder
                    // zooms to 50 and closing restores 60, both only on the home screen.
                    animatorZoom.cancel()
                    zoom(50.0f)
                }
            }
            else -> {
                // This fallback also handles the close-folder event; anything else is logged and
                // dropped.
                if (!event.startsWith(EVENT_CLOSE_FLODER)) {
                    Log.d("EarthMrePlayer", "mreSendMessage: no event match!")
                    return
                }
                if (curState == EarthState.HOME) {
                    animatorZoom.cancel()
                    zoom(60.0f)
                }
            }
        }
    }

    // Wraps an angle in degrees into the range [0, 360)
    private fun period(t: Float): Float {
        // toInt truncates toward zero, so negative inputs stay negative and are corrected below.
        // Example: 725 gives 5, and -30 gives 330.
        val angle = t - (t / 360.0f).toInt() * 360.0f
        return if (angle < 0.0f) angle + 360.0f else angle
    }

    enum class EarthState {
        AOD,
        LOCK,
        HOME
    }
}
