package com.miui.miwallpaper.baselib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    /** The installed version code of the package, -1 when it is not installed. */
    public static long getVersionCode(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
