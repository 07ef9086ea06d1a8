package com.miui.miwallpaper.basesuperwallpaper;

import android.content.Context;
import android.provider.Settings;

public class SuperWallpaperUtils {
    /** Settings.Secure, followed by the wallpaper's class name: its saved desk position, 0 by default. */
    private static final String SETTING_HOME_POSITION = "super_wallpaper_home_position_";
    /** Settings.Secure: the AOD position (screen y in pixels) last sent to the always-on display. */
    private static final String SETTING_AOD_POSITION = "super_wallpaper_aod_position";

    public static int getSuperWallpaperHomePosition(Context context, String wallpaperClassName) {
        return Settings.Secure.getInt(context.getContentResolver(), SETTING_HOME_POSITION + wallpaperClassName, 0);
    }

    public static boolean setSuperWallpaperPosition(Context context, int pos) {
        return Settings.Secure.putInt(context.getContentResolver(), SETTING_AOD_POSITION, pos);
    }
}
