/*
 * Keeps one process-wide listener on the application's configuration and passes night-mode changes
 * to registered callbacks. getInstance finds the Application reflectively through
 * ActivityThread.currentApplication, reads the starting mode and registers the helper for
 * configuration changes. onConfigurationChanged compares the night bit with the stored mode and
 * calls the callbacks only when it flips.
 */
package com.miui.miwallpaper;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import com.miui.miwallpaper.utils.ReflectionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the UI night mode of the application's configuration and tells its callbacks when it
 * changes.
 */
public class UIDarkModeHelper implements ComponentCallbacks {

    public interface CallBack {
        void onDarkModeChanged(boolean isNightMode);
    }

    private static UIDarkModeHelper sInstance;

    private final List<CallBack> mCallbacks = new ArrayList<>();
    private boolean mNightMode;

    private UIDarkModeHelper(Application application) {
        mNightMode = isNightMode(application.getResources().getConfiguration());
        application.registerComponentCallbacks(this);
    }

    public static synchronized UIDarkModeHelper getInstance() {
        if (sInstance == null) {
            // Any failure here becomes IllegalStateException and leaves sInstance null, so the
            // next call tries again. That includes a failed reflective call, a cast failure, or a
            // null application reaching the constructor.
            try {
                Application application = (Application) ReflectionHelper.invoke(
                        Class.forName("android.app.ActivityThread"), null, "currentApplication", new Class[0]);
                sInstance = new UIDarkModeHelper(application);
            } catch (Exception e) {
                throw new IllegalStateException("no application", e);
            }
        }
        return sInstance;
    }

    /** Adds the callback once; with notifyNow it is told the current mode at once. */
    public void addCallback(CallBack callback, boolean notifyNow) {
        // contains compares with equals, so a callback already present is not added twice, but
        // notifyNow still calls it.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
        if (notifyNow) {
            callback.onDarkModeChanged(mNightMode);
        }
    }

    public void removeCallback(CallBack callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean nightMode = isNightMode(newConfig);
        if (nightMode == mNightMode) {
            return;
        }
        mNightMode = nightMode;
        // Iterating over a copy lets a callback add or remove callbacks during the dispatch
        // without a ConcurrentModificationException.
        for (CallBack callback : new ArrayList<>(mCallbacks)) {
            callback.onDarkModeChanged(nightMode);
        }
    }

    @Override
    public void onLowMemory() {
    }

    private static boolean isNightMode(Configuration configuration) {
        // Only UI_MODE_NIGHT_YES counts, so NIGHT_NO and NIGHT_UNDEFINED both read as day. For
        // example, uiMode 0x21 (normal type, night yes) masks to 0x20 and gives true.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
