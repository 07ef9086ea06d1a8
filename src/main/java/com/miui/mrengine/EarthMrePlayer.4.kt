package com.miui.mrengine

import android.content.res.AssetManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.LightManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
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
import com.miui.sample_miui_demo_earth.loadMesh
import java.time.LocalDateTime

class EarthMrePlayer {

    enum class EarthState {
        AOD,
        LOCK,
        HOME
    }

    private var assets: AssetManager? = null

    // 缓动器
    private lateinit var animatorControl: AnimatorControl

    // 地球中心的位置&旋转
    private var root = 0
    // 相机的位置
    private var cameraRoot = 0

    private lateinit var rootPos: Float3
    private lateinit var rootRotAodLock: Float3

    private lateinit var aodCameraPos: Float3
    private lateinit var aodCameraRot: Float3
    private lateinit var aodEarthPos: Float3
    private lateinit var aodEarthRot: Float3

    private lateinit var aodLightRootRot: Float3
    private lateinit var aodLightRot: Float3
    private val aodLightRotStart: Float3
    private val aodLightRotEnd: Float3
    private val lockLightRotStart: Float3
    private val lockLightRotEnd: Float3
    private lateinit var homeLightRot: Float3

    private var aodLightIntensity = 0F
    private val aodLightIntensityMax: Float
    private val aodLightIntensityMin: Float
    private val lightIntensityUnit: Float

    private var forceNight = false

    /**
     * Stays null until a state is recorded; getHomeSun then uses lock lighting at night.
     */
    private var preState: EarthState? = null

    private var startSkyPlaneRotY = 0F

    private lateinit var earthData: EarthData
    private val viewMatrix = FloatArray(16)

    private var earthLayerMask = 0

    private var skyLayerMask = 0

    private var earth = 0
    private var skyPlaneRenderable = 0
    private var light = 0
    private var tempLightRoot = 0
    private var tempLight = 0

    private lateinit var earthMaterialInstance: MaterialInstance
    private lateinit var atomMaterialInstance: MaterialInstance
    private lateinit var earthMesh: Mesh
    private lateinit var atomMesh: Mesh

    private lateinit var camera: Camera
    private lateinit var tm: TransformManager
    private lateinit var rm: RenderableManager
    private lateinit var engine: Engine
    private lateinit var scene: Scene


    // AOD状态下的太阳光照参数：强度、灯光根旋转、灯光旋转
    private fun getAodSun(progress: Float):  Triple<Float, Float3, Float3> {
        // 计算L，R的插值
        var l = 1.5F * kotlin.math.abs(progress * 2F - 1F) - 0.5F
        // At noon (progress 0.5) |2p-1| is 0, so l = -0.5 clamps to 0 and r = 0.5; at midnight
        // both l and r clamp to 1.
        l = if (l < 0F) 0F else if (l > 1F) 1F else l
        var r = kotlin.math.abs(progress * 2F - 1F) + 0.5F
        r = if (r < 0F) 0F else if (r > 1F) 1F else r
        val s = MathUtils.lerp(l, r, animatorControl.quartOut(0F))

        // 计算lightIntensity,lightRoot，lightRot
        val i = MathUtils.lerp(aodLightIntensityMax, aodLightIntensityMin, s) * lightIntensityUnit
        val sr = earthData.lerp3(aodLightRootRot, aodLightRootRot, s)
        // The light rotation follows raw progress rather than s, so it moves evenly through the
        // day.
        val sl = periodRotation(earthData.lerp3(aodLightRotStart, aodLightRotEnd, progress))
        return Triple(i, sr, sl)
    }

    private fun getLockSun(progress: Float): Triple<Float, Float3, Float3> {
        // 计算L，R的插值
        var l = 1.5F * kotlin.math.abs(progress * 2F - 1F) - 0.5F
        l = if (l < 0F) 0F else if (l > 1F) 1F else l
        var r = kotlin.math.abs(progress * 2F - 1F) + 0.5F
        r = if (r < 0F) 0F else if (r > 1F) 1F else r

        // 计算lightIntensity,lightRoot，lightRot
        val s = MathUtils.lerp(l, r, animatorControl.quartOut(0F))
        // Unlike the AOD sun, the lock rotation is driven by the eased s.
        val sl = periodRotation(earthData.lerp3(lockLightRotStart, lockLightRotEnd, s))
        // Lock intensity is always one lightIntensityUnit, with no root rotation.
        return Triple(1.0F * lightIntensityUnit, Float3(0F), sl)
    }

    private fun getHomeSun(progress: Float): Triple<Float, Float3, Float3> {
        // Home daylight runs from progress 0.2 to 0.875, i.e. 04:48 to 21:00; forceNight switches
        // it off at any hour.
        if (progress in 0.2F..0.875F && !forceNight) {
            val sr = Float3(0F, 0F, -60F)
            return Triple(lightIntensityUnit, sr, homeLightRot)
        } else {
            // Outside daylight, the AOD sun is used only when the previous state was AOD; any
            // other or null state falls through to the lock sun.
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
        val currentTime = LocalDateTime.now()
        // Seconds since midnight over 86400, e.g. 18:00:00 gives 64800 / 86400 = 0.75; the result
        // stays in [0, 1).
        return ((currentTime.hour * 60 * 60 + currentTime.minute * 60 + currentTime.second) % (24 * 60 * 60)) / (24 * 60 * 60f)
    }

    private fun setupEarth() {
        tempLightRoot = EntityManager.get().create()
        tempLight = EntityManager.get().create()
        tm.create(tempLightRoot)
        tm.create(tempLight)
        // The light's rotation is applied inside tempLightRoot's frame.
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

        earthMesh = loadMesh(assets, "models/planet128.filamesh", mapOf("DefaultMaterial" to earthMaterialInstance), engine)
        earth = earthMesh.renderable
        scene.addEntity(earth)

        // 设置父transform
        tm.setParent(tm.getInstance(earth), tm.getInstance(root))
        // 添加earth在可见pass中
        rm.setLayerMask(rm.getInstance(earth), 255, earthLayerMask)

        // The same mesh file is loaded again as a separate renderable with the atom material.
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
        scene.addEntity(skyPlaneRenderable)
        tm.setTransform(
            tm.getInstance(skyPlaneRenderable),
            transpose(rotation(Float3(0F, 1F, 0F), startSkyPlaneRotY) * scale(Float3(3000F))).toFloatArray()
        )
        // set skyBox mask
        rm.setLayerMask(rm.getInstance(skyPlaneRenderable), 255, skyLayerMask)


        // The direction comes from the AOD light root and light rotations.
        val tmp = getLightDir(aodLightRootRot, aodLightRot)

        // 创建light
        light = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(1.0f, 0.9483f, 0.796f)
            .direction(tmp[0], tmp[1], tmp[2])
            .intensity(aodLightIntensity)
            .castShadows(false)
            .build(engine, light)
        scene.addEntity(light)
    }
}
