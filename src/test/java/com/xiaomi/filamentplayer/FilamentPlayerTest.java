/*
 * Checks that FilamentPlayer reports the real pixel size of the display its context was made for,
 * with the shorter side first, under Robolectric displays set by qualifiers.
 */
package com.xiaomi.filamentplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Pair;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class FilamentPlayerTest {

    private static Pair<Integer, Integer> size(int displayId) {
        Context context = RuntimeEnvironment.getApplication();
        Display display = context.getSystemService(DisplayManager.class).getDisplay(displayId);
        // The player is built with null as its second argument, and with a context for the chosen
        // display.
        return new FilamentPlayer(context, null, context.createDisplayContext(display)).getRealWidthAndHeightPixels();
    }

    @Test
    public void realSizeIsShorterSideFirst() {
        assertEquals(Pair.create(1080, 2400), size(Display.DEFAULT_DISPLAY));
        // Landscape makes the app's own metrics 2400 wide, yet the size still comes back as 1080
        // by 2400.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(Pair.create(1080, 2400), size(Display.DEFAULT_DISPLAY));
        // Another display's size leaves the app's own metrics as they were.
        assertEquals(Pair.create(360, 640), size(ShadowDisplayManager.addDisplay("w360dp-h640dp-mdpi")));
        // 2400 is the width in landscape, which is still in force.
        assertEquals(2400, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels);
    }
}
