package com.miui.mrengine

import android.content.res.AssetManager
import android.util.Log
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.ParticleCpuManager
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.TransformManager
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import com.miui.sample_miui_demo_earth.EarthData
import com.miui.sample_miui_demo_earth.Mesh
import com.miui.sample_miui_demo_earth.destroyMesh
import com.miui.sample_miui_demo_earth.loadMesh
import java.nio.charset.StandardCharsets

/**
 * Swaps the "home land" shown in a Filament scene: its mesh, textures and, for land 5, CPU
 * particle effects.
 */
class EarthMrePlayer(
    asset: AssetManager
) {
    companion object {
        private const val TAG = "EarthMrePlayer"
    }

    // filament
    private lateinit var engine: Engine
    private lateinit var scene: Scene
    private lateinit var tm: TransformManager
    private lateinit var rm: RenderableManager
    private lateinit var pm: ParticleCpuManager
    private lateinit var sampler: TextureSampler

    // earth
    private var assets: AssetManager = asset

    private var particleNodes = IntArray(7)
    private lateinit var earthData: EarthData

    private var cameraRoot: Int = 0
    private var landLayerMask: IntArray = IntArray(0)
    private var landMidLayerMask: Int = 0

    // earth resource
    private lateinit var landMesh: Mesh
    private lateinit var quadMesh: Mesh

    private var preHomeLand: Int = 0
    private lateinit var landMaterial: Material
    private lateinit var waterMaterial: Material
    private lateinit var waterMaterialInstance: MaterialInstance

    private lateinit var particleMaterial: Material
    private lateinit var particleMaterialInstance: MaterialInstance
    private lateinit var landMaterialInstance1: MaterialInstance
    private lateinit var landMaterialInstance2: MaterialInstance
    private lateinit var landMaterialInstance3: MaterialInstance
    private lateinit var landMaterialFlow: Material
    private lateinit var landMaterialFlowInstance: MaterialInstance
    private lateinit var landDayBaseColor1: Texture
    private lateinit var landNightBaseColor1: Texture

    private lateinit var landDayFlowBaseColor: Texture
    private lateinit var landNightFlowBaseColor: Texture
    private lateinit var land4Normal: Texture
    private lateinit var landDayBaseColor2: Texture
    private lateinit var landDayBaseColor3: Texture
    private lateinit var landNightBaseColor2: Texture
    private lateinit var landNightBaseColor3: Texture
    private lateinit var texCloud: Texture

    // earth control
    private var realTimeLandLerp = 0f
    private var isFirstLoadLand = false
    private var realTimeHintValue = 0f

    /**
     * Replaces the current land's resources with those of curHomeLand. Land ids are 1-based
     * because they index landLayerMask with curHomeLand - 1, so id 0 or an id past the array size
     * throws there. preHomeLand starts at 0, so the first call with a valid id always loads.
     */
    private fun loadLandsMeshTexture(curHomeLand: Int) {
        Log.d(TAG, "loadLandsMeshTexture-preHomeLand: $preHomeLand")
        // A repeated id keeps the loaded resources as they are. Nothing is destroyed or rebuilt.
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
        // Extra textures are released according to the land that loaded them. Land 4 owns the flow
        // textures and normal map. Land 5 owns the second and third dual textures, the particles
        // and the cloud texture.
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
            // The land 5 particle entities are taken out of the scene here, but their ids stay in
            // particleNodes.
            scene.removeEntities(particleNodes)
            if (::texCloud.isInitialized) {
                engine.destroyTexture(texCloud)
            }
        }

        // From here on, preHomeLand names the land whose resources the next switch will release.
        preHomeLand = curHomeLand
        loadLandMidMeshTexture(curHomeLand)

        // Materials and their instances are built in this block and then reused. Later switches
        // only replace textures and the mesh.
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

        // Every land has a "_1" day/night pair. "_2"/"_3" pairs exist only for lands 4 and 5, and
        // are loaded below.
        readCompressedAsset("textures/land/land${curHomeLand}_1_day_astc_10x10_srgb.ktx").let {
            landDayBaseColor1 = KTX1Loader.createTexture(engine, it)
            landMaterialInstance1.setParameter("dayTex", landDayBaseColor1, sampler)
        }
        readCompressedAsset("textures/land/land${curHomeLand}_1_night_astc_10x10_srgb.ktx").let {
            landNightBaseColor1 = KTX1Loader.createTexture(engine, it)
            landMaterialInstance1.setParameter("nightTex", landNightBaseColor1, sampler)
        }
        // New textures start from the current hint and lerp values, so a land swapped in
        // mid-transition matches the one it replaces.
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
            // These flow parameters are fixed constants, the same on every load of land 4.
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

        // The map is built from all instances, including ones this call gave no new textures to.
        // Which ones the mesh uses depends on earthData for this land.
        val curLandMaterialMap = earthData.getCurLandMaterialMap(
            curHomeLand,
            waterMaterialInstance,
            landMaterialInstance1,
            landMaterialInstance2,
            landMaterialInstance3,
            landMaterialFlowInstance
        )
        // The mesh is created only after the instance parameters are set, so its first frame uses
        // the new textures.
        landMesh = loadMesh(assets, "models/land$curHomeLand.filamesh", curLandMaterialMap, engine)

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
            // slots. A missing entry throws at the !! below.
            val (particlePositions, particleRotations, particleScales) = particleTriple()
            for (i in 0 until 7) {
                val partPath = "particle/dpart${i + 1}.json"
                val partJson = StandardCharsets.UTF_8.decode(readCompressedAsset(partPath)).toString()
                particleNodes[i] = EntityManager.get().create()
                ParticleCpuManager.Builder().jsonFile(partJson)
                    .setMaterialIns(particleMaterialInstance)
                    .build(engine, particleNodes[i])
                pm.getParticle(particleNodes[i]).play()
                // Scale applies first, then YXZ rotation, then translation. The result goes
                // through lhToRh and a transpose, in the same order as the land and quad
                // transforms below.
                tm.setTransform(
                    tm.getInstance(particleNodes[i]),
                    transpose(
                        lhToRh(
                            translation(particlePositions[i]!!) *
                                rotation(particleRotations[i]!!, RotationsOrder.YXZ) *
                                scale(particleScales[i]!!)
                        )
                    ).toFloatArray()
                )
                // Particles are children of the land mesh, so they inherit its 0.0001 scale and
                // its placement.
                tm.setParent(tm.getInstance(particleNodes[i]), tm.getInstance(landMesh.renderable))
                // The mask 255 covers all eight layer bits, so the land's layer value replaces
                // every bit.
                rm.setLayerMask(rm.getInstance(particleNodes[i]), 255, landLayerMask[curHomeLand - 1])
                scene.addEntity(particleNodes[i])
            }
        }

        val curLandPosAndRot = earthData.getLandPosRot(curHomeLand)
        val curLandMidPosAndRot = earthData.getLandMidPosRot(curHomeLand)
        // The land mesh is shrunk by 0.0001 in every axis. Its children, the quad and the
        // particles, inherit this scale.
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
        // The quad uses only the first component of the mid-scale factor, as a uniform scale.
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
        scene.addEntity(landMesh.renderable)
        // Parent chain: cameraRoot, then the land mesh, then the quad and the particles. The land
        // mesh and its children follow cameraRoot.
        tm.setParent(tm.getInstance(landMesh.renderable), tm.getInstance(cameraRoot))
        tm.setParent(tm.getInstance(quadMesh.renderable), tm.getInstance(landMesh.renderable))
        rm.setLayerMask(rm.getInstance(landMesh.renderable), 255, landLayerMask[curHomeLand - 1])
        // The quad is placed on its own layer value, separate from the land's layer.
        rm.setLayerMask(rm.getInstance(quadMesh.renderable), 255, landMidLayerMask)
    }
}
