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

@RunWith(RobolectricTestRunner.class)
public class FilamentPlayerTest {

    private static Pair<Integer, Integer> size() {
        Context context = RuntimeEnvironment.getApplication();
        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        return new FilamentPlayer(context, null, context.createDisplayContext(display)).getRealWidthAndHeightPixels();
    }

    @Test
    public void realSizeIsShorterSideFirst() {
        assertEquals(Pair.create(1080, 2400), size());
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(Pair.create(1080, 2400), size());
    }
}
