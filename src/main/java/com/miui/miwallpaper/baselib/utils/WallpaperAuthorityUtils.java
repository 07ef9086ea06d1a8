package com.miui.miwallpaper.baselib.utils;

import android.app.WallpaperManager;
import android.content.Context;

public class WallpaperAuthorityUtils {

    /** Whether the lock screen shows a live wallpaper. */
    public static boolean isThemeLockLiveWallpaper(Context context) {
        return WallpaperManager.getInstance(context).getWallpaperInfo(WallpaperManager.FLAG_LOCK) != null;
    }
}
