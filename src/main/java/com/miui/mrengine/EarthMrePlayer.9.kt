package com.miui.mrengine

import android.content.res.AssetManager
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.View
import com.google.android.filament.utils.KTX1Loader
import com.miui.sample_miui_demo_earth.Mesh
import com.miui.sample_miui_demo_earth.destroyMesh
import com.miui.sample_miui_demo_earth.loadMesh

class EarthMrePlayer(
    private val assets: AssetManager,
    private val materialProviderAssets: AssetManager?,
) {
    // --- Quad (land middle) ---
    private lateinit var quadMesh: Mesh
    private lateinit var quadMaterial: Material
    private lateinit var quadMaterialInstance: MaterialInstance
    private lateinit var quadDayColor: Texture
    private lateinit var quadNightColor: Texture

    // --- Shared state ---
    private lateinit var engine: Engine
    private lateinit var scene: Scene
    private lateinit var view: View
    private lateinit var sampler: TextureSampler

    // Sprites material is created only on the first land middle load
    private var isFirstLoadLandMid = true

    // Land middle mask per level (indexed by landIdx - 1)
    private var landLayerMask = IntArray(0)

    /**
     * landIdx is 1-based, so 1 reads landLayerMask[0]. The mask stays empty until filled, and 0 or
     * an index past its size throws. The first argument, 255, selects all eight layers for update.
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
            // Remove the entity from the scene before destroying its mesh, so the scene never
            // holds a destroyed renderable.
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
            // The material and its single instance are built once and reused for every level.
            // Later loads only rebind textures on that instance.
            val materialBuffer = readUncompressedAsset("materials/Sprites.filamat")
            quadMaterial = Material.Builder()
                .payload(materialBuffer, materialBuffer.remaining())
                .build(engine)
            quadMaterialInstance = quadMaterial.createInstance()
            isFirstLoadLandMid = false
        }

        // Load landmid textures
        var quadTextureBuffer = readCompressedAsset("textures/landmid/land${landIdx}_mid_day_astc_10x10_srgb.ktx")
        quadDayColor = KTX1Loader.createTexture(engine, quadTextureBuffer)

        quadTextureBuffer = readCompressedAsset("textures/landmid/land${landIdx}_mid_night_astc_10x10_srgb.ktx")
        quadNightColor = KTX1Loader.createTexture(engine, quadTextureBuffer)

        // Set texture based on day/night
        if (landScapeInDay()) {
            // Only one of the two textures is bound; the other is kept so the quad can switch
            // between day and night.
            quadMaterialInstance.setParameter("mainTex", quadDayColor, sampler)
        } else {
            quadMaterialInstance.setParameter("mainTex", quadNightColor, sampler)
        }

        quadMaterialInstance.setParameter("rendererColor", 1.0f, 1.0f, 1.0f, 1.0f)
        quadMaterialInstance.setParameter("flip", 1.0f, 1.0f)

        val matMap = mapOf("DefaultMaterial" to quadMaterialInstance)
        // "DefaultMaterial" must match the material name stored in Quad.filamesh for the instance
        // to be applied.
        quadMesh = loadMesh(assets, "models/Quad.filamesh", matMap, engine)
        scene.addEntity(quadMesh.renderable)
    }

}
