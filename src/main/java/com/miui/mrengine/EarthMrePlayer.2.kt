package com.miui.mrengine

import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Scene
import com.google.android.filament.Skybox
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.View
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.KTX1Loader
import com.miui.sample_miui_demo_earth.EarthData
import java.nio.ByteBuffer

/**
 * Holds the Filament engine objects and the fixed AOD, lock and home poses for camera, light and
 * earth. The realTime fields hold the values currently in use and start in the AOD state.
 */
class EarthMrePlayer {
    private lateinit var animatorControl: AnimatorControl;

    private var curHomeLand = 0
    private var lockLightIntensity = 0f
    private var aodLightIntensity = 0f

    private val lightIntensityUnit = 656000f
    private var skyPlaneLockExposure = 0f
    private var skyPlaneAodExposure = 0f
    private var lockCameraPos = Float3(0f, 0f, 0f)
    private var lockCameraRot = Float3(0f, 0f, 0f)
    private lateinit var aodCameraPos: Float3
    private lateinit var aodCameraRot: Float3
    private var homeCameraPos = Float3(0f, 0f, 0f)
    private var homeCameraRot = Float3(0f, 0f, 0f)
    private var cameraFov = 0.0
    private var startSkyPlaneRotY = 0f
    private var rootPos = Float3(0f, 0f, 0f)
    private lateinit var rootRotAodLock: Float3
    private var lockEarthRot = Float3(0f, 0f, 0f)
    private var rootLand1Rot = Float3(0f, 0f, 0f)

    private var aodEarthPos = Float3(0f, 0f, 0f)
    private var aod0RootPos = Float3(0f, 0f, 0f)
    private lateinit var aod1RootPos: Float3
    private var aod2RootPos = Float3(0f, 0f, 0f)
    private var aod0RootPosMidResolution = Float3(0f, 0f, 0f)
    private var aod1RootPosMidResolution = Float3(0f, 0f, 0f)
    private var aod2RootPosMidResolution = Float3(0f, 0f, 0f)
    private var aod0RootPosHighResolution = Float3(0f, 0f, 0f)
    private var aod1RootPosHighResolution = Float3(0f, 0f, 0f)
    private var aod2RootPosHighResolution = Float3(0f, 0f, 0f)
    private lateinit var aodEarthRot: Float3

    private var lockLightRootRot = Float3(0f, 0f, 0f)
    private var lockLightRot = Float3(0f, 0f, 0f)

    private var aodLightRootRot = Float3(0f, 0f, 0f)
    private var aodLightRot = Float3(0f, 0f, 0f)

    private var homeLightRootRot = Float3(0f, 0f, 0f)
    private var homeLightRot = Float3(0f, 0f, 0f)

    private var rootLand2Rot = Float3(0f, 0f, 0f)
    private var rootLand3Rot = Float3(0f, 0f, 0f)
    private var rootLand4Rot = Float3(0f, 0f, 0f)
    private var rootLand5Rot = Float3(0f, 0f, 0f)

    private val darkLightAOD = 0f

    private lateinit var engine: Engine
    private lateinit var view: View
    private lateinit var scene: Scene
    private lateinit var camera: Camera

    private lateinit var earthMaterial: Material
    private lateinit var atomMaterial: Material
    private lateinit var skyPlaneMaterial: Material

    private lateinit var earthMaterialInstance: MaterialInstance
    private lateinit var atomMaterialInstance: MaterialInstance

    private lateinit var baseColor: Texture
    private lateinit var normal: Texture
    private lateinit var sampler: TextureSampler
    private lateinit var earthLightTex: Texture
    private lateinit var earthNightTex: Texture
    private lateinit var cloud: Texture

    private lateinit var skyPlaneBaseColor: Texture
    private lateinit var skyPlaneNoise: Texture

    private lateinit var earthData: EarthData

