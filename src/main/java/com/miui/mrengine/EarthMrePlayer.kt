/*
 * Renders an earth, its atmosphere shell, a sky plane and one swappable close-up land model with
 * Filament, and moves them between the AOD, LOCK and HOME states. mreSendMessage parses text
 * events, updates preState and curState and starts one transition animator. Each transition
 * snapshots the realTime* fields as start values. On every update it calls updateParams, which
 * blends toward the state's targets, writes the realTime* fields back and pushes transforms, light
 * and material values to the engine. Rendering runs on a Choreographer callback: transitions post
 * it, and a delayed runnable removes it once motion ends. quit() releases everything and kills the
 * process.
 */
package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.Trace
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Choreographer
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.annotation.RequiresApi
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.ParticleCpuManager
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.Skybox
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.TransformManager
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.DisplayHelper
import com.google.android.filament.android.UiHelper
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.Mat4
import com.google.android.filament.utils.Quaternion
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.Utils
import com.google.android.filament.utils.clamp
import com.google.android.filament.utils.inverse
import com.google.android.filament.utils.normalize
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.slerp
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import com.google.android.material.math.MathUtils
import com.miui.sample_miui_demo_earth.EarthData
import com.miui.sample_miui_demo_earth.Mesh
import com.miui.sample_miui_demo_earth.destroyMesh
import com.miui.sample_miui_demo_earth.loadMesh
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime
import java.util.ArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * context supplies the assets and, before Android R, the WindowManager display. displayContext
 * supplies the display on Android R and later. holder is the surface that UiHelper renders into.
 * The whole Filament scene is built in the constructor, and the Choreographer.getInstance() call
 * there requires the constructing thread to have a Looper.
 */
