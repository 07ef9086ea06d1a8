/*
 * Earth wallpaper service that logs when its engine is requested. Its engine logs creation and
 * destruction before handing each one to BaseEarthMreEngine.
 */
package com.miui.miwallpaper.earth.superwallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class EarthPreviewSuperWallpaper extends BaseEarthSuperWallpaper {


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public WallpaperService.Engine onCreateEngine() {
        Log("SuperWallpaper Engine onCreateEngine");
        // A new engine is returned on every call, so each wallpaper instance gets its own.
        return new EarthEngine();
    }


    class EarthEngine extends BaseEarthMreEngine {
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Log("Create");
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            Log("Destroy");
            super.onDestroy();
        }
    }

}
