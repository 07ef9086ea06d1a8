package com.miui.mrengine

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Choreographer
import android.view.SurfaceHolder
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.IndexBuffer
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.ParticleCpuManager
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.TransformManager
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.android.DisplayHelper
import com.google.android.filament.android.UiHelper
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Mat4
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.Utils
import com.miui.sample_miui_demo_earth.EarthData
import com.miui.sample_miui_demo_earth.Mesh

/**
 * Renders the earth scene with Filament onto the given SurfaceHolder, driven by Choreographer
 * frames. Construction builds the surface, engine, view and scene, then starts in the AOD state.
 */
class EarthMrePlayer(
    context: Context,
    holder: SurfaceHolder,
    displayContext: Context
) {
    companion object {
        private const val TAG = "EarthMrePlayer"

        /**
         * Filament's native libraries must be loaded before any Filament object is created. The
         * companion initializer runs on first use of the class, so it runs before the instance
         * init block calls Engine.create().
         */
        init {
            Utils.init()
        }

    }

    /**
     * curState and preState both start as AOD. Transitions move between these three states.
     */
    enum class EarthState{
        AOD,
        LOCK,
        HOME
    }

    private lateinit var choreographer: Choreographer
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
    private lateinit var swapChain: SwapChain
    private lateinit var assets: AssetManager
    private lateinit var runnable: Runnable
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
    private var aodOffsetY: Float = 0f
    private var aodLightIntensity: Float = 0f
    private var lockLightIntensity: Float = 0f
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
    private var curAspect: Double = 0.0
    private var cameraFov: Double = 0.0
    private lateinit var sampler: TextureSampler
    private lateinit var rm: RenderableManager
    private lateinit var lm: LightManager
    private lateinit var tm: TransformManager
    private var realTimeSkyPlaneExposure: Float = 0f
    private val lockLightRotStart = Float3(45f, -40f, 0f)
    private val lockLightRotEnd = Float3(16.5f, -73f, 0f)
    private val aodLightRotStart = Float3(20f, 300f, 0f)
    private val aodLightRotEnd = Float3(20f, -60f, 0f)
    private val viewMatrix = FloatArray(16)
    private var refreshRate = 0
    private var curHomeLand: Int = 1
    private var preHomeLand: Int = -1
    /**
     * The array is zero-filled until entries are assigned.
     */
    private var particleNodes: IntArray = IntArray(7)
    private val earthLandZoomTime = 0.3f
    private val aodOffsetStart = 0.5f
    private val aodSpeedUp = 2.0f
    private val planetLandRotHSpeed = 25.0f
    private val planetLandRotVSpeed = 40.0f
    private val planetLandZoomTime = 300L
    private val rotSpeed = 2.0f
    private var rotAddSpeed: Float = 100f
    private var defaultFov: Float = 60.0f
    private var homeFraction: Float = 0f
    private var preFraction: Float = 1f
    private var preState: EarthState
    private var curState: EarthState
    private var realTimeBloom: Float = 1f
    private var realTimeDistt: Float = 1f
    private val lightIntensityUnit = 50000.0f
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
    private var earthLayerMask = 0x1
    private var skyLayerMask = 0x2
    private var landLayerMask= intArrayOf(0x4, 0x8, 0x10, 0x20, 0x40)//第3、4、5、6、7层作为我们的地形层
    private var allLandsLayerMask = 0x7c//上面5层也可以用一个mask表示0b1111100=0x7c
    private var landMidLayerMask = 0x80
    private var isFirstLoadLand = true
    private var isFirstLoadLandMid = true
    private var isFirstLoadParticle = true
    private var isAodRunning: Boolean = false
    private var forceNight: Boolean = false
    private var skyPlaneAodExposure = 0f
    private var skyPlaneLockExposure = 0f
    private var startSkyPlaneRotY = 0f
    private lateinit var mainHandler: Handler
    private val animatorAod = ValueAnimator.ofFloat(0f, 1f)
    private val animatorLock = ValueAnimator.ofFloat(0f, 1f)
    private val animatorHome = ValueAnimator.ofFloat(0f, 1f)
    private val animatorProgress = ValueAnimator.ofFloat(0f, 1f)
    private val animatorLandAutoRot = ValueAnimator.ofFloat(0f, 1f)
    /**
     * Unlike the other animators, this one runs from 0 to 5, not 0 to 1.
     */
    private val animatorEarthAutoRot = ValueAnimator.ofFloat(0f, 5f)
    private val animatorZoom = ValueAnimator.ofFloat(0f, 1f)
    private val animatorPreLandChange = ValueAnimator.ofFloat(0f, 1f)
    private val animatorCurLandChange = ValueAnimator.ofFloat(0f, 1f)
    private val animatorNightOrDay = ValueAnimator.ofFloat(0f, 1f)
    private var isAodCancel = false
    private var isDeskChange = false
    private var deskChangeTargetView = 0.0f
    private var isLandRotCancel = false
    private var isLandMoving20Fps = false
    private var isLandMoving30Fps = false
    private var isZoom30Fps = false
    private var isEarthAutoRunning = false
    private var isHomeTransRunning = false
    private var isPowerSaveMode: Boolean = false
    private var isPreview: Boolean = false
    private val aodLightIntensityMax: Float = 0.85f
    private val aodLightIntensityMin: Float = 0.50f
    private val darkLightAOD = 1.0f
    private val darkLightLock = 3.4f
    private val darkLightHome = 1.0f
    private var realTimeEarthOffsetRot: Float = 0f
    private var realTimeLandLerp = 1f
    private var realTimeSkyPlaneRotY: Float = 0f
    private var realTimeHintValue: Float = 1f
    private var realTimeDarkLight = 0f
    private var curSpeed = 0f
    private var mContext: Context
    private var prevAodOffsetEvent = ""
    private var prevLandEvent = ""
    private var landFadeStart = 0.0f
    private var landFadeEnd = 0.0f
    private var toAODSaveAreaStart = 0.0f
    private var toAODSaveAreaEnd = 0.0f
    private var landZoomStart = 0.0f
    private var isLowMemory = false
    private lateinit var mDisplayContext: Context
    /**
     * Scaling by (-1, 1, 1) mirrors along X, so (2, 3, 4) becomes (-2, 3, 4). stCameraRight
     * instead negates Z, turning (2, 3, 4) into (2, 3, -4).
     */
    private val st: Mat4 = scale(Float3(-1f, 1f, 1f))
    private val stCameraLeft = scale(Float3(-1f, 1f, 1f))
    private val stCameraRight = scale(Float3(1f, 1f, -1f))
    private var mSurfaceHolder: SurfaceHolder
    private var homeStartView = 0.5f
    /**
     * landAutoRot reads curHomeLand and deskChangeTargetView when the runnable runs, not when it
     * is posted, so later changes to them are picked up.
     */
    private val runnablePart = Runnable {
        landAutoRot(curHomeLand, deskChangeTargetView)
    }
    private val resScale = 1.0f
    private val traceTagFPS20 = "Fluency_Test:refresh_rate_range:20"
    private val traceTagFPS30 = "Fluency_Test:refresh_rate_range:30"
    private val traceTagFPS60 = "Fluency_Test:refresh_rate_range:60"
    private val traceTagFPS120 = "Fluency_Test:refresh_rate_range:120"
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

    private fun boostThreadPriority() {
        // Process.myPid() is passed where a thread id is expected. That targets the thread whose
        // id equals the process id, which is the process's main thread, not necessarily the
        // caller. URGENT_AUDIO is a higher priority than the DISPLAY level restored below.
        Process.setThreadPriority(Process.myPid(), Process.THREAD_PRIORITY_URGENT_AUDIO)
    }

    /**
     * This restores the DISPLAY priority after boostThreadPriority, on the same thread selected by
     * myPid().
     */
    private fun resetThreadPriority() {
        Process.setThreadPriority(Process.myPid(), Process.THREAD_PRIORITY_DISPLAY)
    }

    private fun resetAnimatorDurationScale() {
        try {
            // This writes a hidden static field through reflection so that a global animator
            // duration scale other than 1 does not speed up, slow down or skip every ValueAnimator
            // here. Any failure is only printed, and the animators then run at whatever scale is
            // already set.
            val field = ValueAnimator::class.java.getDeclaredField("sDurationScale")
            field.isAccessible = true
            if (field.getFloat(null) != 1.0f) {
                field.setFloat(null, 1.0f)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupSurfaceView(){
        // The render callback is set before attachTo, so no surface event is missed.
        uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK).apply {
            renderCallback = SurfaceCallback()
        }

        // On screens taller than 2400 px, render at the scaled screen size
        val screenSize = getRealWidthAndHeightPixels()
        // With resScale at 1.0 the desired size equals the screen size, so 1440x3200 stays
        // 1440x3200. A scale of 0.75 would give 1080x2400, with toInt() truncating any fraction.
        // Screens 2400 px tall or shorter keep UiHelper's default sizing.
        if(screenSize.second > 2400) {
            val w = (screenSize.first*resScale).toInt()
            val h = (screenSize.second*resScale).toInt()
            uiHelper.setDesiredSize(w, h)
        }
        // attachTo comes last so the desired size and render callback are already in place when
        // the first surface callbacks arrive.
        uiHelper.attachTo(mSurfaceHolder)
    }

    /**
     * The transform, light, renderable and particle managers belong to this engine and are valid
     * only while it lives.
     */
    private fun setupFilament(){
        engine = Engine.create()
        renderer = engine.createRenderer()
        scene = engine.createScene()
        view = engine.createView()
        // The camera is a component on a freshly created entity. That entity is separate from the
        // scene's other entities.
        camera = engine.createCamera(engine.entityManager.create())
        // The Handler is bound to the main looper, so anything posted through it runs on the main
        // thread whichever thread posts it.
        mainHandler = Looper.getMainLooper().run {
            Handler(this)
        }
        // Posting this stops the render loop by removing the pending frame callback. Frames resume
        // only when the callback is posted again.
        runnable = Runnable {
            choreographer.removeFrameCallback(frameScheduler)
        }

        renderer.setMediumFormat(Texture.InternalFormat.RGBA8)
        tm = engine.transformManager
        lm = engine.lightManager
        rm = engine.getRenderableManager()
        pm = engine.getParticleCpuManager()
    }

    /**
     * Property initializers above run before this block, so frameScheduler, the animators and the
     * masks already exist here. setupView and setupScene run before curState and preState are
     * assigned, so they must not read either one.
     */
    init {
        mContext = context
        mSurfaceHolder = holder
        mDisplayContext = displayContext
        assets = mContext.assets
        // Choreographer.getInstance() is per thread and throws on a thread without a Looper, so
        // the constructor must run on a Looper thread. Frame callbacks then arrive on that thread.
        choreographer = Choreographer.getInstance()
        displayHelper = DisplayHelper(mContext)
        // This must run before any of the animators start, because ValueAnimator reads the scale
        // when it computes elapsed time.
        resetAnimatorDurationScale()
        setupSurfaceView()
        setupFilament()
        setupView()
        setupScene()
        curState = EarthState.AOD
        preState = curState
    }
}
