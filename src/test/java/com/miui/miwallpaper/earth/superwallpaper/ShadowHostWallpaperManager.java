package com.miui.miwallpaper.earth.superwallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's wallpaper service: which live wallpaper is set on the home screen. As on Android 14,
 * a lock screen that shows the home screen's wallpaper has no wallpaper of its own: its info is
 * null and its id is -1.
 * Robolectric 4.18.1's own WallpaperManager shadow needs an API 36 class, so this one replaces it
 * (named in robolectric.properties).
 */
@Implements(WallpaperManager.class)
public class ShadowHostWallpaperManager {
    static ComponentName sLiveWallpaper;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return getWallpaperInfo(WallpaperManager.FLAG_SYSTEM);
    }

    @Implementation
    protected int getWallpaperId(int which) {
        return which == WallpaperManager.FLAG_LOCK ? -1 : 1;
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo(int which) {
        if (sLiveWallpaper == null || which == WallpaperManager.FLAG_LOCK) {
            return null;
        }
        try {
            ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(
                    new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(sLiveWallpaper),
                    PackageManager.GET_META_DATA);
            return new WallpaperInfo(RuntimeEnvironment.getApplication(), service);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