class EarthMrePlayer(
    context: Context,
    holder: SurfaceHolder,
    displayContext: Context
) {
    companion object {
        private const val TAG = "EarthMrePlayer"

        /**
         * Utils.init() loads the Filament utils native library once, when the class is loaded,
         * before any instance calls KTX1Loader.
         */
        init {
            Utils.init()
        }

    }

    /**
     * The three screen states. getFromToPer ranks them AOD 0, LOCK 1 and HOME 2, and updateParams
     * and getInterpolator branch on the preState/curState pair.
     */
    enum class EarthState{
        AOD,
        LOCK,
        HOME
    }

    private lateinit var choreographer: Choreographer
    /**
     * One FrameCallback instance is used for every post and remove, so
     * removeFrameCallback(frameScheduler) clears any pending post of it. Once posted, doFrame
     * re-posts itself on each vsync, so rendering continues until something removes it: runnable,
     * the end of a zoom or home transition, pause(), quit() or visibilityChanged(false).
     */
    private val frameScheduler = FrameCallback()
    private lateinit var animatorControl: AnimatorControl
    private lateinit var earthData: EarthData
    private lateinit var engine: Engine
    private lateinit var renderer: Renderer
    private lateinit var scene: Scene
    private lateinit var view: View
    private lateinit var camera: Camera
    private lateinit var uiHelper: UiHelper
    private lateinit var displayHelper: DisplayHelper
    /**
     * Null until UiHelper reports a native window, and null again after the surface detaches;
     * doFrame renders only when uiHelper.isReadyToRender.
     */
    private var swapChain: SwapChain? = null
    private lateinit var assets: AssetManager
    /**
     * Built in setupFilament; it removes frameScheduler from the Choreographer. Animators post it
     * with a 5 ms delay when they end, and each animator start removes any pending post first, so
     * rendering stops only after the last motion has ended.
     */
    private lateinit var runnable: Runnable
    /**
     * Entity ids. earth is the earth mesh's renderable and root parents it and the atmosphere
     * shell. cameraRoot parents the land mesh, so the land follows the camera. light is the sun.
     * tempLightRoot and tempLight form a two-level scratch hierarchy that getLightDir uses to
     * combine two rotations.
     */
    private var earth: Int = 0
    private var cameraRoot: Int = 0
    private var root: Int = 0
    private var light: Int = 0
    private var tempLight: Int = 0
    private var tempLightRoot: Int = 0
    private lateinit var rootPos: Float3
    private lateinit var rootLand1Rot: Float3
    private lateinit var rootLand2Rot: Float3
    private lateinit var rootLand3Rot: Float3
    private lateinit var rootLand4Rot: Float3
    private lateinit var rootLand5Rot: Float3
    private lateinit var rootRotAodLock: Float3

    /**
     * Earth root positions for the three AOD layouts selected by the _0, _1 and _2 event suffixes.
     * mreSendMessage uses the HighResolution set above 3000 px of screen height, the MidResolution
     * set above 2600 px and the plain set otherwise.
     */
    private lateinit var aod0RootPos: Float3
    private lateinit var aod1RootPos: Float3
    private lateinit var aod2RootPos: Float3
    private lateinit var aod0RootPosMidResolution: Float3
    private lateinit var aod1RootPosMidResolution: Float3
    private lateinit var aod2RootPosMidResolution: Float3
    private lateinit var aod0RootPosHighResolution: Float3
    private lateinit var aod1RootPosHighResolution: Float3
    private lateinit var aod2RootPosHighResolution: Float3
    private lateinit var curLandPos: Float3
    private lateinit var curLandRot: Float3

    /**
     * Per-state targets for the camera position and rotation and for the two light rotations,
     * filled by setupData. Angles are Euler triples in degrees (the code wraps them by 360) and
     * the rotation() calls apply them in YXZ order.
     */
    private lateinit var homeLightRootRot: Float3
    private lateinit var aodLightRootRot: Float3
    private lateinit var lockLightRootRot: Float3
    private lateinit var homeLightRot: Float3
    private lateinit var aodLightRot: Float3
    private lateinit var lockLightRot: Float3
    private lateinit var homeCameraPos: Float3
    private lateinit var aodCameraPos: Float3
    private lateinit var lockCameraPos: Float3
    private lateinit var homeCameraRot: Float3
    private lateinit var aodCameraRot: Float3
    private lateinit var lockCameraRot: Float3
    private lateinit var aodEarthPos: Float3
    private lateinit var aodEarthRot: Float3
    private lateinit var lockEarthRot: Float3
    /**
     * Last pixel offset parsed from an AODOffset_ event. Once setupData runs, aodLightIntensity is
     * 0.85 × lightIntensityUnit = 42500 and lockLightIntensity is 50000.
     */
    private var aodOffsetY: Float = 0f
    private var aodLightIntensity: Float = 0f
    private var lockLightIntensity: Float = 0f
    /**
     * Land material instances are created by the first loadLandsMeshTexture call. The destroy
     * helpers check isInitialized before touching them, because a player that never reached HOME
     * has none.
     */
    private lateinit var landMaterialInstance1: MaterialInstance
    private lateinit var landMaterialInstance2: MaterialInstance
    private lateinit var landMaterialInstance3: MaterialInstance
    private lateinit var landMaterialFlowInstance: MaterialInstance
    private lateinit var atomMaterialInstance: MaterialInstance
    private lateinit var particleMaterialInstance: MaterialInstance
    private lateinit var skyPlaneMaterialInstance: MaterialInstance
    private lateinit var waterMaterialInstance: MaterialInstance
    private lateinit var earthMaterialInstance: MaterialInstance
    private lateinit var quadMaterialInstance: MaterialInstance
    private lateinit var landMesh: Mesh
    private lateinit var atomMesh: Mesh
    private lateinit var pm: ParticleCpuManager
    private lateinit var skyPlaneVertexBuffer: VertexBuffer
    private lateinit var skyPlaneIndexBuffer: IndexBuffer
    private lateinit var quadMesh: Mesh
    private var skyPlaneRenderable: Int = 0
    private lateinit var earthMesh: Mesh
    private lateinit var earthMaterial: Material
    private lateinit var waterMaterial: Material
    private lateinit var quadMaterial: Material
    private lateinit var landMaterial: Material
    private lateinit var landMaterialFlow: Material
    private lateinit var atomMaterial: Material
    private lateinit var particleMaterial: Material
    private lateinit var skyPlaneMaterial: Material
    /**
     * Earth and sky textures load once in loadMaterial. Land and landmid textures are destroyed
     * and reloaded each time the home land changes.
     */
    private lateinit var baseColor: Texture
    private lateinit var normal: Texture
    private lateinit var land4Normal: Texture
    private lateinit var landDayBaseColor1: Texture
    private lateinit var landNightBaseColor1: Texture
    private lateinit var landDayBaseColor2: Texture
    private lateinit var landNightBaseColor2: Texture
    private lateinit var landDayBaseColor3: Texture
    private lateinit var landNightBaseColor3: Texture
    private lateinit var skyPlaneNoise: Texture
    private lateinit var landDayFlowBaseColor: Texture
    private lateinit var landNightFlowBaseColor: Texture
    private lateinit var skyPlaneBaseColor: Texture
    private lateinit var cloud: Texture
    private lateinit var earthNightTex: Texture
    private lateinit var earthLightTex: Texture
    private lateinit var quadNightColor: Texture
    private lateinit var quadDayColor: Texture
    private lateinit var texCloud: Texture
    /**
     * curAspect is set and used only in onResized. cameraFov seeds realTimeFov in setupData and is
     * the fov onResized applies.
     */
    private var curAspect: Double = 0.0
    private var cameraFov: Double = 0.0
    private lateinit var sampler: TextureSampler
    private lateinit var rm: RenderableManager
    private lateinit var lm: LightManager
    private lateinit var tm: TransformManager
    private var realTimeSkyPlaneExposure: Float = 0f
    /**
     * Light rotation ranges that getLockSun and getAodSun blend across the day. The AOD y angle
     * runs between 300 and -60, a 360 degree span.
     */
    private val lockLightRotStart = Float3(45f, -40f, 0f)
    private val lockLightRotEnd = Float3(16.5f, -73f, 0f)
    private val aodLightRotStart = Float3(20f, 300f, 0f)
    private val aodLightRotEnd = Float3(20f, -60f, 0f)
    private val viewMatrix = FloatArray(16)
    /**
     * Display refresh rate in Hz. Refresh_ events set it and doFrame reads it again from the
     * display on every frame. It selects the frame-skip ratios and the Offset_ delays.
     */
    private var refreshRate = 0
    /**
     * curHomeLand is 1-based, from 1 to 5, and indexes landLayerMask with curHomeLand - 1.
     * preHomeLand is the land whose resources are currently loaded, and is -1 before the first
     * load.
     */
    private var curHomeLand: Int = 1
    private var preHomeLand: Int = -1
    /**
     * Entity ids of the seven particle emitters created for land 5.
     */
    private var particleNodes: IntArray = IntArray(7)
    /**
     * earthLandZoomTime is in seconds: homeTransForm reserves the last 0.3 s of the home
     * transition for the land zoom. aodOffsetStart and aodSpeedUp drive getCurEarthRootPos when
     * the earth leaves HOME.
     */
    private val earthLandZoomTime = 0.3f
    private val aodOffsetStart = 0.5f
    private val aodSpeedUp = 2.0f
    private val planetLandRotHSpeed = 25.0f
    private val planetLandRotVSpeed = 40.0f
    private val planetLandZoomTime = 300L
    /**
     * rotSpeed is the cruise speed that curSpeed eases toward. rotAddSpeed is the extra speed
     * getCurEarthRot adds early in a transition. Both are multiplied by elapsed seconds and added
     * to realTimeEarthOffsetRot.
     */
    private val rotSpeed = 2.0f
    private var rotAddSpeed: Float = 100f
    private var defaultFov: Float = 60.0f
    /**
     * homeFraction mirrors animatorHome's last fraction and gates Offset_ handling. preFraction is
     * the fraction at which a home transition was cancelled, or 1 if it was not; updateParams uses
     * it to run the land zoom backward from that point.
     */
    private var homeFraction: Float = 0f
    private var preFraction: Float = 1f
    /**
     * Both are first assigned at the end of init, to AOD. mreSendMessage copies curState into
     * preState before each state change, except for ForceStaticLand and ForceLand, which set
     * curState only.
     */
    private var preState: EarthState
    private var curState: EarthState
    private var realTimeBloom: Float = 1f
    private var realTimeDistt: Float = 1f
    /**
     * Sun intensities are multiples of this unit, e.g. the AOD maximum factor 0.85 gives 42500.
     */
    private val lightIntensityUnit = 50000.0f
    /**
     * Live pose and shading values of the scene. Each transition reads them as its start values
     * and updateParams writes them back on every update. landAutoRot and earthAutoRot also update
     * the land and earth parts, so an interrupted transition resumes from what is on screen.
     */
    private var realTimeEarthRot: Float3 = Float3(0f, 0f, 0f)
    private var realTimeEarthRootPos: Float3 = Float3(0f, 0f, 0f)
    private var realTimeEarthRootRot: Float3 = Float3(0f, 0f, 0f)
    private var realTimeLandPos: Float3 = Float3(0f, 0f, 0f)
    private var realTimeLandRot: Float3 = Float3(0f, 0f, 0f)
    private var realTimeFov: Float = 0f
    private var realTimeLandt: Float = 0f
    private var realTimeLocalPitchZ: Float = 0f
    private var realTimeLightIntensity: Float = 0f
    private var realTimeLightRot: Float3 = Float3(0f, 0f, 0f)
    private var realTimeLightRootRot: Float3 = Float3(0f, 0f, 0f)
    private var realTimeCameraPos: Float3 = Float3(0f, 0f, 0f)
    private var realTimeCameraRot: Float3 = Float3(0f, 0f, 0f)
    /**
     * Filament view layer bits: earth and atmosphere on 0x1, the sky plane on 0x2, land N on
     * landLayerMask[N - 1] and the landmid quad on 0x80. The skybox is on all layers.
     * view.setVisibleLayers(select, values) changes only the selected bits.
     */
    private var earthLayerMask = 0x1
    private var skyLayerMask = 0x2
    private var landLayerMask= intArrayOf(0x4, 0x8, 0x10, 0x20, 0x40)//第3、4、5、6、7层作为我们的地形层
    private var allLandsLayerMask = 0x7c//上面5层也可以用一个mask表示0b1111100=0x7c
    private var landMidLayerMask = 0x80
    /**
     * Materials for the lands and the landmid quad are built once and reused. isFirstLoadLand
     * turning false also means quadMaterialInstance exists, which aodTransForm and lockTransForm
     * check before touching it.
     */
    private var isFirstLoadLand = true
    private var isFirstLoadLandMid = true
    private var isFirstLoadParticle = true
    /**
     * isAodRunning is true while animatorAod runs; landAutoRot reads it to set its frame-rate
     * flags. forceNight, set by the Night event, makes landScapeInDay return false and makes
     * getHomeSun fall back to the AOD or lock sun.
     */
    private var isAodRunning: Boolean = false
    private var forceNight: Boolean = false
    private var skyPlaneAodExposure = 0f
    private var skyPlaneLockExposure = 0f
    private var startSkyPlaneRotY = 0f
    private lateinit var mainHandler: Handler
    /**
     * One reused animator per motion. Every start path clears the animator's previous update
     * listeners before adding its own. The AOD, lock and home transitions each cancel the other
     * two, so only one of them feeds updateParams at a time.
     */
    private val animatorAod = ValueAnimator.ofFloat(0f, 1f)
    private val animatorLock = ValueAnimator.ofFloat(0f, 1f)
    private val animatorHome = ValueAnimator.ofFloat(0f, 1f)
    private val animatorProgress = ValueAnimator.ofFloat(0f, 1f)
    private val animatorLandAutoRot = ValueAnimator.ofFloat(0f, 1f)
    private val animatorEarthAutoRot = ValueAnimator.ofFloat(0f, 5f)
    private val animatorZoom = ValueAnimator.ofFloat(0f, 1f)
    private val animatorPreLandChange = ValueAnimator.ofFloat(0f, 1f)
    private val animatorCurLandChange = ValueAnimator.ofFloat(0f, 1f)
    private val animatorNightOrDay = ValueAnimator.ofFloat(0f, 1f)
    /**
     * isAodCancel and isLandRotCancel record a cancel, so the end callback skips posting runnable.
     * isLandMoving20Fps, isLandMoving30Fps and isZoom30Fps tell doFrame to render only a share of
     * the vsyncs.
     */
    private var isAodCancel = false
    private var isDeskChange = false
    private var deskChangeTargetView = 0.0f
    private var isLandRotCancel = false
    private var isLandMoving20Fps = false
    private var isLandMoving30Fps = false
    private var isZoom30Fps = false
    private var isEarthAutoRunning = false
    private var isHomeTransRunning = false
    /**
     * Set by the IsPowerSaveMode_ and IsPreview_ events. isPreview makes AOD and lock transitions
     * end in a 9 s auto-rotation and changes how Land_ events are applied.
     */
    private var isPowerSaveMode: Boolean = false
    private var isPreview: Boolean = false
    /**
     * getAodSun computes the intensity as lerp(max, min, s) × lightIntensityUnit, so s = 0 gives
     * 42500 and s = 1 gives 25000.
     */
    private val aodLightIntensityMax: Float = 0.85f
    private val aodLightIntensityMin: Float = 0.50f
    /**
     * Target nightLight values sent to the earth material in each state.
     */
    private val darkLightAOD = 1.0f
    private val darkLightLock = 3.4f
    private val darkLightHome = 1.0f
    /**
     * Accumulated earth yaw in degrees. getCurEarthRot adds speed × elapsed seconds to it and
     * returns its negative as the earth's y rotation.
     */
    private var realTimeEarthOffsetRot: Float = 0f
    /**
     * Day/night blend for the land materials, where 1 is day and 0 is night. realTimeHintValue is
     * the land tint that updateChangeLand fades to 0 and back to 1.
     */
    private var realTimeLandLerp = 1f
    private var realTimeSkyPlaneRotY: Float = 0f
    private var realTimeHintValue: Float = 1f
    private var realTimeDarkLight = 0f
    private var curSpeed = 0f
    private var mContext: Context
    private var prevAodOffsetEvent = ""
    private var prevLandEvent = ""
    /**
     * Fractions of the home transition, computed in homeTransForm and reused by later transitions
     * and by Offset_ gating. toAODSaveAreaStart and toAODSaveAreaEnd bound a yaw window in
     * degrees, drawn at random for each AOD transition.
     */
    private var landFadeStart = 0.0f
    private var landFadeEnd = 0.0f
    private var toAODSaveAreaStart = 0.0f
    private var toAODSaveAreaEnd = 0.0f
    private var landZoomStart = 0.0f
    private var isLowMemory = false
    private lateinit var mDisplayContext: Context
    /**
     * Mirror matrices for the handedness conversion. lhToRh applies st on both sides, which flips
     * x. For the camera, stCameraLeft flips x and stCameraRight flips the local z axis.
     */
    private val st: Mat4 = scale(Float3(-1f, 1f, 1f))
    private val stCameraLeft = scale(Float3(-1f, 1f, 1f))
    private val stCameraRight = scale(Float3(1f, 1f, -1f))
    private var mSurfaceHolder: SurfaceHolder
    /**
     * Horizontal view parameter of the land in HOME, from 0 to 1 with 0.5 the centre pose;
     * landAutoRot eases it toward deskChangeTargetView.
     */
    private var homeStartView = 0.5f
    /**
     * Posted by Offset_ events to restart landAutoRot with the new target view.
     */
    private val runnablePart = Runnable {
        landAutoRot(curHomeLand, deskChangeTargetView)
    }
    /**
     * Factor applied to the display size when setupSurfaceView fixes the render size; 1.0 leaves
     * the size unchanged.
     */
    private val resScale = 1.0f
    /**
     * Names of async trace sections begun and ended around animations; the trailing number names
     * the frame-rate range each section marks.
     */
    private val traceTagFPS20 = "Fluency_Test:refresh_rate_range:20"
    private val traceTagFPS30 = "Fluency_Test:refresh_rate_range:30"
    private val traceTagFPS60 = "Fluency_Test:refresh_rate_range:60"
    private val traceTagFPS120 = "Fluency_Test:refresh_rate_range:120"
    /**
     * Event names recognised by mreSendMessage; the entries ending in an underscore are prefixes
     * followed by a value.
     */
    private val EVENT_IS_PREVIEW = "IsPreview_"
    private val EVENT_IS_POWER_SAVE_MODE = "IsPowerSaveMode_"
    private val EVENT_FORCE_STATIC_AOD = "ForceStaticAOD"
    private val EVENT_FORCE_STATIC_LOCK = "ForceStaticLock"
    private val EVENT_FORCE_STATIC_DESK = "ForceStaticLand"
    private val EVENT_FORCE_LOCK = "ForceLock"
    private val EVENT_REFRESH = "Refresh_"
    private val EVENT_DESK = "Desk"
    private val EVENT_AOD = "AOD"
    private val EVENT_LOCK = "Lock"
    private val EVENT_LAND = "Land_"
    private val EVENT_DESK_OFFSET = "Offset_"
    private val EVENT_FORCE_DESK = "ForceLand"
    private val EVENT_AOD_OFFSET = "AODOffset_"
    private val EVENT_FORCE_STATIC_AOD_OFFSET = "ForceStaticAODOffset_"
    private val EVENT_SYSRES = "SysRes_"
    private val EVENT_OPEN_FOLDER = "ZoomIn"
    private val EVENT_CLOSE_FLODER = "ZoomOut"
    private val EVENT_NIGHT = "Night"
    private val EVENT_DAY = "Day"

    /**
     * Process.setThreadPriority takes a thread id, and myPid() equals the id of the process's main
     * thread, so this raises the main thread to THREAD_PRIORITY_URGENT_AUDIO. resume() calls it,
     * and pause() lowers the same thread through resetThreadPriority.
     */
    private fun boostThreadPriority() {
        Process.setThreadPriority(Process.myPid(), Process.THREAD_PRIORITY_URGENT_AUDIO)
    }

    private fun resetThreadPriority() {
        Process.setThreadPriority(Process.myPid(), Process.THREAD_PRIORITY_DISPLAY)
    }

    /**
     * Uses reflection to force ValueAnimator's private static duration scale back to 1. The
     * animators then run for their set durations even when the system animator duration scale was
     * changed, for example to 0, which would make them jump straight to their end. Every animator
     * here calls this in onAnimationStart. Failures of the reflective access are only printed.
     */
    private fun resetAnimatorDurationScale() {
        try {
            val field = ValueAnimator::class.java.getDeclaredField("sDurationScale")
            field.isAccessible = true
            if (field.getFloat(null) != 1.0f) {
                field.setFloat(null, 1.0f)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates the UiHelper that reports surface creation, resizing and destruction to
     * SurfaceCallback, then attaches it to the holder.
     */
    private fun setupSurfaceView(){
        uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK).apply {
            renderCallback = SurfaceCallback()
        }

        // On screens taller than 2400 px, render at the scaled screen size
        val screenSize = getRealWidthAndHeightPixels()
        if(screenSize.second > 2400) {
            // With resScale 1.0 the desired size equals the display's short and long sides, so
            // 1440 × 3200 stays 1440 × 3200. Screens up to 2400 px tall keep the surface's own
            // size.
            val w = (screenSize.first*resScale).toInt()
            val h = (screenSize.second*resScale).toInt()
            uiHelper.setDesiredSize(w, h)
        }
        uiHelper.attachTo(mSurfaceHolder)
    }

    /**
     * Creates the Filament engine and the objects this player owns. The camera gets a new entity
     * of its own. mainHandler targets the main looper, so delayed posts (runnable, darkModeChange,
     * runnablePart) run on the main thread whichever thread sends messages.
     */
    private fun setupFilament(){
        engine = Engine.create()
        renderer = engine.createRenderer()
        scene = engine.createScene()
        view = engine.createView()
        camera = engine.createCamera(engine.entityManager.create())
        mainHandler = Looper.getMainLooper().run {
            Handler(this)
        }
        runnable = Runnable {
            choreographer.removeFrameCallback(frameScheduler)
        }

        renderer.setMediumFormat(Texture.InternalFormat.RGBA8)
        // Component managers, cached for the many transform, light, renderable and particle calls
        // that follow.
        tm = engine.transformManager
        lm = engine.lightManager
        rm = engine.getRenderableManager()
        pm = engine.getParticleCpuManager()
    }

    /**
     * Order matters. setupFilament must run before setupView and setupScene, which use engine,
     * view and scene. setupScene creates earthData and animatorControl before setupData calls
     * getAodSun, which needs both. assets must be set before the loaders read files.
     */
    init {
        mContext = context
        mSurfaceHolder = holder
        mDisplayContext = displayContext
        assets = mContext.assets
        choreographer = Choreographer.getInstance()
        displayHelper = DisplayHelper(mContext)
        resetAnimatorDurationScale()
        setupSurfaceView()
        setupFilament()
        setupView()
        setupScene()
        // curState has no initializer, so it is first assigned here, after the scene exists;
        // nothing in setupScene reads it.
        curState = EarthState.AOD
        preState = curState
    }

    /**
     * Turns off post-processing, dynamic resolution, FXAA, bloom and ambient occlusion, and
     * requests 2× MSAA. What the view shows is then decided only by the setVisibleLayers calls.
     */
    private fun setupView() {
        view.isPostProcessingEnabled = false
        view.camera = camera
        view.scene = scene

        view.renderQuality = view.renderQuality.apply {
            hdrColorBuffer = View.QualityLevel.MEDIUM
        }

        view.dynamicResolutionOptions = view.dynamicResolutionOptions.apply {
            enabled = false
            quality = View.QualityLevel.MEDIUM
        }

        view.antiAliasing = View.AntiAliasing.NONE

        view.multiSampleAntiAliasingOptions =
            view.multiSampleAntiAliasingOptions.apply { enabled = true; sampleCount = 2 }

        view.bloomOptions = view.bloomOptions.apply { enabled = false }
        view.ambientOcclusionOptions = view.ambientOcclusionOptions.apply { enabled = false }
    }

    private fun setupScene() {
        earthData = EarthData() //获取地球数据
        animatorControl = AnimatorControl() //初始化动画控制

        setupData() //初始化常量数值

        loadMaterial() //3个材质和纹理

        setupMaterial() //初始化地球，大气材质实例和采样器

        setupEarth()

        // The skybox joins every layer (mask 255). The view starts with only the earth layer 0x1
        // visible, so the sky plane and any land stay hidden until a transition enables them.
        scene.skybox = Skybox.Builder().build(engine)
        scene.skybox!!.setLayerMask(255, 255)
        view.setVisibleLayers(255, earthLayerMask)

    }

    /**
     * Fills the constant poses and seeds every realTime* field with the AOD pose, so the first
     * transition starts from AOD. The light starts from getAodSun at the current time of day.
     */
    private fun setupData() {
        //lightIntensity 和渲染光强度有关
        aodLightIntensity = 0.85f * lightIntensityUnit
        lockLightIntensity = lightIntensityUnit

        cameraFov = 60.0
        realTimeFov = cameraFov.toFloat()
        rootPos = Float3(0f, 0f, 0f)
        rootRotAodLock = Float3(0f, 0f, 29f * 1f)
        rootLand1Rot = Float3(0f, 0f, 45.307f * 1f)
        rootLand2Rot = Float3(0f, 0f, 25.521f * 1f)
        rootLand3Rot = Float3(0f, 0f, 68.188f * 1f)
        rootLand4Rot = Float3(0f, 0f, 40.651f * 1f)
        rootLand5Rot = Float3(0f, 0f, 45.965f * 1f)

        //三个区域的 root.position
        aod0RootPos = Float3(0f, 80f, 0f)
        aod1RootPos = Float3(0f, 5f, 0f)
        aod2RootPos = Float3(0f, -70f, 0f)
        aod0RootPosMidResolution = Float3(0f, 90f, 0f)
        aod1RootPosMidResolution = Float3(0f, 15f, 0f)
        aod2RootPosMidResolution = Float3(0f, -60f, 0f)
        aod0RootPosHighResolution = Float3(0f, 105f, 0f)
        aod1RootPosHighResolution = Float3(0f, 30f, 0f)
        aod2RootPosHighResolution = Float3(0f, -45f, 0f)

        aodEarthPos = Float3(0f, 0f, 0f)
        aodEarthRot = Float3(0f, 0f, 0f)
        lockEarthRot = Float3(0f, 200f, 0f)
        // 相机部分
        aodCameraPos = Float3(-630f, 0f, 0f)
        aodCameraRot = Float3(0f, 90f, 0f)

        lockCameraPos = Float3(-161.6f, -11f, -71.5f)
        lockCameraRot = Float3(0f, 90f, 14.5f)
        homeCameraPos = Float3(-110f, 0f, 0f)
        homeCameraRot = Float3(0f, 90f, 0f)

        aodLightRootRot = Float3(0f, 0f, -15f)
        lockLightRootRot = Float3(0f, 0f, 0f)
        homeLightRootRot = Float3(0f, 0f, -60f)
        aodLightRot = Float3(20f, 29f, 0f)
        lockLightRot = Float3(38f, 311f, 0f)
        homeLightRot = Float3(0f, 90f, 0f)

        startSkyPlaneRotY = 0.04f
        skyPlaneLockExposure = 0.45f

        val temp = getAodSun(getTimeScale())
        realTimeLightIntensity = temp.first
        realTimeLightRootRot = temp.second
        realTimeLightRot = temp.third

        realTimeCameraPos = aodCameraPos
        realTimeCameraRot = aodCameraRot
        realTimeEarthRootRot = rootRotAodLock
        realTimeEarthRot = aodEarthRot
        realTimeEarthRootPos = aod1RootPos

        realTimeSkyPlaneRotY = startSkyPlaneRotY
        realTimeSkyPlaneExposure = skyPlaneAodExposure
        // The land pose starts at land 1's entry from earthData, although no land mesh is loaded
        // yet.
        realTimeLandPos = earthData.getLandPosRot(curHomeLand)[0]
        realTimeLandRot = earthData.getLandPosRot(curHomeLand)[1]
        realTimeDarkLight = darkLightAOD
    }

    /**
     * Builds the three materials used from the start (earth, atmosphere and sky plane) from
     * .filamat assets, and loads the earth and sky textures from KTX files. Land materials and
     * textures load later, in loadLandsMeshTexture.
     */
    private fun loadMaterial() {
        val matPackage1: ByteBuffer = readUncompressedAsset("materials/earth.filamat")
        earthMaterial =
            Material.Builder().payload(matPackage1, matPackage1.remaining()).build(engine)

        val matPackage2: ByteBuffer = readUncompressedAsset("materials/atom.filamat")
        atomMaterial = Material.Builder().payload(matPackage2, matPackage2.remaining()).build(engine)

        val matPackage3: ByteBuffer = readUncompressedAsset("materials/skyplane.filamat")
        skyPlaneMaterial =
            Material.Builder().payload(matPackage3, matPackage3.remaining()).build(engine)

        /** TEXTURES */
        baseColor = KTX1Loader.createTexture(engine,
            readCompressedAsset("textures/earth/earth_basecolor_astc_10x10_srgb_mipmap.ktx")
        )
        normal = KTX1Loader.createTexture(engine,
            readCompressedAsset("textures/earth/earth_normal_astc_10x10_linear.ktx")
        )
        earthLightTex = KTX1Loader.createTexture(engine,
            readCompressedAsset("textures/earth/earth_light_astc_10x10_srgb.ktx")
        )
        earthNightTex = KTX1Loader.createTexture(engine,
            readCompressedAsset("textures/earth/earth_night_astc_10x10_srgb.ktx")
        )
        cloud = KTX1Loader.createTexture(engine,
            readCompressedAsset("textures/earth/earth_cloud_astc_10x10_srgb_mipmap.ktx")
        )

        skyPlaneNoise = KTX1Loader.createTexture(engine,
            readCompressedAsset("textures/skybox/noise_astc_8x8_srgb_mipmap.ktx")
        )
        skyPlaneBaseColor = KTX1Loader.createTexture(engine,
            readCompressedAsset("textures/skybox/skybox_astc_10x10_srgb.ktx")
        )


    }

    /**
     * Creates the earth and atmosphere instances and the single sampler that every texture binding
     * in this class uses. populateParameter also creates the sky plane instance, so setupMaterial
     * must run before setupEarth, which builds the sky plane with it.
     */
    private fun setupMaterial() {
        earthMaterialInstance = earthMaterial.createInstance()

        atomMaterialInstance = atomMaterial.createInstance()

        // textures
        sampler = TextureSampler().apply {
            // Trilinear filtering with anisotropy 1 and repeat wrapping on S and R.
            anisotropy = 1f
            magFilter = TextureSampler.MagFilter.LINEAR
            minFilter = TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR
            wrapModeS = TextureSampler.WrapMode.REPEAT
            wrapModeR = TextureSampler.WrapMode.REPEAT
        }
        populateParameter()

    }

    // Fills the Earth, atmosphere and sky-plane material instances with their
    // textures and parameter values.
    private fun populateParameter() {
        earthMaterialInstance.setParameter("baseColor", baseColor, sampler)
        earthMaterialInstance.setParameter("normal", normal, sampler)
        earthMaterialInstance.setParameter("cloudTex", cloud, sampler)
        earthMaterialInstance.setParameter("lightTex", earthLightTex, sampler)
        earthMaterialInstance.setParameter("nightTex", earthNightTex, sampler)
        earthMaterialInstance.setParameter("aodEdgeColor", 0.1768f, 0.4702f, 1f, 1f)
        earthMaterialInstance.setParameter("aodEdgeColorNight", 0.0257f, 0.3586f, 1f, 1f)
        earthMaterialInstance.setParameter("aodEdgePower", 3.05f)
        earthMaterialInstance.setParameter("atomColor", 0f, 0.0092f, 0.0423f, 1f)
        earthMaterialInstance.setParameter("atomDistPower", 1.0f)
        earthMaterialInstance.setParameter("atomEdge", 2.17f, 2.8f, 0.09f, 6.01f)
        earthMaterialInstance.setParameter("atomEdgeColor", 0f, 0.0067f, 0.0325f, 1f)
        earthMaterialInstance.setParameter("atomEdgeLock", 0.6f, 0.16f, 3.74f, 17.06f)
        earthMaterialInstance.setParameter("atomStrength", 1.83f, 3.77f, 0.48f, 0.04f)
        earthMaterialInstance.setParameter("bumpPower", 0.4f)
        earthMaterialInstance.setParameter("cloudOffset", 0f, 0f, 0f, 0f)
        earthMaterialInstance.setParameter("cloudRotation", -0.01f, 0f, 0.36f, 1.81f)
        earthMaterialInstance.setParameter("cloudColor", 1f, 1f, 1f, 0.29f)
        earthMaterialInstance.setParameter("cloudColorLock", 0.622f, 0.622f, 0.622f, 1f)
        earthMaterialInstance.setParameter("darkCloudColor", 0.01f, 0.019f, 0.038f, 0f)
        earthMaterialInstance.setParameter("darkCloudColorLock", 0.0175f, 0.0357f, 0.0839f, 0f)
        earthMaterialInstance.setParameter("darkLDN", 0.1f)
        earthMaterialInstance.setParameter("gloss", 1.0f)
        earthMaterialInstance.setParameter("lightColor0", 1.0000f, 0.8865f, 0.5970f, 1.0000f)
        earthMaterialInstance.setParameter("lockEdgeColor", 0.02267f, 0.0986f, 0.3012f, 1f)
        earthMaterialInstance.setParameter("lockEdgeColorNight", 0.0137f, 0.2256f, 0.6583f, 1f)
        earthMaterialInstance.setParameter("lockEdgeLobeColor", 0.0369f, 0.0588f, 0.0999f, 1f)
        earthMaterialInstance.setParameter("lockEdgeLobeColorNight", 0.0142f, 0.072f, 0.1808f, 1f)
        earthMaterialInstance.setParameter("nightColor", 0.002f, 0.0036f, 0.0106f, 1f)
        earthMaterialInstance.setParameter("nightIntensity", 0.19f)
        earthMaterialInstance.setParameter("specPower", 1f)
        earthMaterialInstance.setParameter("distt", 1f)
        earthMaterialInstance.setParameter("forceDark", 1f)
        earthMaterialInstance.setParameter("landt", 0f)
        earthMaterialInstance.setParameter("lockEdgeLobe", 7.4f,24.1f,6.2f, 0f)
        earthMaterialInstance.setParameter("nightLight", 1f)
        // timeNow is written here once, from the clock at setup; no other method in this class
        // updates it.
        earthMaterialInstance.setParameter("timeNow", getTimeScale())
        atomMaterialInstance.setParameter("highAtomStartColor", 0.0917f, 0.4217f, 1.0f, 1.0000f)
        atomMaterialInstance.setParameter("highAtomStrength", 0.1300f, 0.1200f, -0.8000f, -3.3000f)
        atomMaterialInstance.setParameter("highAtomEndColor", 0.0000f, 0.1340f, 1.0000f, 1.0000f)
        atomMaterialInstance.setParameter("highAtomPower", 13.21f)
        atomMaterialInstance.setParameter("highAtomPowerAOD", 16.05f)
        atomMaterialInstance.setParameter("highAtomOffsetAOD", 0f)
        atomMaterialInstance.setParameter("bloomt", 1f)
        atomMaterialInstance.setParameter("timeNow", getTimeScale())
        atomMaterialInstance.setParameter("forceDark", 1f)
        atomMaterialInstance.setParameter("aodEdgeShrink", 0.49f)
        skyPlaneMaterialInstance = skyPlaneMaterial.createInstance()
        skyPlaneMaterialInstance.setParameter("skyPlaneBaseColor", skyPlaneBaseColor, sampler)
        skyPlaneMaterialInstance.setParameter("skyPlaneNoise", skyPlaneNoise, sampler)
        skyPlaneMaterialInstance.setParameter("tint", 0f, 0f, 0f, 1.0f)
        // At setup realTimeSkyPlaneExposure still holds skyPlaneAodExposure's value of 0.
        // updateParams rewrites exposure on every update.
        skyPlaneMaterialInstance.setParameter("exposure", realTimeSkyPlaneExposure)
    }

    // AOD状态下的太阳光照参数：强度、灯光根旋转、灯光旋转
    private fun getAodSun(progress: Float):  Triple<Float, Float3, Float3> {
        // 计算L，R的插值
        var l = 1.5F * kotlin.math.abs(progress * 2F - 1F) - 0.5F
        // progress is the time of day from getTimeScale. With d = |2p - 1|, l = 1.5d - 0.5 and r =
        // d + 0.5, both clamped to [0, 1]. For p = 0.25 (06:00), d = 0.5, so l = 0.25 and r = 1. s
        // is l blended toward r by animatorControl.quartOut(0F).
        l = if (l < 0F) 0F else if (l > 1F) 1F else l
        var r = kotlin.math.abs(progress * 2F - 1F) + 0.5F
        r = if (r < 0F) 0F else if (r > 1F) 1F else r
        val s = MathUtils.lerp(l, r, animatorControl.quartOut(0F))

        // 计算lightIntensity,lightRoot，lightRot
        val i = MathUtils.lerp(aodLightIntensityMax, aodLightIntensityMin, s) * lightIntensityUnit
        // The intensity computed just above is lerp(0.85, 0.5, s) × 50000, which is 42500 at s = 0
        // and 25000 at s = 1. The triple holds that intensity, a value built from aodLightRootRot,
        // and the light rotation blended by progress itself rather than by s.
        val sr = earthData.lerp3(aodLightRootRot, aodLightRootRot, s)
        val sl = periodRotation(earthData.lerp3(aodLightRotStart, aodLightRotEnd, progress))
        return Triple(i, sr, sl)
    }

    /**
     * Uses the same l, r and s as getAodSun, but the intensity is fixed at 50000 and the root
     * rotation is zero. The light rotation runs from lockLightRotStart to lockLightRotEnd by s and
     * is then wrapped by periodRotation.
     */
    private fun getLockSun(progress: Float): Triple<Float, Float3, Float3> {
        // 计算L，R的插值
        var l = 1.5F * kotlin.math.abs(progress * 2F - 1F) - 0.5F
        l = if (l < 0F) 0F else if (l > 1F) 1F else l
        var r = kotlin.math.abs(progress * 2F - 1F) + 0.5F
        r = if (r < 0F) 0F else if (r > 1F) 1F else r

        // 计算lightIntensity,lightRoot，lightRot
        val s = MathUtils.lerp(l, r, animatorControl.quartOut(0F))
        val sl = periodRotation(earthData.lerp3(lockLightRotStart, lockLightRotEnd, s))
        return Triple(1.0F * lightIntensityUnit, Float3(0F), sl)
    }

    /**
     * During local daytime, progress 0.2 to 0.875 (04:48 to 21:00), and without forceNight, HOME
     * uses a fixed sun: intensity 50000, root rotation z = -60 and homeLightRot. Otherwise it
     * reuses the AOD sun when the previous state was AOD, and the lock sun for any other previous
     * state.
     */
    private fun getHomeSun(progress: Float): Triple<Float, Float3, Float3> {
        if (progress in 0.2F..0.875F && !forceNight) {
            val sr = Float3(0F, 0F, -60F)
            return Triple(lightIntensityUnit, sr, homeLightRot)
        } else {
            if (preState == EarthState.AOD) return getAodSun(progress)
        }

        return getLockSun(progress)
    }

    /**
     * 获得地球当前时间在24小时中的阶段
     * @return 当前时间的浮点值(0.0f ~ 1.0f)，例如 12:00即为0.5f
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun getTimeScale(): Float {
        // Seconds since local midnight divided by 86400, in [0, 1): 06:00:00 gives 21600 / 86400 =
        // 0.25. LocalDateTime needs API 26.
        val currentTime = LocalDateTime.now()
        return ((currentTime.hour * 60 * 60 + currentTime.minute * 60 + currentTime.second) % (24 * 60 * 60)) / (24 * 60 * 60f)
    }

    /**
     * Builds the scene graph: the scratch light hierarchy, the two roots, the camera pose, the
     * earth and atmosphere meshes under root, the sky plane and the directional sun. It relies on
     * the material instances from setupMaterial and the poses from setupData.
     */
    private fun setupEarth() {
        // tempLight is parented to tempLightRoot. getLightDir sets their two local rotations and
        // reads tempLight's world transform to get the combined direction. Neither entity is added
        // to the scene.
        tempLightRoot = EntityManager.get().create()
        tempLight = EntityManager.get().create()
        tm.create(tempLightRoot)
        tm.create(tempLight)
        tm.setParent(tm.getInstance(tempLight), tm.getInstance(tempLightRoot))

        // 创建两个Root
        root = EntityManager.get().create()
        cameraRoot = EntityManager.get().create()
        // 实例化Root和相机
        tm.create(cameraRoot)
        tm.create(root)
        tm.create(camera.entity)
        // 定位cameraRoot
        tm.setTransform(
            tm.getInstance(cameraRoot),
            transpose(lhToRh(translation(aodCameraPos) * rotation(aodCameraPos, RotationsOrder.YXZ))).toFloatArray()
        )
        // 定位root
        tm.setTransform(
            tm.getInstance(root),
            transpose(lhToRh(translation(rootPos) * rotation(rootRotAodLock, RotationsOrder.YXZ))).toFloatArray()
        )

        cameraTransform(aodCameraPos, aodCameraRot)

        val postWorldTransform = FloatArray(3)
        camera.getViewMatrix(viewMatrix)
        camera.getPosition(postWorldTransform)
        val model = FloatArray(16)
        camera.getModelMatrix(model)

        // The earth and the atmosphere shell load the same planet128 mesh, once with the earth
        // material and once with the atmosphere material. Both hang under root, so the root
        // transform moves them together.
        earthMesh = loadMesh(assets, "models/planet128.filamesh", mapOf("DefaultMaterial" to earthMaterialInstance), engine)
        earth = earthMesh.renderable
        scene.addEntity(earth)

        // 设置父transform
        tm.setParent(tm.getInstance(earth), tm.getInstance(root))
        // 添加earth在可见pass中
        rm.setLayerMask(rm.getInstance(earth), 255, earthLayerMask)

        atomMesh = loadMesh(assets, "models/planet128.filamesh", mapOf("DefaultMaterial" to atomMaterialInstance), engine)
        scene.addEntity(atomMesh.renderable)
        tm.setParent(tm.getInstance(atomMesh.renderable), tm.getInstance(root))
        // 添加atom在可见pass中
        rm.setLayerMask(rm.getInstance(atomMesh.renderable), earthLayerMask, earthLayerMask)

        // 设置Earth相对地球中心的的位移
        tm.setTransform(
            tm.getInstance(earth),
            transpose(lhToRh(translation(aodEarthPos) * rotation(aodEarthRot, RotationsOrder.YXZ))).toFloatArray()
        )

        val earthTrans = FloatArray(16)
        val earthWorldTrans = FloatArray(16)
        tm.getTransform(tm.getInstance(earth), earthTrans)
        tm.getWorldTransform(tm.getInstance(earth), earthWorldTrans)

        // createSky
        createSkyPlanes()
        // The sky plane is scaled by 3000, the same value as the far plane in every setProjection
        // call here, and rotated about y by startSkyPlaneRotY. It sits on layer 0x2, which the
        // view hides until a transition starts.
        scene.addEntity(skyPlaneRenderable)
        tm.setTransform(
            tm.getInstance(skyPlaneRenderable),
            transpose(rotation(Float3(0F, 1F, 0F), startSkyPlaneRotY) * scale(Float3(3000F))).toFloatArray()
        )
        // set skyBox mask
        rm.setLayerMask(rm.getInstance(skyPlaneRenderable), 255, skyLayerMask)


        // The sun's initial direction combines the AOD root and light rotations; updateParams
        // recomputes it from the realTime values on every transition update.
        val tmp = getLightDir(aodLightRootRot, aodLightRot)

        // 创建light
        light = EntityManager.get().create()
        // Directional sun without shadows, at aodLightIntensity (42500); updateParams later sets
        // its direction and intensity through lm.
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(1.0f, 0.9483f, 0.796f)
            .direction(tmp[0], tmp[1], tmp[2])
            .intensity(aodLightIntensity)
            .castShadows(false)
            .build(engine, light)
        scene.addEntity(light)
    }

    /**
     * Animates every live value toward the AOD pose over duration ms. tgtEarthRootPos is one of
     * the AOD layout positions chosen by mreSendMessage. Start values are snapshotted from the
     * realTime* fields when the method is called; targets come from the AOD constants and from the
     * sun at the current time of day.
     */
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
        val tgtLandPos: Float3 = earthData.getLandPosRot(curHomeLand)[0]
        val tgtLandRot: Float3 = earthData.getLandPosRot(curHomeLand)[1]
        val tgtSkyPlaneExposure = skyPlaneAodExposure
        val tgtDarkLight = darkLightAOD
        val tgtFov = defaultFov
        var tempEarthRootPos = realTimeEarthRootPos
        // Draws a yaw window of 130–160, 140–170 or 150–180 degrees for this transition.
        // getCurEarthRot scales the extra spin speed by where the home land's horizontal angle
        // falls inside it.
        toAODSaveAreaStart = (13..15).random(Random) * 10F
        toAODSaveAreaEnd = toAODSaveAreaStart + 30F

        // quadMaterialInstance exists only after the first land load, which is when
        // isFirstLoadLand turns false. The landmid texture is switched to match the current time
        // of day.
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
                // From HOME, fraction runs twice as fast and is clamped to 1 halfway through, so
                // animatedFraction 0.3 gives 0.6. From LOCK it follows the animator. For any other
                // previous state fraction keeps its previous value, which starts at 0.
                fraction = animatedFraction * 2
            } else if (preState == EarthState.LOCK) {
                fraction = animatedFraction
            }
            if (fraction > 1F) {
                fraction = 1F
            }

            // Seconds since the last update, from currentPlayTime in milliseconds: updates at 16
            // ms and 33 ms give 0.017.
            currentPlayTime = v.currentPlayTime.div(1000F)
            timeInterval = currentPlayTime - previousPlayTime
            previousPlayTime = currentPlayTime

            // tempEarthRootPos is fed back on each update, so getCurEarthRootPos moves it by a
            // share of the remaining distance each time instead of lerping from a fixed start.
            tempEarthRootPos = getCurEarthRootPos(fraction, timeInterval, tempEarthRootPos, tgtEarthRootPos)
            val curEarthRot = getCurEarthRot(fraction, startEarthRot,
                tgtEarthRot ,timeInterval)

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
                Trace.beginAsyncSection(traceTagFPS120,1)
                resetAnimatorDurationScale()
                isAodRunning = true
                isEarthAutoRunning = false
                // Shows the earth and sky layers and hides all others (select 0xFF); updateParams
                // may show land layers again when leaving HOME. It also drops any pending stop
                // runnable and re-posts the frame callback, so frames keep coming during the
                // transition.
                view.setVisibleLayers(0xFF, earthLayerMask or skyLayerMask)
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator) {
                Trace.endAsyncSection(traceTagFPS120,1)
                isAodRunning = false
                // Preview ends in a 9 s earth auto-rotation, which keeps frames coming. Otherwise
                // rendering stops 5 ms after the end, unless the animator was cancelled.
                if(isPreview){
                    //preview动画结束后进入自动状态
                    earthAutoRot(9000L)
                }else{
                    //aod动画结束
                    if(!isAodCancel){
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

    // Animates earth, land, camera and light from their current state into the lock view,
    // then starts the earth auto-rotation.
    private fun lockTransForm(duration: Long) {
        // previousPlayTime turns currentPlayTime into a per-update interval in seconds, which
        // drives the earth spin and the root position.
        var previousPlayTime = 0.0f

        // The lock sun for the current time of day supplies the target light intensity (50000),
        // the zero root rotation and the light rotation.
        val endValues = getLockSun(getTimeScale())

        val startLightRot = Quaternion.fromEuler(realTimeLightRot)
        val startLightRootRot = Quaternion.fromEuler(realTimeLightRootRot)
        val startCameraRot = Quaternion.fromEuler(realTimeCameraRot)

        val startCameraPos = realTimeCameraPos
        val startLightIntensity = realTimeLightIntensity
        val startEarthRootRot = realTimeEarthRootRot
        val startEarthRot = realTimeEarthRot
        val startEarthRootPos = realTimeEarthRootPos

        val startLandt = realTimeLandt
        val startBloom = realTimeBloom
        val startDistt = realTimeDistt
        val startLandPos = realTimeLandPos
        val startLandRot = realTimeLandRot

        // realTimeLocalPitchZ is the extra pitch that landAutoRot adds on top of the land's base
        // rotation. Subtracting it makes the land blend start from the base rotation: land z 50
        // with pitch 5 gives a start z of 45.
        val localRot = Float3(0f, 0f, realTimeLocalPitchZ)
        val startRot = Float3(
            startLandRot.x - localRot.x, startLandRot.y - localRot.y, startLandRot.z - localRot.z
        )

        //色调映射
        val startSkyPlaneExposure = realTimeSkyPlaneExposure
        val startDarkLight = realTimeDarkLight
        // The fov runs from the realtime fov to defaultFov.
        val startFov = realTimeFov

        val lightIntensityAodLock = endValues.first
        val lightRootRotAodLock = Quaternion.fromEuler(endValues.second)

        //太阳目标的旋转
        val lightRotAodLock = Quaternion.fromEuler(endValues.third)

        val cameraRotAodLock = Quaternion.fromEuler(lockCameraRot)

        val cameraPosAodLock = lockCameraPos

        // 地球
        val tgtEarthRootPos = rootPos
        val tgtEarthRootRot = rootRotAodLock
        // Target earth yaw from getEarthRotAngleH, the current horizontal angle of the home land's
        // point.
        val tagEarthRot = Float3(0f, getEarthRotAngleH(), 0f)

        //陆地
        val tagLandPos = earthData.getLandPosRot(curHomeLand)[0]

        val tagLandRot = earthData.getLandPosRot(curHomeLand)[1]
        // Landt, bloom and distt all settle to zero in the lock view.
        val tagLandt = 0.0f

        //色调映射
        val tagBloom = 0.0f
        val tagDistt = 0.0f
        val tagSkyPlaneExposure = skyPlaneLockExposure
        // Fed back on each update, like tempEarthRootPos in aodTransForm, starting from the
        // current root position.
        var tagEarthRootPos = realTimeEarthRootPos
        val tagDarkLight = darkLightLock
        val tagFov = defaultFov

        if (!isFirstLoadLand) {
            if (landScapeInDay()) {
                quadMaterialInstance.setParameter("mainTex", quadDayColor, sampler)
            } else {
                quadMaterialInstance.setParameter("mainTex", quadNightColor, sampler)
            }
        }
        animatorLock.removeAllUpdateListeners()
        animatorLock.addUpdateListener { va: ValueAnimator ->
            val fraction = va.animatedFraction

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
                startLandt,
                tagLandt,
                startBloom,
                tagBloom,
                startDistt,
                tagDistt,
                startSkyPlaneExposure,
                tagSkyPlaneExposure,
                startDarkLight,
                tagDarkLight,
                startFov,
                tagFov,
                curEarthRot,
                fraction, curHomeLand
            )
        }

        // Same start handling as the AOD transition: earth and sky visible, any pending stop
        // runnable dropped and the frame callback re-posted.
        animatorLock.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                Trace.beginAsyncSection(traceTagFPS120, 2)
                resetAnimatorDurationScale()
                view.setVisibleLayers(0xFF, earthLayerMask or skyLayerMask)
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            // Preview spins the earth for 9 s after locking, otherwise for 3 s. That spin's end
            // normally posts runnable to stop rendering.
            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                Trace.endAsyncSection(traceTagFPS120, 2)
                if (isPreview) {
                    earthAutoRot(9000L)
                } else {
                    earthAutoRot(3000L)
                }
            }
        })
        animatorAod.cancel()
        animatorHome.cancel()
        animatorZoom.cancel()
        animatorLandAutoRot.cancel()
        animatorEarthAutoRot.cancel()
        animatorLock.interpolator = LinearInterpolator()
        animatorLock.duration = duration
        animatorLock.start()

    }

    // Animates camera, light, earth and land from their current values to the home state of the given land.
    @SuppressLint("NewApi")
    private fun homeTransForm(duration: Long, curEarthRotAngleH: Float, curEarthRotAngleV: Float, curHomeLand: Int) {
        // curEarthRotAngleH is added to the earth's start yaw by getCurEarthRot. curEarthRotAngleV
        // becomes the root's z tilt. curHomeLand selects the land that is loaded and zoomed.
        var timeInterval: Float
        var playT: Float
        var lastPlayT = 0f
        // Animation fractions at which the land zoom starts and the land fade starts and ends.
        landZoomStart = 1f - earthLandZoomTime / duration * 1000f
        landFadeStart = landZoomStart + (0.8f - 0.2f) * earthLandZoomTime / duration * 1000f
        landFadeEnd = landZoomStart + 0.95f * earthLandZoomTime / duration * 1000f
        // The home sun depends on the time of day and, at night, on preState; see getHomeSun.
        val s = getHomeSun(getTimeScale())
        val homeLightIntensity = s.first
        val homeLightRot = Quaternion.fromEuler(s.third)
        val homeLightRootRot = Quaternion.fromEuler(s.second)
        val homeCameraRotFull = Quaternion.fromEuler(homeCameraRot)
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
        val startLandRot = realTimeLandRot - Float3(0f, 0f, realTimeLocalPitchZ)
        val startExposure = realTimeSkyPlaneExposure
        val startDarkLight = realTimeDarkLight
        val startFov = realTimeFov
        // The earth root ends at the origin with only a z tilt of curEarthRotAngleV. tgtEarthRot
        // carries the yaw change that getCurEarthRot adds to the start yaw.
        val tgtEarthRootPos = rootPos
        val tgtEarthRootRot = Quaternion.fromEuler(Float3(0f, 0f, curEarthRotAngleV))
        val tgtEarthRot = Float3(0f, curEarthRotAngleH, 0f)

        val tgtLandPos = earthData.getLandPosRot(curHomeLand)[0]
        val tgtLandRot = earthData.getLandPosRot(curHomeLand)[1]

        // Loads the target land's mesh and textures before the update listener, which reads
        // landMesh and the land instances, is installed. setCurLandLayer leaves only that land
        // visible, but onAnimationStart below switches to earth and sky only, and updateParams
        // then shows the land when the fade thresholds are reached.
        setCurLandLayer(curHomeLand)
        loadLandsMeshTexture(curHomeLand)

        animatorHome.removeAllUpdateListeners()
        animatorHome.addUpdateListener {
            val newFraction = it.animatedFraction
            homeFraction = newFraction
            playT = it.currentPlayTime / 1000f
            timeInterval = playT - lastPlayT
            lastPlayT = playT
            // The land materials blend from the current day/night value to 1 or 0 as the
            // transition runs.
            realTimeLandLerp = MathUtils.lerp(startLandLerp, if (landScapeInDay()) 1f else 0f, newFraction)
            updateLandDayOrNight(realTimeLandLerp)
            val curEarthRot = getCurEarthRot(newFraction, startEarthRot, tgtEarthRot, timeInterval)
            // tempEarthRootPos and startEarthRootPos are both the start root position here;
            // updateParams moves it only when coming from AOD.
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
                curHomeLand = curHomeLand,
            )
        }

        animatorHome.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                Trace.beginAsyncSection(traceTagFPS120, 3)
                resetAnimatorDurationScale()
                isEarthAutoRunning = false
                // isHomeTransRunning blocks Offset_ handling and stops zoom from setting its 30
                // fps flag. preFraction is reset to 1, so a run that is not cancelled counts as
                // complete for later transitions.
                isHomeTransRunning = true
                preFraction = 1f
                view.setVisibleLayers(255, earthLayerMask or skyLayerMask)
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            // Rendering stops here, and then landAutoRot starts its own animator, whose start
            // posts the frame callback again. isDeskChange is cleared first, so landAutoRot resets
            // homeStartView to 0.5.
            override fun onAnimationEnd(animation: Animator) {
                Trace.endAsyncSection(traceTagFPS120, 3)

                isDeskChange = false
                isHomeTransRunning = false
                choreographer.removeFrameCallback(frameScheduler)
                landAutoRot(curHomeLand, deskChangeTargetView)
            }

            override fun onAnimationCancel(animation: Animator) {
                // Keeps the fraction reached, so the next transition's updateParams runs the land
                // zoom backward from there instead of from 1.
                preFraction = animatorHome.animatedFraction
            }
        })
        animatorLock.cancel()
        animatorAod.cancel()
        animatorZoom.cancel()
        animatorLandAutoRot.cancel()
        animatorEarthAutoRot.cancel()
        animatorHome.interpolator = LinearInterpolator()
        animatorHome.setDuration(duration)
        animatorHome.start()
    }

    /**
     * Per-update blend shared by all three transitions; fraction is the transition's progress.
     * Easings are chosen by the preState/curState pair. The method computes camera, light, earth
     * root, land and shading values, stores them in the realTime* fields, and applies them to the
     * light, the root and earth transforms, the camera and its projection. When HOME is the
     * current or previous state it also drives the land zoom, the landmid fade and the layer
     * visibility.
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
        // resultFraction is the land-zoom progress. It equals fraction, except when leaving HOME,
        // where it is reversed further down.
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

        // Kept unchanged unless a branch eases it toward 0, which removes landAutoRot's pitch
        // while leaving HOME.
        var resultLocalPitchZ = realTimeLocalPitchZ

        // getInterpolator splits a spring-shaped progress across state steps. lHalfFaction is the
        // part up to one step and rHalfFaction the part beyond it, which two-step moves between
        // AOD and HOME use.
        val resultFractions = getInterpolator(fraction)
        val lHalfFaction = resultFractions[0]
        val rHalfFaction = resultFractions[1]

        // The earth material's landt blends linearly with the raw fraction in every branch.
        resultLandt = MathUtils.lerp(startLandt, tgtLandt, fraction)
        earthMaterialInstance.setParameter("landt", resultLandt)

        // Earth root position. AOD to HOME reaches the target by half the transition (sinOut of 2
        // × fraction, clamped). AOD to LOCK eases the fed-back position toward the target with
        // lHalfFaction, and LOCK to AOD eases it toward the start root position. Every other pair
        // keeps the position that getCurEarthRootPos produced.
        if (preState == EarthState.AOD && curState == EarthState.HOME) {
            val temSFactor = animatorControl.sinOut(clamp(2.0f * fraction, 0.0f, 1.0f))
            tempEarthPos = earthData.lerp3(startEarthRootPos, tgtEarthRootPos, temSFactor)
        } else if (preState == EarthState.AOD && curState == EarthState.LOCK) {
            val interpolator = animatorControl.sinOut(lHalfFaction)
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

        // Targets other than HOME, in three cases: HOME to AOD, HOME to LOCK, and moves between
        // AOD and LOCK or within one state.
        if (curState != EarthState.HOME) {
            // home预动画

            if (curState == EarthState.AOD && preState == EarthState.HOME) {
                // HOME to AOD: the blend starts once fraction passes 1 - landFadeStart - 0.1 and
                // spans the rest of the transition. With landFadeStart 0.88 the start is 0.02, and
                // fraction 0.51 gives (0.51 - 0.02) / 0.98 = 0.5 before cubicInOut easing.
                val predtFraction = 1.0f - landFadeStart - 0.1f
                val curFraction = (fraction - predtFraction) / (landFadeStart + 0.1f)

                val animFraction = clamp(curFraction, 0.0f, 1.0f)
                val interpolator = animatorControl.cubicInOut(animFraction)

                // Until the eased value rises above 0, the earth root rotation and the camera stay
                // at their start values.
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

                // Fades out landAutoRot's extra pitch with the same eased value.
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

                // HOME to LOCK: the easings are computed from 1 - fraction and the lerps take the
                // target first, so each blend factor falls as the transition advances. The
                // camera's x, y and z use separate easings, scaled by landFadeStart and
                // landZoomStart.
                val rHomeHAlfFraction = animatorControl.sinIn(predtFraction)
                val cycle =
                    PI * abs(animatorControl.quadOut(predtFraction) - 0.5f)

                resultCameraPos = Float3(0f)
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

                // Adds a bulge along the AOD camera direction. cycle is PI × |quadOut - 0.5|, so
                // cos(cycle) is 0 where quadOut gives 0 or 1 and 1 where it gives 0.5. At the peak
                // the offset is aodCameraPos × 0.1 × 0.4, an x of -630 × 0.04 = -25.2.
                val aodCam = cos(cycle).toFloat() * 0.1f
                val startPos = aodCameraPos * aodCam
                val startChange = startPos * 0.4f
                resultCameraPos += startChange

                // distt and bloom share one value, which falls with sinIn(1 - fraction).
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

                // The earth root rotation, exposure, dark light and fov start late. Shifting by
                // 0.1 and rescaling over landZoomStart means that, with landZoomStart 0.7, the
                // factor is 0 until fraction 0.2 and reaches 1 at fraction 0.9, before sinInOut
                // easing.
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
                // Moves between AOD and LOCK: the root rotation follows quadIn of rHalfFaction,
                // the part of the progress beyond one state step.
                tempEarthRotAngle =
                    earthData.lerp3(
                        startEarthRootRot,
                        tgtEarthRootRot,
                        animatorControl.quadIn(rHalfFaction)
                    )

                if (abs(startLightRot.y - tgtLightRot.y) > 180) {
                    if (tgtLightRot.y > 180f) {
                        tgtLightRot.y -= 360f
                    }
                } else if (startLightRot.y < tgtLightRot.y) {
                    if (tgtLightRot.y > 180f) {
                        tgtLightRot.y -= 360f
                    }
                }

                // From LOCK to AOD the state index falls from 1 to 0, so lHalfFaction drops from 1
                // toward 0 as the spring value rises; 1 - lHalfFaction turns it into a rising
                // blend factor. In the other direction lHalfFaction already rises.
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

                    // The land is not involved between AOD and LOCK, so its pose stays at the
                    // start values.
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

            // HOME as target. cameraFraction reaches 1 at fraction 1 / 1.2 ≈ 0.83. It drives the
            // camera rotation at the end of this branch, unless the non-AOD path below replaces
            // it.
            val predtFraction = clamp(fraction * 1.2f, 0.0f, 1.0f)
            var cameraFraction = animatorControl.quadOut(predtFraction)

            // The earth root rotation follows a spring over fraction / landZoomStart, so with
            // landZoomStart 0.7 it completes by fraction 0.7.
            val in2out = AnimatorControl.Spring()
            val curFraction = clamp(fraction / landZoomStart, 0.0f, 1.0f)
            val cycleFraction = in2out.getInterpolation(curFraction)

            tempEarthRotAngle = earthData.lerp3(
                startEarthRootRot,
                tgtEarthRootRot, cycleFraction
            )

            // From AOD: the y and z of startCameraPos are pulled toward 0 by cameraFraction. The
            // whole position then follows sinOut over fraction / landFadeStart and reaches the
            // home camera at landFadeStart (0.88 for 1000 ms).
            if (preState == EarthState.AOD) {
                startCameraPos.y = MathUtils.lerp(startCameraPos.y, 0f, cameraFraction)
                startCameraPos.z = MathUtils.lerp(startCameraPos.z, 0f, cameraFraction)

                val changeStartIndex = clamp(fraction / landFadeStart, 0.0f, 1.0f)

                val interpolation = animatorControl.sinOut(changeStartIndex)

                resultCameraPos =
                    earthData.lerp3(startCameraPos, tgtCameraPos, interpolation)

                resultDistt = MathUtils.lerp(startDistt, tgtDistt, cameraFraction)
                resultBloom =
                    MathUtils.lerp(startBloom, tgtBloom, cameraFraction)

                // periodRotation shifts a negative target angle up by 360 before the slerp. Light,
                // land, exposure, dark light and fov then blend linearly with fraction.
                val yawAngle = periodRotation(tgtLightRot.toEulerAngles())

                if (abs(startLightRot.y - yawAngle.y) > 180.0f) {
                    if (cameraFraction < 1f) {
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
                // From any state other than AOD: x follows sinIn up to landFadeStart, y follows
                // quartOut and z follows quadOut up to landZoomStart.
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

                // A bulge along aodCameraPos that vanishes at both ends, scaled by the earth's
                // yaw. With curEarthRot.y = 90 the factor is 90 / 180 + 0.1 = 0.6, so the peak x
                // offset is -630 × 0.4 × 0.6 = -151.2.
                val cycle = PI * abs(zoomFaction - 0.5f)

                val aodCam = cos(cycle).toFloat() * 0.4f
                val startPos = aodCameraPos * aodCam
                val startChange = startPos * clamp(abs(curEarthRot.y) / 180.0f + 0.1f, 0.0f, 1.0f)
                resultCameraPos += startChange

                // distt dips and recovers: it falls from 0.95 to 0 with lHalfFaction, then rises
                // again through quartIn as rHalfFaction grows. Bloom blends over the same two
                // halves.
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

                // Light, land, exposure, dark light, fov and the camera rotation use a factor 1.35
                // times faster, which finishes at fraction 1 / 1.35 ≈ 0.74.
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

            // The camera rotation uses cameraFraction, which the non-AOD path has replaced with
            // the faster factor.
            resultCameraRotAngle = slerp(startCameraRot, tgtCameraRot, cameraFraction)
                .toEulerAngles()
        }

        // Stores every result, so the next transition or auto motion starts from this update's
        // values.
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
        realTimeLocalPitchZ = resultLocalPitchZ
        realTimeDarkLight = resultDarkLight
        realTimeFov = resultFov

        // Exposure, bloomt, nightLight and distt are pushed to their materials from the values
        // just stored.
        skyPlaneMaterialInstance.setParameter("exposure", realTimeSkyPlaneExposure)
        atomMaterialInstance.setParameter("bloomt", realTimeBloom)
        earthMaterialInstance.setParameter("nightLight", realTimeDarkLight)
        earthMaterialInstance.setParameter("distt", realTimeDistt)

        // 更新光照参数
        val realTimeLightDirection = getLightDir(realTimeLightRootRot, realTimeLightRot)
        // The sun direction is rebuilt from both rotations through the scratch light hierarchy on
        // every update.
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
        // The root transform set just before is a translation, then the root rotation, then a unit
        // offset along the rotated y axis. The earth under root only rotates, by curEarthRot.
        tm.setTransform(
            tm.getInstance(earth),
            transpose(lhToRh(rotation(realTimeEarthRot, RotationsOrder.YXZ)))
                .toFloatArray()
        )

        cameraTransform(realTimeCameraPos, realTimeCameraRot)

        // The aspect is the display's short side over its long side, e.g. 1080 / 2400 = 0.45,
        // whatever the orientation. Near 0.1 and far 3000 match the sky plane's scale.
        val res = getRealWidthAndHeightPixels()
        val aspect = (res.first.toDouble()) / (res.second.toDouble())
        camera.setProjection(realTimeFov.toDouble(), aspect, 0.1, 3000.0, Camera.Fov.VERTICAL)

        // Land handling runs only when HOME is one end of the transition; between AOD and LOCK the
        // land is left as it is.
        if (curState == EarthState.HOME || preState == EarthState.HOME) {

            // Leaving HOME, resultFraction is reversed: after a complete home run it is 1 -
            // fraction, and after a cancel at preFraction 0.6, fraction 0.2 gives 0.4.
            if (preState == EarthState.HOME) {
                resultFraction =
                    if (preFraction < 1.0f) preFraction - resultFraction else 1.0f - resultFraction
            }

            // cameraRoot follows the camera pose, and the land mesh is parented to it, so the land
            // moves with the camera.
            tm.setTransform(
                tm.getInstance(cameraRoot),
                transpose(
                    lhToRh(
                        (translation(realTimeCameraPos) *
                                rotation(realTimeCameraRot, RotationsOrder.YXZ)))
                ).toFloatArray()
            )

            // The land mesh's local pose: position and rotation from this update, and a scale from
            // earthData.updateScale at the zoom progress.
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

            // The landmid quad's alpha comes from earthData.getLandMidLayerAlpha over the fade and
            // zoom fractions; any alpha above 0 shows layer 0x80.
            quadMaterialInstance.setParameter(
                "color", 1.0f, 1.0f, 1.0f,
                localFraction
            )

            if (localFraction > 0.0f) {
                view.setVisibleLayers(landMidLayerMask, 0xFF)
            } else {
                view.setVisibleLayers(landMidLayerMask, 0x00)
            }

            // The land's own layer appears once the zoom progress reaches landFadeStart, e.g. 0.88
            // for a 1000 ms home transition.
            if (resultFraction >= landFadeStart) {
                view.setVisibleLayers(landLayerMask[curHomeLand - 1], 0xFF)
            } else {
                view.setVisibleLayers(landLayerMask[curHomeLand - 1], 0x00)
            }

            // Only at a zoom progress of exactly 1 is the earth layer hidden, which removes the
            // earth and the atmosphere shell.
            if (resultFraction == 1f) {
                view.setVisibleLayers(earthLayerMask, 0x00)
            } else {
                view.setVisibleLayers(earthLayerMask, 0xFF)
            }
        }

    }

    /**
     * Selecting all eight bits makes this land's layer the only visible one, hiding earth, sky and
     * landmid until another setVisibleLayers call shows them again.
     */
    private fun setCurLandLayer(landIdx: Int) {
        // landIdx is 1-based
        view.setVisibleLayers(255, landLayerMask[landIdx - 1])
    }

    /**
     * Loads the land middle quad mesh and its day/night textures for the given level.
     */
    private fun loadLandMidMeshTexture(landIdx: Int) {
        // Destroy old quad resources
        if (::quadMesh.isInitialized) {
            // The previous quad entity leaves the scene before its mesh is destroyed, and its two
            // textures are destroyed before new ones are created for landIdx.
            scene.removeEntity(quadMesh.renderable)
            destroyMesh(engine, quadMesh)
        }
        if (::quadDayColor.isInitialized) {
            engine.destroyTexture(quadDayColor)
        }
        if (::quadNightColor.isInitialized) {
            engine.destroyTexture(quadNightColor)
        }

        // Create material from Sprites.filamat
        if (isFirstLoadLandMid) {
            // The Sprites material and its single instance are built once; later calls reuse the
            // instance and only rebind its textures.
            val materialBuffer = readUncompressedAsset("materials/Sprites.filamat")
            quadMaterial = Material.Builder()
                .payload(materialBuffer, materialBuffer.remaining())
                .build(engine)
            quadMaterialInstance = quadMaterial.createInstance()
            isFirstLoadLandMid = false
        }

        // Load landmid textures
        var quadTextureBuffer = readCompressedAsset("textures/landmid/land${landIdx}_mid_day_astc_10x10_srgb.ktx")
        // Texture paths embed landIdx: 3 reads textures/landmid/land3_mid_day_astc_10x10_srgb.ktx
        // and then the matching night file.
        quadDayColor = KTX1Loader.createTexture(engine, quadTextureBuffer)

        quadTextureBuffer = readCompressedAsset("textures/landmid/land${landIdx}_mid_night_astc_10x10_srgb.ktx")
        quadNightColor = KTX1Loader.createTexture(engine, quadTextureBuffer)

        // Set texture based on day/night
        if (landScapeInDay()) {
            quadMaterialInstance.setParameter("mainTex", quadDayColor, sampler)
        } else {
            quadMaterialInstance.setParameter("mainTex", quadNightColor, sampler)
        }

        // The quad's color alpha is driven later by updateParams; rendererColor and flip are fixed
        // here.
        quadMaterialInstance.setParameter("rendererColor", 1.0f, 1.0f, 1.0f, 1.0f)
        quadMaterialInstance.setParameter("flip", 1.0f, 1.0f)

        val matMap = mapOf("DefaultMaterial" to quadMaterialInstance)
        // The new quad renderable is added to the scene here. loadLandsMeshTexture then sets its
        // transform, parents it to the land mesh and puts it on layer 0x80.
        quadMesh = loadMesh(assets, "models/Quad.filamesh", matMap, engine)
        scene.addEntity(quadMesh.renderable)
    }

    /**
     * Swaps the loaded land for curHomeLand. It releases the previous land's mesh, textures and
     * particles, builds the land materials on the first call, loads the new textures and mesh
     * (plus particles for land 5), then places the mesh and the landmid quad. A call for the land
     * already loaded returns at once.
     */
    private fun loadLandsMeshTexture(curHomeLand: Int) {
        Log.d(TAG, "loadLandsMeshTexture-preHomeLand: $preHomeLand")
        if (preHomeLand == curHomeLand) {
            return
        }

        // Release resources of the previous home land.
        if (::landMesh.isInitialized) {
            scene.removeEntity(landMesh.renderable)
            destroyMesh(engine, landMesh)
        }
        if (::landDayBaseColor1.isInitialized) {
            engine.destroyTexture(landDayBaseColor1)
        }
        if (::landNightBaseColor1.isInitialized) {
            engine.destroyTexture(landNightBaseColor1)
        }
        // Land 4 adds flow textures and a normal map; land 5 adds two more texture pairs, particle
        // emitters and a particle texture. Only those extras of the previous land are released
        // here.
        if (preHomeLand == 4) {
            if (::landDayFlowBaseColor.isInitialized) {
                engine.destroyTexture(landDayFlowBaseColor)
            }
            if (::landNightFlowBaseColor.isInitialized) {
                engine.destroyTexture(landNightFlowBaseColor)
            }
            if (::land4Normal.isInitialized) {
                engine.destroyTexture(land4Normal)
            }
        } else if (preHomeLand == 5) {
            if (::landDayBaseColor2.isInitialized) {
                engine.destroyTexture(landDayBaseColor2)
            }
            if (::landNightBaseColor2.isInitialized) {
                engine.destroyTexture(landNightBaseColor2)
            }
            if (::landDayBaseColor3.isInitialized) {
                engine.destroyTexture(landDayBaseColor3)
            }
            if (::landNightBaseColor3.isInitialized) {
                engine.destroyTexture(landNightBaseColor3)
            }
            // Land 5's particle entities are taken out of the scene; new entity ids are created if
            // land 5 is loaded again.
            scene.removeEntities(particleNodes)
            if (::texCloud.isInitialized) {
                engine.destroyTexture(texCloud)
            }
        }

        // Recorded before loading; loadLandMidMeshTexture then replaces the landmid quad for the
        // same land index.
        preHomeLand = curHomeLand
        loadLandMidMeshTexture(curHomeLand)

        // The land, water, flow and particle materials and their instances are built once; later
        // lands rebind textures on the same instances. isFirstLoadLand turning false here lets
        // aodTransForm and lockTransForm use quadMaterialInstance.
        if (isFirstLoadLand) {
            readUncompressedAsset("materials/dualTexture.filamat").let {
                landMaterial = Material.Builder().payload(it, it.remaining()).build(engine)
            }
            readUncompressedAsset("materials/waterSurface.filamat").let {
                waterMaterial = Material.Builder().payload(it, it.remaining()).build(engine)
            }
            readUncompressedAsset("materials/dualTextureFlow.filamat").let {
                landMaterialFlow = Material.Builder().payload(it, it.remaining()).build(engine)
            }
            readUncompressedAsset("materials/particle_billboard_earth_alpha_blend.filamat").let {
                particleMaterial = Material.Builder().payload(it, it.remaining()).build(engine)
            }
            landMaterialFlowInstance = landMaterialFlow.createInstance()
            landMaterialInstance1 = landMaterial.createInstance()
            landMaterialInstance2 = landMaterial.createInstance()
            landMaterialInstance3 = landMaterial.createInstance()
            waterMaterialInstance = waterMaterial.createInstance()
            particleMaterialInstance = particleMaterial.createInstance()
            isFirstLoadLand = false
        }

        // Texture paths follow land{N}_{part}_{day|night}: land 2 reads
        // textures/land/land2_1_day_astc_10x10_srgb.ktx and its night counterpart.
        readCompressedAsset("textures/land/land${curHomeLand}_1_day_astc_10x10_srgb.ktx").let {
            landDayBaseColor1 = KTX1Loader.createTexture(engine, it)
            landMaterialInstance1.setParameter("dayTex", landDayBaseColor1, sampler)
        }
        readCompressedAsset("textures/land/land${curHomeLand}_1_night_astc_10x10_srgb.ktx").let {
            landNightBaseColor1 = KTX1Loader.createTexture(engine, it)
            landMaterialInstance1.setParameter("nightTex", landNightBaseColor1, sampler)
        }
        // The instances start with the current tint and day/night blend, so a land loaded in the
        // middle of a fade matches the values the animators are applying.
        landMaterialInstance1.setParameter("hint", realTimeHintValue, realTimeHintValue, realTimeHintValue, 1.0f)
        landMaterialInstance1.setParameter("lerp", realTimeLandLerp)
        landMaterialInstance1.setParameter("forceDark", 1.0f)

        if (curHomeLand == 4) {
            readCompressedAsset("textures/land/land${curHomeLand}_2_day_astc_10x10_srgb.ktx").let {
                landDayFlowBaseColor = KTX1Loader.createTexture(engine, it)
                landMaterialFlowInstance.setParameter("dayTex", landDayFlowBaseColor, sampler)
            }
            readCompressedAsset("textures/land/land${curHomeLand}_2_night_astc_10x10_srgb.ktx").let {
                landNightFlowBaseColor = KTX1Loader.createTexture(engine, it)
                landMaterialFlowInstance.setParameter("nightTex", landNightFlowBaseColor, sampler)
            }
            readCompressedAsset("textures/land/land4_normal_astc_6x6_linear_mipmap.ktx").let {
                land4Normal = KTX1Loader.createTexture(engine, it)
                landMaterialFlowInstance.setParameter("bumpTex", land4Normal, sampler)
            }
            landMaterialFlowInstance.setParameter("lerp", realTimeLandLerp)
            landMaterialFlowInstance.setParameter("hint", realTimeHintValue, realTimeHintValue, realTimeHintValue, 1.0f)
            landMaterialFlowInstance.setParameter("repeat", 23.2f, 20.1f, 20.0f, 36.2f)
            landMaterialFlowInstance.setParameter("viewDir", -39.14f, 132.15f, -56.1f, 0.33f)
            landMaterialFlowInstance.setParameter("lightDir", -2.26f, 1.29f, -0.37f, 1.0f)
            landMaterialFlowInstance.setParameter("day", 1.0f, 1.0f, 1.0f, 1.0f)
            landMaterialFlowInstance.setParameter("night", 1.0f, 1.0f, 1.0f, 1.0f)
            landMaterialFlowInstance.setParameter("reflectPower", 13.83f)
            landMaterialFlowInstance.setParameter("forceDark", 1.0f)
        }
        if (curHomeLand == 5) {
            readCompressedAsset("textures/land/land${curHomeLand}_2_day_astc_10x10_srgb.ktx").let {
                landDayBaseColor2 = KTX1Loader.createTexture(engine, it)
                landMaterialInstance2.setParameter("dayTex", landDayBaseColor2, sampler)
            }
            readCompressedAsset("textures/land/land${curHomeLand}_2_night_astc_10x10_srgb.ktx").let {
                landNightBaseColor2 = KTX1Loader.createTexture(engine, it)
                landMaterialInstance2.setParameter("nightTex", landNightBaseColor2, sampler)
            }
            readCompressedAsset("textures/land/land${curHomeLand}_3_day_astc_10x10_srgb.ktx").let {
                landDayBaseColor3 = KTX1Loader.createTexture(engine, it)
                landMaterialInstance3.setParameter("dayTex", landDayBaseColor3, sampler)
            }
            readCompressedAsset("textures/land/land${curHomeLand}_3_night_astc_10x10_srgb.ktx").let {
                landNightBaseColor3 = KTX1Loader.createTexture(engine, it)
                landMaterialInstance3.setParameter("nightTex", landNightBaseColor3, sampler)
            }
            landMaterialInstance2.setParameter("hint", realTimeHintValue, realTimeHintValue, realTimeHintValue, 1.0f)
            landMaterialInstance2.setParameter("lerp", realTimeLandLerp)
            landMaterialInstance2.setParameter("forceDark", 1.0f)
            landMaterialInstance3.setParameter("hint", realTimeHintValue, realTimeHintValue, realTimeHintValue, 1.0f)
            landMaterialInstance3.setParameter("lerp", realTimeLandLerp)
            landMaterialInstance3.setParameter("forceDark", 1.0f)
        }

        // earthData maps the names of the land mesh's materials to these instances for this land
        // index.
        val curLandMaterialMap = earthData.getCurLandMaterialMap(
            curHomeLand,
            waterMaterialInstance,
            landMaterialInstance1,
            landMaterialInstance2,
            landMaterialInstance3,
            landMaterialFlowInstance
        )
        // The mesh file is models/land{N}.filamesh, e.g. models/land5.filamesh.
        landMesh = loadMesh(assets, "models/land$curHomeLand.filamesh", curLandMaterialMap, engine)

        // Land 5 only: the particle material values, then seven emitters.
        if (curHomeLand == 5) {
            readCompressedAsset("textures/earth/particle_basecolor.ktx").let {
                texCloud = KTX1Loader.createTexture(engine, it)
                particleMaterialInstance.setParameter("baseColor", texCloud, sampler)
            }
            particleMaterialInstance.setParameter("tintColor", realTimeHintValue, realTimeHintValue, realTimeHintValue, 1.0f)
            particleMaterialInstance.setParameter("darkColor", 0.5294118f, 0.69411767f, 0.74509805f, 1.0f)
            particleMaterialInstance.setParameter("pColor", 0.40392157f, 0.5137255f, 0.6313726f, 1.0f)
            particleMaterialInstance.setParameter("inverseParentScale", 2.5f, 2.5f, 2.5f)
            particleMaterialInstance.setParameter("_Intensity", 1.46f, 0.02f)
            particleMaterialInstance.setParameter("opacity", 0.7f)
            particleMaterialInstance.setParameter("pLerp", realTimeLandLerp)
            particleMaterialInstance.setParameter("pForceDark", 1.0f)
            particleMaterialInstance.setParameter("pHint", realTimeHintValue, realTimeHintValue, realTimeHintValue, 1.0f)

            // The loop reads indices 0..6 of each array and fills particleNodes, which has 7
            // slots.
            val (particlePositions, particleRotations, particleScales) = particleTriple()
            for (i in 0 until 7) {
                val partPath = "particle/dpart${i + 1}.json"
                // Each emitter is configured from particle/dpart{i+1}.json, decoded as UTF-8, and
                // shares particleMaterialInstance.
                val partJson = StandardCharsets.UTF_8.decode(readCompressedAsset(partPath)).toString()
                particleNodes[i] = EntityManager.get().create()
                ParticleCpuManager.Builder().jsonFile(partJson)
                    .setMaterialIns(particleMaterialInstance)
                    .build(engine, particleNodes[i])
                pm.getParticle(particleNodes[i]).play()
                tm.setTransform(
                    tm.getInstance(particleNodes[i]),
                    transpose(
                        lhToRh(
                            translation(particlePositions[i]) *
                                rotation(particleRotations[i], RotationsOrder.YXZ) *
                                scale(particleScales[i])
                        )
                    ).toFloatArray()
                )
                // Emitters are parented to the land mesh and share its layer, so they move, scale
                // and appear together with the land.
                tm.setParent(tm.getInstance(particleNodes[i]), tm.getInstance(landMesh.renderable))
                rm.setLayerMask(rm.getInstance(particleNodes[i]), 255, landLayerMask[curHomeLand - 1])
                scene.addEntity(particleNodes[i])
            }
        }

        // The land starts at scale 0.0001 at its pose from earthData, and updateParams grows it
        // during the zoom. The quad gets its landmid pose and scale factor.
        val curLandPosAndRot = earthData.getLandPosRot(curHomeLand)
        val curLandMidPosAndRot = earthData.getLandMidPosRot(curHomeLand)
        tm.setTransform(
            tm.getInstance(landMesh.renderable),
            transpose(
                lhToRh(
                    translation(curLandPosAndRot[0]) *
                        rotation(curLandPosAndRot[1], RotationsOrder.YXZ) *
                        scale(Float3(0.0001f))
                )
            ).toFloatArray()
        )
        tm.setTransform(
            tm.getInstance(quadMesh.renderable),
            transpose(
                lhToRh(
                    translation(curLandMidPosAndRot[0]) *
                        rotation(curLandMidPosAndRot[1], RotationsOrder.YXZ) *
                        scale(Float3(earthData.getLandMidScaleFactor(curHomeLand)[0]))
                )
            ).toFloatArray()
        )
        // Parenting the land to cameraRoot makes it follow the camera; the quad, parented under
        // the land, inherits both transforms.
        scene.addEntity(landMesh.renderable)
        tm.setParent(tm.getInstance(landMesh.renderable), tm.getInstance(cameraRoot))
        tm.setParent(tm.getInstance(quadMesh.renderable), tm.getInstance(landMesh.renderable))
        rm.setLayerMask(rm.getInstance(landMesh.renderable), 255, landLayerMask[curHomeLand - 1])
        rm.setLayerMask(rm.getInstance(quadMesh.renderable), 255, landMidLayerMask)
    }

    // Positions, rotations and scales of the particles
    private fun particleTriple(): Triple<Array<Float3>, Array<Float3>, Array<Float3>> {
        // Seven entries per array, indexed like particleNodes. Entry i places the emitter read
        // from dpart{i+1}.json in land-local space, with its rotation applied in YXZ order and a
        // uniform scale.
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

    /**
     * Drifts the home land after a transition or an Offset_ event. Over 4.5 s with deceleration,
     * homeStartView eases toward targetView and the pitch eases toward earthData's pitch for the
     * land, and the land mesh pose is rebuilt on each update.
     */
    private fun landAutoRot(landIdx : Int, targetView : Float){
        var previousPlayTime = 0f
        var timeInterval = 0f
        val localPitch = Float3(0f, 0f, realTimeLocalPitchZ)
        val landPatternPitch = earthData.getLandPitch(landIdx)

        animatorLandAutoRot.removeAllUpdateListeners()
        animatorLandAutoRot.addUpdateListener {
            // The frame-rate flag drops from 30 to 20 fps once the decelerated value reaches 0.5;
            // 1 - (1 - t)² = 0.5 gives t ≈ 0.29, about 1.3 s. During an AOD transition the 30 fps
            // flag clears and the 20 fps flag is not set.
            if (it.animatedValue as Float >= 0.5f || isAodRunning) {
                isLandMoving30Fps = false
                if (!isAodRunning) {
                    isLandMoving20Fps = true
                }
            }
            val currentPlayTime = it.currentPlayTime / 1000f
            timeInterval = currentPlayTime - previousPlayTime
            previousPlayTime = currentPlayTime
            // homeStartView moves by elapsed seconds × remaining distance and is clamped at the
            // target. From 0.5 toward 0.9, a 0.016 s step gives 0.5 + 0.016 × 0.4 = 0.5064.
            if (homeStartView < targetView) {
                homeStartView += (timeInterval * (targetView - homeStartView))
                if (homeStartView > targetView) { homeStartView = targetView}
            }else{
                homeStartView -= (timeInterval * (homeStartView - targetView))
                if (homeStartView < targetView) { homeStartView = targetView}
            }

            // The pitch closes 0.75 × elapsed seconds of the remaining gap on each update and is
            // capped at the land's pitch from above.
            localPitch.z += (timeInterval * (landPatternPitch - localPitch.z)) * 0.75f
            if (localPitch.z > landPatternPitch) {localPitch.z = landPatternPitch}

            realTimeLocalPitchZ = localPitch.z

            // The land position is its base position plus an offset blended from -offset to
            // +offset by homeStartView, so 0.5 lies midway between the two. The rotation is built
            // the same way and then gets the pitch added.
            val assignLandOffsetPos = earthData.getLandPosRotOffset(landIdx).get(0)
            val assignLandOffsetRot = earthData.getLandPosRotOffset(landIdx).get(1)

            val assignLandPos = earthData.getLandPosRot(landIdx).get(0)
            val posLerp = earthData.lerp3(-assignLandOffsetPos, assignLandOffsetPos, homeStartView)//move
            realTimeLandPos = Float3(assignLandPos.x + posLerp.x, assignLandPos.y + posLerp.y, assignLandPos.z + posLerp.z)

            val assignLandRot = earthData.getLandPosRot(landIdx).get(1)
            val rotLerp = earthData.lerp3(-assignLandOffsetRot, assignLandOffsetRot, homeStartView)//rot
            var tempLandRot =  Float3(assignLandRot.x + rotLerp.x, assignLandRot.y + rotLerp.y, assignLandRot.z + rotLerp.z)
            tempLandRot = Float3(tempLandRot.x + localPitch.x, tempLandRot.y + localPitch.y, tempLandRot.z + localPitch.z)
            realTimeLandRot = tempLandRot

            val instance = tm.getInstance(landMesh.renderable)
            // Uses the land's steady scale from getLandScaleFactor, not the zoom scale from
            // updateScale.
            val mat = translation(realTimeLandPos) * rotation(realTimeLandRot, RotationsOrder.YXZ) *
                    scale(Float3(earthData.getLandScaleFactor(landIdx)))
            tm.setTransform(instance, transpose(lhToRh(mat)).toFloatArray())
        }


        animatorLandAutoRot.removeAllListeners()
        animatorLandAutoRot.addListener(object : AnimatorListenerAdapter(){
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                isLandMoving30Fps = true
                isLandMoving20Fps = false
                isZoom30Fps = false
                // An Offset_ move continues from the current view; otherwise each drift starts
                // centred at 0.5.
                if (!isDeskChange) {
                    homeStartView = 0.5f
                }
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                isLandMoving30Fps = false
                isLandMoving20Fps = false
                // Rendering stops 5 ms after a natural end; after a cancel, the frame callback
                // stays posted.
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

    /**
     * Spins the earth about y using the animator's range of 0 to 5 over duration, so the yaw
     * decreases by 5 over 3 s or 9 s. periodRotation wraps the result, and realTimeEarthRot
     * follows so the next transition starts from it.
     */
    private fun earthAutoRot(duration: Long){
        val startEuler = realTimeEarthRot
        animatorEarthAutoRot.removeAllUpdateListeners()
        animatorEarthAutoRot.addUpdateListener {
            val rotValue = it.animatedValue as Float
            val euler = Float3().also { f ->
                f.x = startEuler.x
                f.y = startEuler.y - rotValue
                f.z = startEuler.z
            }
            val periodEuler = periodRotation(euler)
            realTimeEarthRot = periodEuler
            tm.setTransform(
                tm.getInstance(earth),
                transpose(lhToRh(rotation(periodEuler, RotationsOrder.YXZ))).toFloatArray()
            )
        }
        animatorEarthAutoRot.removeAllListeners()
        animatorEarthAutoRot.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                isEarthAutoRunning = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // Posts the stop runnable only if this spin is still flagged as running; a cancel,
                // or the start of an AOD or home transition, clears the flag first.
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

    /**
     * Two-phase land swap used in preview. animatorPreLandChange fades the tint of the land on
     * screen from its current value to 0 over 500 ms. Its end starts animatorCurLandChange, which
     * loads the new land, shows its layer, restarts landAutoRot and fades the tint back up to 1
     * over 500 ms.
     */
    private fun updateChangeLand(){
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
                animatorCurLandChange.cancel()
                // Only the outgoing land's layer stays visible during the fade.
                setCurLandLayer(preHomeLand)
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator) {
                // Stops the old land's drift before the second phase starts a new one.
                animatorLandAutoRot.cancel()
                animatorCurLandChange.start()
            }
        })
        animatorPreLandChange.duration = 500
        animatorPreLandChange.interpolator = LinearInterpolator()
        animatorPreLandChange.start()

        // animatorCurLandChange is configured here but started only from the first phase's end.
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
                // Takes the tint reached by the fade-out, normally 0, as the start of the fade-in.
                curHintValue = realTimeHintValue
                setCurLandLayer(curHomeLand)
                // loadLandsMeshTexture uses curHomeLand as set by the Land_ event.
                loadLandsMeshTexture(curHomeLand)
                isDeskChange = false
                landAutoRot(curHomeLand, deskChangeTargetView)
            }
        })
        animatorCurLandChange.duration = 500
        animatorCurLandChange.interpolator = LinearInterpolator()
    }

    /**
     * Transition lengths in ms: LOCK to AOD 1500, any other move into AOD 2000, into LOCK 1300 and
     * into HOME 1000.
     */
    private fun getAnimatorDuration() : Long{
        return when(curState){
            EarthState.AOD -> if (preState == EarthState.LOCK)  1500L else 2000L
            EarthState.LOCK -> 1300L
            EarthState.HOME -> 1000L
            else -> 0L
        }
    }

    /**
     * Maps a spring-eased fraction onto state steps. It lerps between the two state indices; alpha
     * is that value capped at 1 and toAlpha is whatever lies above 1. For AOD to HOME a spring
     * value of 0.75 gives 1.5, so alpha is 1 and toAlpha 0.5. For AOD to LOCK, toAlpha stays 0
     * while the value stays within 1.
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

    /**
     * Animates the vertical fov from its current value to tgtFov over 1.5 s and applies it
     * straight to the camera projection, without going through updateParams.
     */
    private fun zoom(tgtFov: Float) {
        val startFov = realTimeFov
        animatorZoom.removeAllUpdateListeners()
        animatorZoom.addUpdateListener { valueAnimator ->
            val fraction = valueAnimator.animatedFraction
            // During a home transition the zoom renders at full rate; otherwise doFrame renders
            // only every third vsync.
            if (!isHomeTransRunning) {
                isZoom30Fps = true
            } else {
                isZoom30Fps = false
            }
            realTimeFov = MathUtils.lerp(startFov, tgtFov, fraction)
            val pair = getRealWidthAndHeightPixels()
            val aspectRatio =
                pair.first.toDouble() / pair.second
            camera.setProjection(realTimeFov.toDouble(), aspectRatio, 0.1, 3000.0, Camera.Fov.VERTICAL)
        }
        animatorZoom.removeAllListeners()
        animatorZoom.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                // Cancelling the land drift stops its transform updates while the fov changes;
                // when the zoom ends, the frame callback is removed.
                animatorLandAutoRot.cancel()
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator) {
                isZoom30Fps = false
                choreographer.removeFrameCallback(frameScheduler)
            }
        })
        animatorZoom.duration = 1500L
        animatorZoom.interpolator = DecelerateInterpolator()
        animatorZoom.start()
    }

    /**
     * Returns the earth's Euler rotation for this update and keeps realTimeEarthOffsetRot in step
     * with it. curSpeed is advanced first, by getCurSpeed.
     */
    private fun getCurEarthRot(
        fraction: Float,
        anEarthRot: Float3,
        tgtEarthRot: Float3,
        timeInterval: Float
    ): Float3 {
        var earthRot = anEarthRot
        getCurSpeed(timeInterval)
        // Into HOME: the yaw goes from the start yaw to start + tgtEarthRot.y, eased by a spring
        // when coming from AOD and by sinInOut otherwise. It runs over fraction divided by the
        // mean of landZoomStart and landFadeStart; with 0.7 and 0.88 it completes at fraction
        // 0.79.
        if (curState == EarthState.HOME) {
            var t = fraction / ((landZoomStart + landFadeStart) * 0.5f)
            t = if (t < 0) 0f else if (t > 1) 1f else t
            val fromTgtRY = anEarthRot.y + tgtEarthRot.y * (if (preState == EarthState.AOD) AnimatorControl.Spring()
                .getInterpolation(t) else animatorControl.sinInOut(t))
            earthRot = Float3(0f, fromTgtRY, 0f)
            realTimeEarthOffsetRot = -fromTgtRY
        } else if (preState == EarthState.HOME) {
            if (fraction - (1.0f - landZoomStart) > 0) {
                realTimeEarthOffsetRot += curSpeed * timeInterval
                earthRot = Float3(0f, -realTimeEarthOffsetRot, 0f)
            }
        } else {
            // Other pairs: rotAddSpeed is 0 within AOD and 100 from AOD to LOCK. From LOCK to AOD,
            // after half the transition, it is scaled by where the home land's horizontal angle
            // sits in the random window. In any other case it keeps its previous value.
            if (preState == EarthState.AOD && curState == EarthState.AOD) {
                rotAddSpeed = 0f
            } else if (preState == EarthState.AOD && curState == EarthState.LOCK) {
                rotAddSpeed = 100f
            } else if (curState == EarthState.AOD) {
                val tgtHomeLand = earthData.getLandPointPosRot(curHomeLand)[0]
                tgtHomeLand.y = 0.0f
                val tgtHomeLandDir = normalize(tgtHomeLand)
                // Horizontal angle of the home land point, in [0, 360). With the window 140–170,
                // an angle of 155 after halfway gives 100 × 15 / 30 = 50.
                val degreeH = period((atan2(tgtHomeLandDir.x, tgtHomeLandDir.z) * (180.0 / PI)).toFloat())
                if (degreeH > toAODSaveAreaStart) {
                    if (degreeH < toAODSaveAreaEnd && fraction > 0.5f) {
                        rotAddSpeed = 100f * (degreeH - toAODSaveAreaStart) / (toAODSaveAreaEnd - toAODSaveAreaStart)
                    }
                }
            }
            // The extra speed fades as the transition advances, weighted by Spring on 1 - fraction
            // clamped to [0, 1]. With a weight of 0.5, rotAddSpeed 100 and curSpeed 2, a 0.016 s
            // step adds (2 + 50) × 0.016 = 0.832 to the offset.
            val t = AnimatorControl.Spring().getInterpolation(1.0f - fraction)
            val speedUp: Float = (if (t < 0) 0f else if (t > 1) 1f else t) * rotAddSpeed
            realTimeEarthOffsetRot += (curSpeed + speedUp) * timeInterval
            earthRot = Float3(0f, -realTimeEarthOffsetRot, 0f)
        }
        return earthRot
    }

    /**
     * Moves curSpeed toward rotSpeed (2) by one unit per second of elapsed time and clamps it
     * there; starting from 0 it takes 2 s of updates to reach 2.
     */
    private fun getCurSpeed(timeInterval: Float) {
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
        // Rotates the home land point, flattened to y = 0, by the earth's current rotation as q ·
        // p · q⁻¹, and returns its horizontal angle minus 180. A rotated direction along +z gives
        // 90 - 180 = -90; one along -x gives 180 - 180 = 0.
        val previous: Float3 = earthData.getLandPointPosRot(curHomeLand)[0]
        previous.y = 0.0f
        val earthQ = Quaternion.fromEuler(realTimeEarthRot)
        val qQuat = Quaternion(previous, 0.0f)
        var q = earthQ * qQuat
        q = q * inverse(earthQ)
        val f: Float3 = normalize(Float3(q.x, q.y, q.z))
        val ret: Float = (atan2(f.z, f.x) * (180.0 / PI) - 180.0f).toFloat()
        return if (ret < -180) ret + 360 else ret
    }

    //-90 ~ 90
    private fun getEarthRotAngleV(): Float {
        // Elevation of the home land point above the xz plane, e.g. (1, 1, 0) gives 45.
        val previous: Float3 = earthData.getLandPointPosRot(curHomeLand)[0]
        return (atan2(previous.y, sqrt(previous.x.pow(2) + previous.z.pow(2))) * (180.0 / PI)).toFloat()
    }

    /**
     * Moves the root position by a share of the remaining distance on each update, so repeated
     * calls with the fed-back result approach the target. For any other previous state the
     * position is returned unchanged.
     */
    private fun getCurEarthRootPos(
        fraction: Float,
        timeInterval: Float,
        anEarthRootPos: Float3,
        tgtEarthRootPos: Float3
    ): Float3 {
        var earthRootPos = anEarthRootPos
        if (preState == EarthState.HOME) {
            // From HOME, and only after fraction 0.5: the share is lerp(0, 2, fraction) × elapsed
            // seconds, capped at 1, e.g. 1.5 × 0.016 = 0.024 at fraction 0.75.
            if (fraction > aodOffsetStart) {
                val speed = MathUtils.lerp(0.0f, aodSpeedUp, fraction) * timeInterval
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
            // From LOCK: a share of 10 × elapsed seconds, which is 0.16 for a 16 ms step.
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

    /**
     * Pushes one day/night blend, 1 for day and 0 for night, to every land instance and to the
     * particle instance, whichever land is loaded.
     */
    private fun updateLandDayOrNight(curDayNightRatio: Float) {
        landMaterialInstance1.setParameter("lerp", curDayNightRatio)
        landMaterialFlowInstance.setParameter("lerp", curDayNightRatio)
        landMaterialInstance2.setParameter("lerp", curDayNightRatio)
        landMaterialInstance3.setParameter("lerp", curDayNightRatio)
        particleMaterialInstance.setParameter("pLerp", curDayNightRatio)
    }

    /**
     * Pushes one tint brightness to every land instance and to both particle tint parameters.
     */
    private fun updateLandHint(curHint: Float) {
        landMaterialInstance1.setParameter("hint", curHint, curHint, curHint, 1.0f)
        landMaterialFlowInstance.setParameter("hint", curHint, curHint, curHint, 1.0f)
        landMaterialInstance2.setParameter("hint", curHint, curHint, curHint, 1.0f)
        landMaterialInstance3.setParameter("hint", curHint, curHint, curHint, 1.0f)
        particleMaterialInstance.setParameter("pHint", curHint, curHint, curHint, 1.0f)
        particleMaterialInstance.setParameter("tintColor", curHint, curHint, curHint, 1.0f)
    }

    private fun landScapeInDay(): Boolean {
        if (forceNight) return false
        val localTime: Float = getTimeScale()
        // Daytime runs from just after 05:00 (0.208333 × 24 = 5) to before 21:00; forceNight
        // overrides it.
        return localTime > 0.208333f && localTime < 21.0f / 24.0f
    }

    /**
     * Loads the current land if needed, then blends realTimeLandLerp to day or night over 1 s,
     * rendering during the blend. It runs on resume, and 500 ms after every message.
     */
    private fun darkModeChange() {
        val startRatio = realTimeLandLerp
        loadLandsMeshTexture(curHomeLand)
        animatorNightOrDay.removeAllUpdateListeners()
        animatorNightOrDay.addUpdateListener { valueAnimator ->
            realTimeLandLerp = MathUtils.lerp(
                startRatio, if (landScapeInDay()) 1.0f else 0.0f, valueAnimator.animatedFraction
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

    /**
     * Reads the default display's refresh rate through WindowManager; doFrame calls this on every
     * frame.
     */
    private fun getRefreshRate() {
        val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        refreshRate = windowManager.defaultDisplay.refreshRate.toInt()
    }

    /**
     * State indices used by getInterpolator: AOD 0, LOCK 1, HOME 2.
     */
    private fun getFromToPer(fromState: EarthState, toState: EarthState): ArrayList<Float> {
        val resultList = ArrayList<Float>()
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
        resultList.add(fromStateV)
        resultList.add(toStateV)
        return resultList
    }

    private lateinit var transformManager: TransformManager

    // Handedness conversion matrices
    private lateinit var mirrorTransform: Mat4

    /**
     * One sky plane vertex, position then UV: 5 floats, or 20 bytes.
     */
    private data class SkyPlaneVertex(var x: Float, var y: Float, var z: Float, var texU: Float, var texV: Float)

    /**
     * Appends one vertex with its position scaled; the UVs are not scaled.
     */
    private fun createSkyPlanesPut(buffer: ByteBuffer, scale: Float, vertex: SkyPlaneVertex): ByteBuffer {
        buffer.putFloat(vertex.x * scale)
        buffer.putFloat(vertex.y * scale)
        buffer.putFloat(vertex.z * scale)
        buffer.putFloat(vertex.texU)
        buffer.putFloat(vertex.texV)

        return buffer
    }

    /**
     * Builds the sky plane quad: four vertices at x = -0.5 spanning y and z from -0.5 to 0.5 after
     * the 0.5 scale, two triangles, and one renderable with culling off. setupEarth then scales it
     * by 3000.
     */
    private fun createSkyPlanes() {
        // vec3(x, y, z) vec2(texU, texV)
        var verTexData = ByteBuffer.allocate(80).order(ByteOrder.nativeOrder())
        verTexData = createSkyPlanesPut(verTexData, 0.5f, SkyPlaneVertex(-1.0f, -1.0f, 1.0f, 0.0f, 0.0f))
        verTexData = createSkyPlanesPut(verTexData, 0.5f, SkyPlaneVertex(-1.0f, 1.0f, 1.0f, 1.0f, 0.0f))
        verTexData = createSkyPlanesPut(verTexData, 0.5f, SkyPlaneVertex(-1.0f, 1.0f, -1.0f, 1.0f, 1.0f))
        verTexData = createSkyPlanesPut(verTexData, 0.5f, SkyPlaneVertex(-1.0f, -1.0f, -1.0f, 0.0f, 1.0f))
        (verTexData as Buffer).flip()

        // One box per plane: centre (-0.5, 0, 0), half extent (1, 0.5, 0.5).
        var bounds: MutableList<Box> = mutableListOf(
            Box(-0.5f, 0.0f, 0.0f, 1.0f, 0.5f, 0.5f),
        )

        // Interleaved layout: position FLOAT3 at offset 0 and UV0 FLOAT2 at offset 12, both with a
        // 20-byte stride, so the four vertices fill 80 bytes.
        skyPlaneVertexBuffer = VertexBuffer.Builder()
            .bufferCount(1)
            .vertexCount(4)
            .attribute(
                VertexBuffer.VertexAttribute.POSITION, 0,
                VertexBuffer.AttributeType.FLOAT3, 0, 20
            )
            .attribute(
                VertexBuffer.VertexAttribute.UV0, 0,
                VertexBuffer.AttributeType.FLOAT2, 12, 20
            )
            .build(engine)
        skyPlaneVertexBuffer.setBufferAt(engine, 0, verTexData)

        // For plane p the indices are 4p + (0, 1, 2) and 4p + (0, 2, 3); twelve bytes hold the six
        // shorts of the single plane.
        var indicers = ByteBuffer.allocate(12).order(ByteOrder.nativeOrder())
        for (plane in 0 until bounds.size) {
            var base = (plane * 4).toShort()
            indicers.putShort(base).putShort((base+1).toShort()).putShort((base+2).toShort())
            indicers.putShort(base).putShort((base+2).toShort()).putShort((base+3).toShort())
        }
        (indicers as Buffer).flip()

        skyPlaneIndexBuffer = IndexBuffer.Builder()
            .indexCount(8)
            .bufferType(IndexBuffer.Builder.IndexType.USHORT)
            .build(engine)
        skyPlaneIndexBuffer.setBuffer(engine, indicers)

        // skyPlaneRenderable keeps the last entity created; each plane draws six indices starting
        // at plane × 6.
        for (plane in 0 until bounds.size) {
            skyPlaneRenderable = EntityManager.get().create();
            RenderableManager.Builder(1)
                .boundingBox(bounds[plane])
                .culling(false)
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, skyPlaneVertexBuffer,
                    skyPlaneIndexBuffer, plane * 6, 6)
                .material(0, skyPlaneMaterialInstance)
                .build(engine, skyPlaneRenderable)
        }
    }

    /**
     * Camera variant of lhToRh: it flips x on the left and the camera's local z axis on the right.
     * Only the x of the translation changes sign, so aodCameraPos (-630, 0, 0) becomes (630, 0,
     * 0).
     */
    private fun lhToRhCamera(lhm: Mat4): Mat4 {
        return stCameraLeft * lhm * stCameraRight
    }

    /**
     * Sets the camera from a left-handed position and YXZ Euler rotation through lhToRhCamera; as
     * with every transform in this class, the matrix is transposed before toFloatArray.
     */
    private fun cameraTransform(cameraPos: Float3, cameraRot: Float3) {
        var m = translation(cameraPos) * rotation(cameraRot, RotationsOrder.YXZ)

        m = lhToRhCamera(m)
        camera.setModelMatrix(transpose(m).toFloatArray())
    }

    /**
     * Conjugating by the same mirror on both sides needs st to be its own inverse.
     */
    private fun lhToRh(lhm: Mat4): Mat4 {
        // S · M · S with S = diag(-1, 1, 1) negates the translation's x and mirrors the rotation
        // across x, so a translation of (-630, 0, 0) becomes (630, 0, 0).
        return st * lhm * st
    }

    /**
     * Writes the two rotations into tempLightRoot and tempLight, reads tempLight's world transform
     * (root rotation, then light rotation) and returns its local z axis in world space.
     */
    private fun getLightDir(rootLightRot: Float3, lightRot: Float3): Float4 {
        val tempLightRootInstance = tm.getInstance(tempLightRoot)
        val rootLightTransform = lhToRh(rotation(rootLightRot, RotationsOrder.YXZ))
        tm.setTransform(tempLightRootInstance, transpose(rootLightTransform).toFloatArray())

        val tempLightInstance = tm.getInstance(tempLight)
        val lightTransform = lhToRh(rotation(lightRot, RotationsOrder.YXZ))
        tm.setTransform(tempLightInstance, transpose(lightTransform).toFloatArray())

        val worldTransform = FloatArray(16)
        val lightInstance = tm.getInstance(tempLight)
        tm.getWorldTransform(lightInstance, worldTransform)

        // getWorldTransform fills the array column by column, so each Float4 here is one column.
        // Multiplying by (0, 0, 1, 0) picks the z column, and w = 0 drops the translation.
        val wlt = Mat4(
            Float4(worldTransform[0], worldTransform[1], worldTransform[2], worldTransform[3]),
            Float4(worldTransform[4], worldTransform[5], worldTransform[6], worldTransform[7]),
            Float4(worldTransform[8], worldTransform[9], worldTransform[10], worldTransform[11]),
            Float4(worldTransform[12], worldTransform[13], worldTransform[14], worldTransform[15])
        )

        // result: lightDir.xyz(), lightDir.a
        return wlt * Float4(0.0f, 0.0f, 1.0f, 0.0f)
    }

    /**
     * Changes v in place and returns it. Only the first negative component, checked in the order
     * x, y, z, gets 360 added, and only once: (0, -60, 0) becomes (0, 300, 0).
     */
    private fun periodRotation(v: Float3) : Float3 {
        if (v.x < 0) {
            v.x += 360
        } else if (v.y < 0) {
            v.y += 360
        } else if (v.z < 0) {
            v.z += 360
        }

        return v
    }

    /**
     * Reads the whole asset into a byte array sized by available() and wraps it without copying.
     */
    private fun readCompressedAsset(assetName: String): ByteBuffer {
        val input = assets.open(assetName)
        val bytes = ByteArray(input.available())
        input.read(bytes)
        return ByteBuffer.wrap(bytes)
    }

    /**
     * Same read as readCompressedAsset; use closes the stream once the buffer is returned.
     */
    private fun readUncompressedAsset(assetName: String): ByteBuffer {
        assets.open(assetName).use { input ->
            val bytes = ByteArray(input.available())
            input.read(bytes)
            return ByteBuffer.wrap(bytes)
        }
    }

    /**
     * Starts or stops frame rendering as the surface's visibility changes; running animators are
     * left as they are.
     */
    fun visibilityChanged(visible: Boolean) {
        if (visible) {
            choreographer.postFrameCallback(frameScheduler)
        } else {
            choreographer.removeFrameCallback(frameScheduler)
        }
    }

    /**
     * Ends the whole process; quit() calls it last.
     */
    private fun kill(){
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Raises the main thread's priority, refreshes the land's day/night look and restarts
     * rendering.
     */
    fun resume() {
        boostThreadPriority()
        darkModeChange()
        choreographer.postFrameCallback(frameScheduler)
    }

    fun pause() {
        resetThreadPriority()
        choreographer.removeFrameCallback(frameScheduler)
    }

    /**
     * Full teardown. It stops rendering and all animators, detaches the surface, and destroys the
     * entities, material instances, materials, renderer, textures, buffers, view, scene and
     * camera, then the engine. Last it kills the process, so nothing may use this object
     * afterwards.
     */
    fun quit() {
        choreographer.removeFrameCallback(frameScheduler)
        animatorLock.cancel()
        animatorAod.cancel()
        animatorHome.cancel()
        animatorProgress.cancel()
        animatorLandAutoRot.cancel()
        animatorEarthAutoRot.cancel()
        animatorZoom.cancel()
        animatorPreLandChange.cancel()
        animatorCurLandChange.cancel()
        uiHelper.detach()

        destroyMesh(engine, earthMesh)
        destroyMesh(engine, atomMesh)
        // Entities are destroyed in the engine first and released from the EntityManager further
        // down.
        engine.destroyEntity(light)
        engine.destroyEntity(tempLightRoot)
        engine.destroyEntity(tempLight)
        engine.destroyEntity(root)
        engine.destroyEntity(cameraRoot)
        engine.destroyEntity(earth)
        engine.destroyEntity(skyPlaneRenderable)

        // All seven particle slots are released whether or not land 5 was ever loaded.
        for (i in 0 until 7) {
            engine.destroyParticleCpuComponent(particleNodes[i])
            engine.destroyEntity(particleNodes[i])
        }

        // Material instances are destroyed before their materials, which Filament requires.
        materialInstanceToDestroy()
        materialToDestroy()

        engine.destroyRenderer(renderer)
        textureToDestroy()
        engine.destroyIndexBuffer(skyPlaneIndexBuffer)
        engine.destroyVertexBuffer(skyPlaneVertexBuffer)
        engine.destroyView(view)
        engine.destroyScene(scene)
        engine.destroyCameraComponent(camera.entity)

        with(EntityManager.get()) {
            destroy(light)
            destroy(camera.entity)
            destroy(tempLightRoot)
            destroy(tempLight)
            destroy(root)
            destroy(cameraRoot)
            destroy(earth)
            destroy(particleNodes)
        }

        engine.destroy()
        kill()
    }

    /**
     * Collects only materials that were actually built (the lateinit checks) and skips any whose
     * native handle is 0. A failure is printed rather than rethrown, so the remaining materials
     * are still destroyed.
     */
    private fun materialToDestroy() {
        val materialToDestroy = ArrayList<Material>()
        if (::earthMaterial.isInitialized) {
            materialToDestroy.add(earthMaterial)
        }
        if (::atomMaterial.isInitialized) {
            materialToDestroy.add(atomMaterial)
        }
        if (::skyPlaneMaterial.isInitialized) {
            materialToDestroy.add(skyPlaneMaterial)
        }
        if (::landMaterial.isInitialized) {
            materialToDestroy.add(landMaterial)
        }
        if (::quadMaterial.isInitialized) {
            materialToDestroy.add(quadMaterial)
        }
        if (::particleMaterial.isInitialized) {
            materialToDestroy.add(particleMaterial)
        }
        if (::landMaterialFlow.isInitialized) {
            materialToDestroy.add(landMaterialFlow)
        }
        if (::waterMaterial.isInitialized) {
            materialToDestroy.add(waterMaterial)
        }
        for (material in materialToDestroy) {
            try {
                if (material.nativeObject != 0L) {
                    engine.destroyMaterial(material)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same pattern as materialToDestroy, applied to material instances.
     */
    private fun materialInstanceToDestroy() {
        val materialInstanceToDestroy = ArrayList<MaterialInstance>()
        if (::earthMaterialInstance.isInitialized) {
            materialInstanceToDestroy.add(earthMaterialInstance)
        }
        if (::atomMaterialInstance.isInitialized) {
            materialInstanceToDestroy.add(atomMaterialInstance)
        }
        if (::skyPlaneMaterialInstance.isInitialized) {
            materialInstanceToDestroy.add(skyPlaneMaterialInstance)
        }
        if (::landMaterialInstance1.isInitialized) {
            materialInstanceToDestroy.add(landMaterialInstance1)
        }
        if (::landMaterialInstance2.isInitialized) {
            materialInstanceToDestroy.add(landMaterialInstance2)
        }
        if (::landMaterialInstance3.isInitialized) {
            materialInstanceToDestroy.add(landMaterialInstance3)
        }
        if (::quadMaterialInstance.isInitialized) {
            materialInstanceToDestroy.add(quadMaterialInstance)
        }
        if (::particleMaterialInstance.isInitialized) {
            materialInstanceToDestroy.add(particleMaterialInstance)
        }
        if (::landMaterialFlowInstance.isInitialized) {
            materialInstanceToDestroy.add(landMaterialFlowInstance)
        }
        if (::waterMaterialInstance.isInitialized) {
            materialInstanceToDestroy.add(waterMaterialInstance)
        }
        for (materialInstance in materialInstanceToDestroy) {
            try {
                if (materialInstance.nativeObject != 0L) {
                    engine.destroyMaterialInstance(materialInstance)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same pattern as materialToDestroy, applied to textures.
     */
    private fun textureToDestroy() {
        val textureToDestroy = ArrayList<Texture>()
        if (::baseColor.isInitialized) {
            textureToDestroy.add(baseColor)
        }
        if (::normal.isInitialized) {
            textureToDestroy.add(normal)
        }
        if (::earthLightTex.isInitialized) {
            textureToDestroy.add(earthLightTex)
        }
        if (::cloud.isInitialized) {
            textureToDestroy.add(cloud)
        }
        if (::skyPlaneNoise.isInitialized) {
            textureToDestroy.add(skyPlaneNoise)
        }
        if (::skyPlaneBaseColor.isInitialized) {
            textureToDestroy.add(skyPlaneBaseColor)
        }
        if (::land4Normal.isInitialized) {
            textureToDestroy.add(land4Normal)
        }
        if (::landDayBaseColor1.isInitialized) {
            textureToDestroy.add(landDayBaseColor1)
        }
        if (::landDayBaseColor2.isInitialized) {
            textureToDestroy.add(landDayBaseColor2)
        }
        if (::landDayBaseColor3.isInitialized) {
            textureToDestroy.add(landDayBaseColor3)
        }
        if (::landDayFlowBaseColor.isInitialized) {
            textureToDestroy.add(landDayFlowBaseColor)
        }
        if (::landNightBaseColor1.isInitialized) {
            textureToDestroy.add(landNightBaseColor1)
        }
        if (::landNightBaseColor2.isInitialized) {
            textureToDestroy.add(landNightBaseColor2)
        }
        if (::landNightBaseColor3.isInitialized) {
            textureToDestroy.add(landNightBaseColor3)
        }
        if (::landNightFlowBaseColor.isInitialized) {
            textureToDestroy.add(landNightFlowBaseColor)
        }
        if (::quadDayColor.isInitialized) {
            textureToDestroy.add(quadDayColor)
        }
        if (::quadNightColor.isInitialized) {
            textureToDestroy.add(quadNightColor)
        }
        if (::texCloud.isInitialized) {
            textureToDestroy.add(texCloud)
        }
        for (texture in textureToDestroy) {
            try {
                if (texture.nativeObject != 0L) {
                    engine.destroyTexture(texture)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Real display size as (shorter side, longer side) in pixels.
    private fun getRealWidthAndHeightPixels(): Pair<Int, Int> {
        var widthPixels: Int
        var heightPixels: Int
        try {
            // getRealMetrics fills this new DisplayMetrics object in place, not the app's own, and
            // its width and height are read afterwards.
            val displayMetrics = DisplayMetrics()
            // On Android R and later the display comes from displayContext and getRealMetrics is
            // called through reflection; earlier versions use the window manager's default
            // display. Errors are rethrown unchanged.
            val method = Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val display = mDisplayContext.display
                method.invoke(display!!, displayMetrics)
            } else {
                (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(displayMetrics)
            }
            widthPixels = displayMetrics.widthPixels
            heightPixels = displayMetrics.heightPixels
        } catch (e: Throwable) {
            throw e
        }
        // Returned as (short side, long side): a landscape reading of 2400 × 1080 gives (1080,
        // 2400).
        return if (widthPixels > heightPixels) Pair(heightPixels, widthPixels) else Pair(
            widthPixels,
            heightPixels
        )
    }

    /**
     * Single entry point for host events. Every call, matched or not, schedules darkModeChange 500
     * ms later. The when branches are tried top to bottom, so an event starting with AOD never
     * reaches the later tests.
     */
    fun mreSendMessage(event: String) {
        val screenHeight = getRealWidthAndHeightPixels().second
        mainHandler.postDelayed({ darkModeChange() }, 500L)
        when {
            TextUtils.equals(event, EVENT_NIGHT) -> {
                forceNight = true
            }
            TextUtils.equals(event, EVENT_DAY) -> {
                forceNight = false
            }
            // Any event starting with AOD or ForceStaticAOD lands here, including AODOffset_ and
            // ForceStaticAODOffset_. Plain AOD always runs a transition to aod0RootPos; the _0, _1
            // and _2 forms do so only when not already in AOD.
            event.startsWith(EVENT_FORCE_STATIC_AOD) || event.startsWith(EVENT_AOD) -> {
                view.setVisibleLayers(earthLayerMask or skyLayerMask, 255)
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
                        // Screen height, the long side, picks the layout: 3200 px uses the
                        // HighResolution positions, 2712 px the MidResolution ones and 2400 px the
                        // plain ones.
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
                    if (!event.startsWith(EVENT_AOD_OFFSET) && !event.startsWith(EVENT_FORCE_STATIC_AOD_OFFSET)) {
                        Log.d("EarthMrePlayer", "mreSendMessage: no event match with AOD event!")
                        return
                    }
                    // Offsets are ignored while in LOCK. The pixel value is read from the third
                    // underscore-separated field, index 2.
                    if (curState == EarthState.LOCK) {
                        Log.d("EarthMrePlayer", "EVENT_AOD_OFFSET: AOD\u672a\u5f00\u542f\uff0c\u4e0d\u54cd\u5e94\u6307\u4ee4")
                        return
                    }
                    prevAodOffsetEvent = event
                    val parts = event.split("_")
                    val heightPixels = getRealWidthAndHeightPixels().second
                    aodOffsetY = parts[2].toFloat()
                    // Vertical offset as a fraction of the screen height, mapped to the earth's y position
                    val offsetRatio = aodOffsetY / heightPixels
                    // Quadratic fit from the offset ratio to the root's y for each screen bucket.
                    // On a 2400 px screen an offset of 1200 gives a ratio of 0.5 and y = 0.25 ×
                    // 39.86 - 0.5 × 745.29 + 370.21 ≈ 7.53.
                    if (screenHeight > 3000) {
                        realTimeEarthRootPos.y = offsetRatio.pow(2.0f) * 40.17f - offsetRatio * 724.83f + 377.77f
                    } else if (screenHeight > 2600) {
                        realTimeEarthRootPos.y = offsetRatio.pow(2.0f) * 119.67f - offsetRatio * 813.31f + 387.6f
                    } else {
                        realTimeEarthRootPos.y = offsetRatio.pow(2.0f) * 39.86f - offsetRatio * 745.29f + 370.21f
                    }
                    // Applied straight to root with translations only and no root rotation,
                    // without starting an animation or posting a frame.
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
            // With duration 0 the lock transition goes straight to its end values.
            TextUtils.equals(event, EVENT_FORCE_STATIC_LOCK) || TextUtils.equals(event, EVENT_FORCE_LOCK) -> {
                preState = curState
                curState = EarthState.LOCK
                lockTransForm(0L)
                Log.d(
                    "EarthMrePlayer",
                    "mreSendMessage: \u5207\u6362\u81f3\u7701\u7535\u9501\u5c4f\u6a21\u5f0f\uff08AOD\u672a\u5f00\u542f\uff01\uff09"
                )
            }
            // ForceStaticLand enters HOME at once with duration 0 and leaves preState unchanged,
            // so updateParams picks its home branch from that older state.
            TextUtils.equals(event, EVENT_FORCE_STATIC_DESK) -> {
                curState = EarthState.HOME
                homeTransForm(0L, getEarthRotAngleH(), getEarthRotAngleV(), curHomeLand)
            }
            // Starts a home transition only when not already in HOME; the target yaw and tilt come
            // from where the home land point currently is.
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
            // Refresh_120 sets 120; doFrame reads refreshRate from the display again on its next
            // frame.
            event.startsWith(EVENT_REFRESH) -> {
                refreshRate = event.subSequence(EVENT_REFRESH.length, event.length).toString().toInt()
            }
            event.startsWith(EVENT_SYSRES) -> {
                event.split("_")
            }
            // ForceLand runs a normal home transition and immediately seeks it to fraction 1,
            // leaving preState unchanged.
            TextUtils.equals(event, EVENT_FORCE_DESK) -> {
                curState = EarthState.HOME
                homeTransForm(getAnimatorDuration(), getEarthRotAngleH(), getEarthRotAngleV(), curHomeLand)
                animatorHome.setCurrentFraction(1.0f)
            }
            event.startsWith(EVENT_LAND) -> {
                // Land_ indices are 0-based: Land_0 selects land 1 and Land_4 land 5. A repeated
                // identical event changes only curHomeLand, in preview or not.
                curHomeLand = event.split("_")[1].toInt() + 1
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
                                // A 1000 ms home animation at fraction 0.4 delays the swap by 600
                                // ms.
                                mainHandler.postDelayed({ updateChangeLand() }, remainingTime.toLong())
                            } else {
                                updateChangeLand()
                            }
                        } else {
                            // Outside preview the land changes by running a new home transition
                            // and jumping it to its end.
                            homeTransForm(getAnimatorDuration(), getEarthRotAngleH(), getEarthRotAngleV(), curHomeLand)
                            animatorHome.setCurrentFraction(1.0f)
                        }
                    }
                }
            }
            event.startsWith(EVENT_DESK_OFFSET) -> {
                // Offset_75 gives a target view of 0.75.
                deskChangeTargetView =
                    (event.subSequence(EVENT_DESK_OFFSET.length, event.length).toString().toDouble() / 100).toFloat()
                isDeskChange = true
                isLandMoving20Fps = false
                // Applied only after the home transition has finished and reached landFadeEnd.
                // runnablePart runs after one frame period: 16, 11 or 8 ms for 60 Hz, 90 Hz or any
                // other rate. The removal posted for the same time runs after it and also drops
                // any runnablePart that a later Offset_ event queued in between.
                if (curState == EarthState.HOME && homeFraction >= landFadeEnd && !isHomeTransRunning) {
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
                isPreview = event.endsWith("true")
                Log.d("EarthMrePlayer", "mreSendMessage: isPreview ---- $isPreview")
            }
            event.startsWith(EVENT_IS_POWER_SAVE_MODE) -> {
                isPowerSaveMode = event.endsWith("true")
                Log.d("EarthMrePlayer", "mreSendMessage: IsPowerSaveMode ---- $isPowerSaveMode")
            }
            // ZoomIn narrows the fov to 50 and ZoomOut restores 60, both only in HOME.
            event.startsWith(EVENT_OPEN_FOLDER) -> {
                if (curState == EarthState.HOME) {
                    animatorZoom.cancel()
                    zoom(50.0f)
                }
            }
            else -> {
                // Unmatched events end here and are only logged.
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
        // Truncating division keeps the sign of t, so negative results need the final +360: -30
        // gives 330, and 725 gives 725 - 2 × 360 = 5.
        val angle = t - (t / 360.0f).toInt() * 360.0f
        return if (angle < 0.0f) angle + 360.0f else angle
    }

    /**
     * Per-vsync renderer. It re-posts itself on every path, so it keeps running until removed, and
     * while a low-rate motion is active it renders on only some vsyncs.
     */
    inner class FrameCallback : Choreographer.FrameCallback {
        private var doFrameCount = 0

        override fun doFrame(frameTimeNanos: Long) {
            getRefreshRate()
            doFrameCount++
            val isLand30Fps = isLandMoving30Fps && !animatorHome.isRunning
            val isLand20Fps = isLandMoving20Fps && !animatorHome.isRunning
            val isAutoRunning = isEarthAutoRunning && !isPreview
            // The 20 fps trace section is open while any low-rate motion runs and is ended
            // otherwise.
            if (!isAutoRunning && !isLand30Fps && !isLand20Fps && !isZoom30Fps) {
                Trace.endAsyncSection(traceTagFPS20, 1)
            } else {
                Trace.beginAsyncSection(traceTagFPS20, 1)
            }
            // Auto rotation: render only every Nth vsync, depending on the refresh rate
            if (isAutoRunning) {
                // Auto rotation outside preview renders one vsync in 4, 3 or 2 at 120, 90 or 60
                // Hz, about 30 fps each; other rates render every vsync.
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
            // Land drift at 30 fps, or a zoom, renders one vsync in 3. Land drift at 20 fps
            // renders one vsync in 6, 4 or 3 at 120, 90 or 60 Hz.
            if ((!isLand30Fps && !isZoom30Fps) || doFrameCount % 3 == 1) {
                // Moving the land at reduced frame rate: skip frames accordingly
                if (isLand20Fps) {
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
                choreographer.postFrameCallback(frameScheduler)
                // Renders only when the surface is ready; beginFrame returns false when Filament
                // wants this frame skipped.
                if (uiHelper.isReadyToRender) {
                    if (renderer.beginFrame(swapChain!!, frameTimeNanos)) {
                        renderer.render(view)
                        renderer.endFrame()
                    }
                }
                return
            }
            choreographer.postFrameCallback(frameScheduler)
        }
    }

    inner class SurfaceCallback : UiHelper.RendererCallback {
        /**
         * Replaces the swap chain for the new surface and attaches DisplayHelper to the renderer,
         * using the display from displayContext on Android R and later and the default display
         * before that.
         */
        override fun onNativeWindowChanged(surface: Surface) {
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

        /**
         * Uses cameraFov (60) rather than realTimeFov, and the surface's own width / height. The
         * next updateParams or zoom update resets the projection from display pixels.
         */
        override fun onResized(width: Int, height: Int) {
            // set view port
            curAspect = width.toDouble() / height.toDouble()
            camera.setProjection(cameraFov, curAspect, 0.1, 3000.0, Camera.Fov.VERTICAL)
            view.viewport = Viewport(0, 0, width, height)
        }
    }
}
