package com.miui.miwallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.miwallpaper.baselib.utils.WallpaperAuthorityUtils;

public class MiuiWallpaperManager {
    private static final String TYPE_SUPER_WALLPAPER = "super_wallpaper";
    private static final String TYPE_LIVE = "live";
    private static final String TYPE_IMAGE = "image";

    public interface MiuiWallpaperManagerCallback {
        void onMiuiWallpaperInitialized(MiuiWallpaperManager manager);
    }

    private final Context mContext;

    private MiuiWallpaperManager(Context context) {
        mContext = context;
    }

    /** Hands a manager to the callback on the main thread, after the caller has returned. */
    public static void init(Context context, MiuiWallpaperManagerCallback callback) {
        final MiuiWallpaperManager manager = new MiuiWallpaperManager(context);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMiuiWallpaperInitialized(manager));
    }

    /**
     * "super_wallpaper" when the live wallpaper set for that screen (WallpaperManager.FLAG_SYSTEM or
     * FLAG_LOCK) is one of this app's wallpaper services, "live" for another live wallpaper,
     * "image" for none.
     */
    public String getMiuiWallpaperType(int which) {
        WallpaperManager manager = WallpaperManager.getInstance(mContext);
        WallpaperInfo info = which == WallpaperManager.FLAG_LOCK
                ? WallpaperAuthorityUtils.getLockWallpaperInfo(manager) : manager.getWallpaperInfo();
        if (info == null) {
            return TYPE_IMAGE;
        }
        return mContext.getPackageName().equals(info.getPackageName()) ? TYPE_SUPER_WALLPAPER : TYPE_LIVE;
    }
}
