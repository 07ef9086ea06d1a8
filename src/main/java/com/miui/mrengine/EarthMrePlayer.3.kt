package com.miui.mrengine

import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler

class EarthMrePlayer {
    /**
     * Every lateinit field except skyPlaneMaterialInstance must be assigned before
     * populateParameter runs; otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var earthMaterialInstance: MaterialInstance
    private lateinit var atomMaterialInstance: MaterialInstance
    private lateinit var skyPlaneMaterial: Material
    private lateinit var skyPlaneMaterialInstance: MaterialInstance
    private lateinit var sampler: TextureSampler
    private lateinit var baseColor: Texture
    private lateinit var normal: Texture
    private lateinit var cloud: Texture
    private lateinit var earthLightTex: Texture
    private lateinit var earthNightTex: Texture
    private lateinit var skyPlaneBaseColor: Texture
    private lateinit var skyPlaneNoise: Texture
    /**
     * Read once, when the sky-plane instance is filled; later changes to this field reach the
     * material only if "exposure" is set again.
     */
    private var realTimeSkyPlaneExposure: Float = 0f

    // Fills the Earth, atmosphere and sky-plane material instances with their
    // textures and parameter values.
    private fun populateParameter() {
        // All textures, including the sky-plane ones, share this single sampler.
        earthMaterialInstance.setParameter("baseColor", baseColor, sampler)
        earthMaterialInstance.setParameter("normal", normal, sampler)
        earthMaterialInstance.setParameter("cloudTex", cloud, sampler)
        earthMaterialInstance.setParameter("lightTex", earthLightTex, sampler)
        earthMaterialInstance.setParameter("nightTex", earthNightTex, sampler)
        // Four-float calls fill four-component parameters; single floats fill scalar ones.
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
        // timeNow is sampled only at this call and is not refreshed by this method. The atmosphere
        // instance gets its own getTimeScale() call below, so the two values are not guaranteed to
        // match.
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
        // The sky-plane instance is created here rather than passed in, so it must come before the
        // setParameter calls that follow. Each call replaces it with a fresh instance, so values
        // set on the previous one are not carried over.
        skyPlaneMaterialInstance = skyPlaneMaterial.createInstance()
        skyPlaneMaterialInstance.setParameter("skyPlaneBaseColor", skyPlaneBaseColor, sampler)
        skyPlaneMaterialInstance.setParameter("skyPlaneNoise", skyPlaneNoise, sampler)
        skyPlaneMaterialInstance.setParameter("tint", 0f, 0f, 0f, 1.0f)
        skyPlaneMaterialInstance.setParameter("exposure", realTimeSkyPlaneExposure)
    }

}
