/*
 * Checks AnimatorControl against hand-worked values: easing curves, the day fraction used as time
 * scale, wrapping of angles in degrees, and the spring interpolator. JUnit builds a new instance
 * for each test, so each test starts with a fresh control.
 */
package com.miui.mrengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.filament.utils.Float3;

import org.junit.Test;

import java.time.LocalTime;

public class AnimatorControlTest {
    private final AnimatorControl control = new AnimatorControl();

    @Test
    public void easingsThePlayerCallsFollowTheirPowerAndForm() {
        // 0.4 leaves 0.6 to go; squared that is 0.36, so quadOut gives 0.64.
        assertEquals(1f - 0.36f, control.quadOut(0.4f), 1e-6f);
        assertEquals(0.16f, control.quadIn(0.4f), 1e-6f);
        // 0.8 leaves 0.2, and 0.2 to the fourth power is 0.0016.
        assertEquals(1f - 0.0016f, control.quartOut(0.8f), 1e-6f);
        assertEquals(0.0625f, control.quartIn(0.5f), 1e-6f);
        assertEquals((float) Math.sin(Math.PI / 4), control.sinOut(0.5f), 1e-6f);
        assertEquals(1f - (float) Math.cos(Math.PI / 4), control.sinIn(0.5f), 1e-6f);
        assertEquals(0.5f * (1f - (float) Math.cos(Math.PI / 4)), control.sinInOut(0.25f), 1e-6f);
        // in over the first half, out over the second
        assertEquals(0.0625f, control.cubicInOut(0.25f), 1e-6f);
        // At 0.75 the out half mirrors the in half, so the result is 1 minus 0.0625.
        assertEquals(0.9375f, control.cubicInOut(0.75f), 1e-6f);
    }

    @Test
    public void timeScaleFollowsForceDayThenAutoTime() {
        control.setTimeScale(0.2f);

        control.setAutoTime(true);
        float expected = LocalTime.now().toSecondOfDay() / 86400f;
        // The tolerance is two seconds of a day, so the clock can tick between reading the time
        // here and reading it in the control.
        assertEquals(expected, control.getTimeScale(), 2f / 86400f);

        control.setForceDay(true);
        // Forcing day pins the scale at noon, 0.5, and turns auto time off.
        assertEquals(0.5f, control.getTimeScale(), 0f);
        assertFalse(control.isAutoTime());
    }

    @Test
    public void periodsWrapDegrees() {
        // -450 plus two turns gives 270, and 725 minus two turns gives 5.
        assertEquals(270f, control.peroid(-450f), 0f);
        assertEquals(5f, control.peroid(725f), 0f);
        assertEquals(new Float3(330f, 350f, 5f), control.periodRotation(new Float3(-30f, -10f, 5f)));
        // The inverse maps into about -180 to 180: 270 and 600 each lose one turn, and 180 stays
        // as it is.
        assertEquals(new Float3(-90f, 240f, 180f), control.periodRotationInv(new Float3(270f, 600f, 180f)));
    }

    @Test
    public void springStartsAtZeroAndSettlesAtOne() {
        AnimatorControl.Spring spring = new AnimatorControl.Spring();
        assertEquals(0f, spring.getInterpolation(0f), 1e-6f);
        assertEquals(1f, spring.getInterpolation(1f), 0.01f);
        // Under-damped: it overshoots on the way.
        float max = 0f;
        // 101 samples from 0 to 1 are enough to catch the peak past 1.
        for (int i = 0; i <= 100; i++) {
            max = Math.max(max, spring.getInterpolation(i / 100f));
        }
        assertEquals(true, max > 1f);
    }
}
