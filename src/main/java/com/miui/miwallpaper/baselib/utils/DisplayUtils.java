package com.miui.miwallpaper.baselib.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class DisplayUtils {

    /**
     * 1 while the screen is off, 2 while it shows the always-on display (dozing), 3 while it is on
     * and the keyguard is locked, 4 while it is on and unlocked (the desk).
     */
    public static int getDisplayState(Context context) {
        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        int state = display.getState();
        if (state == Display.STATE_DOZE || state == Display.STATE_DOZE_SUSPEND) {
            return 2;
        }
        if (state == Display.STATE_OFF) {
            return 1;
        }
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        return keyguardManager.isKeyguardLocked() ? 3 : 4;
    }
}
