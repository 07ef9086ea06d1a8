package com.miui.miwallpaper.basesuperwallpaper;

import android.content.Context;
import android.provider.Settings;

public class SuperWallpaperHelper {
    /** Settings.Secure: the render resolution scale of the super wallpaper, 1 by default. */
    private static final String SETTING_RES_SCALE = "super_wallpaper_res_scale";

    public static float getResScale(Context context) {
        return Settings.Secure.getFloat(context.getContentResolver(), SETTING_RES_SCALE, 1.0f);
    }
}
