package com.miui.mrengine

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture

/**
 * Holds the Filament engine plus the materials, instances and textures it creates. Every handle is
 * lateinit and stays unset until loaded. The three destroy helpers release only the ones that were
 * set.
 */
class EarthMrePlayer {
    private lateinit var atomMaterial: Material
    private lateinit var atomMaterialInstance: MaterialInstance
    private lateinit var baseColor: Texture
    private lateinit var cloud: Texture
    private lateinit var earthLightTex: Texture
    private lateinit var earthMaterial: Material
    private lateinit var earthMaterialInstance: MaterialInstance
    private lateinit var engine: Engine
    private lateinit var land4Normal: Texture
    private lateinit var landDayBaseColor1: Texture
    private lateinit var landDayBaseColor2: Texture
    private lateinit var landDayBaseColor3: Texture
    private lateinit var landDayFlowBaseColor: Texture
    private lateinit var landMaterial: Material
    private lateinit var landMaterialFlow: Material
    private lateinit var landMaterialFlowInstance: MaterialInstance
    private lateinit var landMaterialInstance1: MaterialInstance
    private lateinit var landMaterialInstance2: MaterialInstance
    private lateinit var landMaterialInstance3: MaterialInstance
    private lateinit var landNightBaseColor1: Texture
    private lateinit var landNightBaseColor2: Texture
    private lateinit var landNightBaseColor3: Texture
    private lateinit var landNightFlowBaseColor: Texture
    private lateinit var normal: Texture
    private lateinit var particleMaterial: Material
    private lateinit var particleMaterialInstance: MaterialInstance
    private lateinit var quadDayColor: Texture
    private lateinit var quadMaterial: Material
    private lateinit var quadMaterialInstance: MaterialInstance
    private lateinit var quadNightColor: Texture
    private lateinit var skyPlaneBaseColor: Texture
    private lateinit var skyPlaneMaterial: Material
    private lateinit var skyPlaneMaterialInstance: MaterialInstance
    private lateinit var skyPlaneNoise: Texture
    private lateinit var texCloud: Texture
    private lateinit var waterMaterial: Material
    private lateinit var waterMaterialInstance: MaterialInstance
    private var mContext: Context
    /**
     * Used only on API 30 and above, where the display must come from a context tied to a display.
     */
    private var mDisplayContext: Context

    private fun materialToDestroy() {
        val materialToDestroy = ArrayList<Material>()
        // Each lateinit field is checked first, because reading one that was never assigned
        // throws. This lets teardown run after a partial load.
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
                // A zero native handle is skipped rather than passed to the engine. The try/catch
                // keeps one failing destroy from stopping the rest of the list.
                if (material.nativeObject != 0L) {
                    engine.destroyMaterial(material)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Filament expects every material instance to be destroyed before the material it was created
     * from. Run this before materialToDestroy.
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
        // Same rule as for materials: zero handles are skipped, and failures are printed and the
        // loop goes on.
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
        // Textures are released individually, and none is assumed to be freed along with a
        // material.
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
            // getRealMetrics fills this DisplayMetrics object in place, and its width and height
            // are read afterwards.
            val displayMetrics = mContext.resources.displayMetrics
            // The method lookup runs on every API level, so a failed lookup throws before the
            // version check.
            val method = Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics::class.java)
            // Context.getDisplay exists from API 30. Older levels go through
            // WindowManager.defaultDisplay instead.
            if (Build.VERSION.SDK_INT >= 30) {
                val display = mDisplayContext.display
                // The !! throws if the context has no display. That failure lands in the catch
                // below, like any other.
                method.invoke(display!!, displayMetrics)
            } else {
                (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(displayMetrics)
            }
            widthPixels = displayMetrics.widthPixels
            heightPixels = displayMetrics.heightPixels
        } catch (e: Throwable) {
            // Every failure here, including reflection errors and the null display, leaves through
            // this single rethrow.
            throw rethrow<RuntimeException>(e)
        }
        // The result is ordered by size, not by rotation. Both 1080x2400 and 2400x1080 give (1080,
        // 2400), and a square screen is returned unchanged.
        return if (widthPixels > heightPixels) Pair(heightPixels, widthPixels) else Pair(
            widthPixels,
            heightPixels
        )
    }
}
