package com.miui.miwallpaper.baselib.utils;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;

import com.miui.miwallpaper.utils.SystemBuildUtils;

public class WallpaperAuthorityUtils {

    /** Whether the lock screen shows a live wallpaper. */
    public static boolean isThemeLockLiveWallpaper(Context context) {
        return getLockWallpaperInfo(WallpaperManager.getInstance(context)) != null;
    }

    /**
     * The live wallpaper the lock screen shows: the home screen's when the lock screen has no
     * wallpaper of its own, and below API 34, where getWallpaperInfo(int) takes a user id.
     */
    public static WallpaperInfo getLockWallpaperInfo(WallpaperManager manager) {
        return !SystemBuildUtils.isAndroidUAtLeast() || manager.getWallpaperId(WallpaperManager.FLAG_LOCK) < 0
                ? manager.getWallpaperInfo() : manager.getWallpaperInfo(WallpaperManager.FLAG_LOCK);
    }
}
