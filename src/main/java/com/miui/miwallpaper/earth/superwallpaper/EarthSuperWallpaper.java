/*
 * Earth wallpaper service that hands out a fresh engine on each request; the engine logs creation
 * and destruction, then defers to BaseEarthMreEngine.
 */
package com.miui.miwallpaper.earth.superwallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class EarthSuperWallpaper extends BaseEarthSuperWallpaper {

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Unlike the preview service, this writes no log line.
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
