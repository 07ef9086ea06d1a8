/*
 * Checks EarthData's blending helpers with small worked inputs: a component-wise mix, a layer
 * alpha inside a window and a per-land scale.
 */
package com.miui.sample_miui_demo_earth;

import static org.junit.Assert.assertEquals;

import com.google.android.filament.utils.Float3;

import org.junit.Test;

public class EarthDataTest {
    private final EarthData data = new EarthData();

    @Test
    public void lerp3MixesEachComponent() {
        // A quarter of the way from zero to (2, 4, 6) is (0.5, 1, 1.5).
        assertEquals(new Float3(0.5f, 1f, 1.5f), data.lerp3(new Float3(0f, 0f, 0f), new Float3(2f, 4f, 6f), 0.25f));
    }

    @Test
    public void landMidAlphaRisesThenFalls() {
        // Outside the 0.2 to 0.9 window the alpha is 0, and both points inside it give 0.5, the
        // second argument.
        assertEquals(0f, data.getLandMidLayerAlpha(0.1f, 0.5f, 0.2f, 0.9f), 1e-6f);
        assertEquals(0.5f, data.getLandMidLayerAlpha(0.35f, 0.5f, 0.2f, 0.9f), 1e-6f);
        assertEquals(0.5f, data.getLandMidLayerAlpha(0.7f, 0.5f, 0.2f, 0.9f), 1e-6f);
        assertEquals(0f, data.getLandMidLayerAlpha(0.95f, 0.5f, 0.2f, 0.9f), 1e-6f);
    }

    @Test
    public void landScaleGrowsFromZoomStartToTheLandsFactor() {
        assertEquals(0.20005f, data.updateScale(0.6f, 1, 0.2f), 1e-6f);
        // land 3 is smaller
        assertEquals(0.23f, data.updateScale(1f, 3, 0.2f), 1e-6f);
    }
}
