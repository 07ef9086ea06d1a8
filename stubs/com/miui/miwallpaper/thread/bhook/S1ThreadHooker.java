/*
 * Stand-in for the native thread hook: the real one hooks the render threads' creation and swap
 * buffers in native code, which cannot run here. This one only keeps the listeners until
 * unhookThread() drops them; it reports no threads.
 */
package com.miui.miwallpaper.thread.bhook;

import com.miui.miwallpaper.thread.OnThreadCreateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class S1ThreadHooker {
    private static final List<OnThreadCreateListener> sListeners = new CopyOnWriteArrayList<>();

    public static void addOnThreadCreateListener(OnThreadCreateListener listener) {
        sListeners.add(listener);
    }

    public static void unhookThread() {
        sListeners.clear();
    }
}
