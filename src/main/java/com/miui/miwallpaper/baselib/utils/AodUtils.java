package com.miui.miwallpaper.baselib.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AodUtils {
    /** Settings.Secure: 1 while the always-on display is on. */
    private static final String SETTING_AOD = "doze_always_on";
    /** Settings.Secure: 1 while the always-on display shows this wallpaper. */
    private static final String SETTING_AOD_SUPER_WALLPAPER = "aod_using_super_wallpaper";

    /**
     * Screen height fractions of the AOD positions 0, 1 and 2: the heights at which the player's
     * AOD offset curve puts the earth of its AOD_0, AOD_1 and AOD_2 poses.
     */
    private static final float[] AOD_Y_FRACTIONS = {0.4f, 0.5f, 0.6f};

    public static boolean isAodOpened(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), SETTING_AOD, 0) == 1;
    }

    public static boolean isAodUsingSuperWallpaperStyle(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), SETTING_AOD_SUPER_WALLPAPER, 0) == 1;
    }

    public static int getNextUnityAodYPos(int currentPos) {
        return (currentPos + 1) % AOD_Y_FRACTIONS.length;
    }

    public static int getNextAodYPos(Context context, int unityPos) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        int height = Math.max(metrics.widthPixels, metrics.heightPixels);
        return (int) (height * AOD_Y_FRACTIONS[unityPos]);
    }
}
