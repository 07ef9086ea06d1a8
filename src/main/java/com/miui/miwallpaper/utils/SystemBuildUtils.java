/*
 * Tells whether the running platform's SDK level is Android 14's or later.
 */
package com.miui.miwallpaper.utils;

import android.os.Build;

public class SystemBuildUtils {

    /** Android 14 (U) or later. */
    public static boolean isAndroidUAtLeast() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