    private var realTimeLightIntensity = 0f
    private lateinit var realTimeLightRootRot: Float3
    private lateinit var realTimeLightRot: Float3
    private lateinit var realTimeCameraPos: Float3
    private lateinit var realTimeCameraRot: Float3
    private var realTimeFov = 0f
    private lateinit var realTimeEarthRootPos: Float3
    private lateinit var realTimeEarthRootRot: Float3
    private lateinit var realTimeEarthRot: Float3
    private lateinit var realTimeLandPos: Float3
    private lateinit var realTimeLandRot: Float3
    private var realTimeDarkLight = 0f
    private var realTimeSkyPlaneExposure = 0f
    private var realTimeSkyPlaneRotY = 0f

    /**
     * Used as the visibility values for the eight selected layers in setupScene.
     */
    private var earthLayerMask = 0


    private fun setupView() {
        view.isPostProcessingEnabled = false
        view.camera = camera
        view.scene = scene

        // apply edits the options object returned by the getter. Assigning it back through the
        // setter is what applies the change to the view, so the reassignment must stay.
        view.renderQuality = view.renderQuality.apply {
            hdrColorBuffer = View.QualityLevel.MEDIUM
        }

        view.dynamicResolutionOptions = view.dynamicResolutionOptions.apply {
            enabled = false
            quality = View.QualityLevel.MEDIUM
        }

        // FXAA is off, so multisampling below is the only anti-aliasing in use.
        view.antiAliasing = View.AntiAliasing.NONE

        view.multiSampleAntiAliasingOptions =
            view.multiSampleAntiAliasingOptions.apply { enabled = true; sampleCount = 2 }

        view.bloomOptions = view.bloomOptions.apply { enabled = false }
        view.ambientOcclusionOptions = view.ambientOcclusionOptions.apply { enabled = false }
    }

    private fun setupScene() {
        // earthData must exist before setupData runs, because setupData reads the land pose from
        // it.
        earthData = EarthData() //获取地球数据
        animatorControl = AnimatorControl() //初始化动画控制

        // setupData must run before the material steps, since it fills the realTime values they
        // may rely on.
        setupData() //初始化常量数值

        loadMaterial() //3个材质和纹理

        setupMaterial() //初始化地球，大气材质实例和采样器

        setupEarth()

        scene.skybox = Skybox.Builder().build(engine)
        // The skybox is placed on all eight layers. setVisibleLayers selects all eight and shows
        // only the bits set in earthLayerMask, so the skybox draws whenever any earth layer is
        // visible.
        scene.skybox!!.setLayerMask(255, 255)
        view.setVisibleLayers(255, earthLayerMask)

    }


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

        // The triple holds light intensity, light root rotation and light rotation, in that order.
        val temp = getAodSun(getTimeScale())
        realTimeLightIntensity = temp.first
        realTimeLightRootRot = temp.second
        realTimeLightRot = temp.third

        // These assign references, not copies. Float3 has mutable x, y and z, so an in-place edit
        // of realTimeCameraPos also changes aodCameraPos, and the same holds for the other aliased
        // poses below.
        realTimeCameraPos = aodCameraPos
        realTimeCameraRot = aodCameraRot
        realTimeEarthRootRot = rootRotAodLock
        realTimeEarthRot = aodEarthRot
        realTimeEarthRootPos = aod1RootPos

        realTimeSkyPlaneRotY = startSkyPlaneRotY
        realTimeSkyPlaneExposure = skyPlaneAodExposure
        // Index 0 is the land position and index 1 is its rotation, both for curHomeLand, which is
        // 0 at this point.
        realTimeLandPos = earthData.getLandPosRot(curHomeLand)[0]
        realTimeLandRot = earthData.getLandPosRot(curHomeLand)[1]
        realTimeDarkLight = darkLightAOD
    }


    private fun loadMaterial() {
        val matPackage1: ByteBuffer = readUncompressedAsset("materials/earth.filamat")
        // The size passed is the bytes from the buffer's current position to its limit, so the
        // buffer must not be read before this call.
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

    private fun setupMaterial() {
        earthMaterialInstance = earthMaterial.createInstance()

        atomMaterialInstance = atomMaterial.createInstance()

        // textures
        sampler = TextureSampler().apply {
            anisotropy = 1f
            magFilter = TextureSampler.MagFilter.LINEAR
            minFilter = TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR
            wrapModeS = TextureSampler.WrapMode.REPEAT
            wrapModeR = TextureSampler.WrapMode.REPEAT
        }
        populateParameter()

    }

}
