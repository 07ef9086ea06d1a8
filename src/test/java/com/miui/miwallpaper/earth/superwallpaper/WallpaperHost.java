package com.miui.miwallpaper.earth.superwallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.miui.miwallpaper.UIDarkModeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrace;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the host's part for one wallpaper (creates the service, attaches its engine to
 * a surface and shows it), then plays the events given, printing the wallpaper's log and, after
 * each event, the last frame the renderer stand-in drew.
 * <pre>
 * mvn -q test -Dtest=WallpaperHost -Dwallpaper=earth|preview -Devents="wait 1000;command android.wallpaper.wakingup;wait 2000"
 * </pre>
 * Events, ';'-separated: show, hide, wait MS, command ACTION [X Y Z] [KEY=VALUE ...],
 * broadcast ACTION [KEY=VALUE ...], offset X_OFFSET, night on|off, state aod|lock|desk,
 * setting NAME VALUE, package NAME VERSION_CODE, preview open|close, display QUALIFIERS, dump, destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
    static final String FRAME_TAG = "FilamentStandIn";
    static final int WIDTH = 1080;
    static final int HEIGHT = 2400;

    ServiceController<? extends BaseEarthSuperWallpaper> controller;
    BaseEarthSuperWallpaper service;
    WallpaperService.Engine engine;
    final HostSurfaceHolder holder = new HostSurfaceHolder();
    WallpaperService.Engine previewEngine;
    final HostSurfaceHolder previewHolder = new HostSurfaceHolder();

    @Test
    public void run() {
        List<String> events = new ArrayList<>();
        for (String event : System.getProperty("events", "").split(";")) {
            if (!event.trim().isEmpty()) {
                events.add(event.trim());
            }
        }
        // Device events at the head of the list set the device up before the wallpaper starts.
        while (!events.isEmpty() && device(events.get(0).split("\\s+"))) {
            System.out.println("== " + events.remove(0));
        }
        WallpaperHost host = start("preview".equals(System.getProperty("wallpaper", "earth")));
        int printed = printLog(0, "started");
        for (String event : events) {
            host.play(event);
            printed = printLog(printed, event);
        }
    }

    /** Prints the log lines from index {@code from} on, then the last frame drawn. */
    private static int printLog(int from, String event) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(from, logs.size())) {
            if (!item.tag.equals(FRAME_TAG) && !item.tag.equals("ShadowTrace")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("== " + event + " -> " + lastFrame());
        return logs.size();
    }

    /** Creates the service and engine as the host does, attached to a surface and visible. */
    static WallpaperHost start(boolean preview) {
        WallpaperHost host = new WallpaperHost();
        // Frames come from the main looper's clock, 16 ms apart, as wait steps it.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // A device's tracing takes a section begun twice; Robolectric's throws unless told not to.
        ShadowTrace.doNotUseSetCrashOnIncorrectUsage(false);
        // Each start is a fresh process, with a fresh dark mode helper.
        ReflectionHelpers.setStaticField(UIDarkModeHelper.class, "sInstance", null);
        Class<? extends BaseEarthSuperWallpaper> cls = preview
                ? EarthPreviewSuperWallpaper.class : EarthSuperWallpaper.class;
        // The live wallpaper set on the device is the one shown, unless it is only previewed.
        ShadowHostWallpaperManager.sLiveWallpaper =
                preview ? null : new ComponentName(RuntimeEnvironment.getApplication(), cls);
        host.controller = Robolectric.buildService(cls).create();
        host.service = host.controller.get();
        host.engine = open(host.service, host.holder, preview);
        shadowOf(getMainLooper()).idle();
        return host;
    }

    /** Creates an engine of the service, attached to the holder's new surface, and shows it. */
    static WallpaperService.Engine open(WallpaperService service, HostSurfaceHolder holder, boolean preview) {
        WallpaperService.Engine engine = service.onCreateEngine();
        attach(service, engine, preview);
        engine.onCreate(holder);
        holder.surface = new Surface();
        engine.onSurfaceCreated(holder);
        for (SurfaceHolder.Callback callback : holder.callbacks()) {
            callback.surfaceCreated(holder);
        }
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        for (SurfaceHolder.Callback callback : holder.callbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        }
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Destroys the engine's surface and then the engine. */
    static void close(WallpaperService.Engine engine, HostSurfaceHolder holder) {
        for (SurfaceHolder.Callback callback : holder.callbacks()) {
            callback.surfaceDestroyed(holder);
        }
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
    }

    /**
     * What Engine.attach() would set: Robolectric cannot run attach() (it talks to the window
     * session), so the engine's wrapper (read by isPreview()) and display context are set here.
     */
    static void attach(WallpaperService service, WallpaperService.Engine engine, boolean preview) {
        Display display = service.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        Context displayContext = service.createDisplayContext(display)
                .createWindowContext(WindowManager.LayoutParams.TYPE_WALLPAPER, null);
        // The wrapper's constructor would register with the window manager: allocate it without.
        Object wrapper = allocate("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(wrapper, "mDisplay", display);
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine", wrapper);
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDisplay", display);
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDisplayContext", displayContext);
    }

    private static Object allocate(String className) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return unsafeClass.getMethod("allocateInstance", Class.class).invoke(field.get(null),
                    Class.forName(className, false, WallpaperService.class.getClassLoader()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device state the helpers read: aod (dozing, locked), lock (on, locked) or desk (on, unlocked). */
    static void setDeviceState(String state) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDisplay display = Shadow.extract(app.getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY));
        display.setState(state.equals("aod") ? Display.STATE_DOZE : Display.STATE_ON);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(!state.equals("desk"));
    }

    static void installPackage(String name, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.setLongVersionCode(versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Steps the main looper's clock in frames of 16 ms. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static String lastFrame() {
        List<ShadowLog.LogItem> frames = ShadowLog.getLogsForTag(FRAME_TAG);
        return frames.isEmpty() ? "none" : frames.get(frames.size() - 1).msg;
    }

    /** Plays a device event (state, setting, package); false for any other event. */
    static boolean device(String[] w) {
        switch (w[0]) {
            case "state":
                setDeviceState(w[1]);
                return true;
            case "setting":
                Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), w[1], w[2]);
                return true;
            case "package":
                installPackage(w[1], Long.parseLong(w[2]));
                return true;
            default:
                return false;
        }
    }

    void play(String event) {
        String[] w = event.split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        switch (w[0]) {
            case "state":
            case "setting":
            case "package":
                device(w);
                break;
            case "show":
                engine.onVisibilityChanged(true);
                break;
            case "hide":
                engine.onVisibilityChanged(false);
                break;
            case "wait":
                idle(Long.parseLong(w[1]));
                break;
            case "command": {
                int[] xyz = new int[3];
                Bundle extras = new Bundle();
                int n = 0;
                for (int i = 2; i < w.length; i++) {
                    if (w[i].contains("=")) {
                        String[] kv = w[i].split("=", 2);
                        if (kv[1].equals("true") || kv[1].equals("false")) {
                            extras.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
                        } else if (kv[1].contains(".")) {
                            extras.putFloat(kv[0], Float.parseFloat(kv[1]));
                        } else {
                            extras.putInt(kv[0], Integer.parseInt(kv[1]));
                        }
                    } else if (n < 3) {
                        xyz[n++] = Integer.parseInt(w[i]);
                    }
                }
                engine.onCommand(w[1], xyz[0], xyz[1], xyz[2], extras, false);
                break;
            }
            case "broadcast": {
                Intent intent = new Intent(w[1]);
                for (int i = 2; i < w.length; i++) {
                    String[] kv = w[i].split("=", 2);
                    if (kv[1].equals("true") || kv[1].equals("false")) {
                        intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                    } else if (kv[1].contains(",")) {
                        String[] parts = kv[1].split(",");
                        int[] values = new int[parts.length];
                        for (int j = 0; j < parts.length; j++) {
                            values[j] = Integer.parseInt(parts[j]);
                        }
                        intent.putExtra(kv[0], values);
                    } else {
                        intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                    }
                }
                app.sendBroadcast(intent);
                break;
            }
            case "offset":
                engine.onOffsetsChanged(Float.parseFloat(w[1]), 0f, 0.25f, 0f, 0, 0);
                break;
            case "night": {
                RuntimeEnvironment.setQualifiers(w[1].equals("on") ? "+night" : "+notnight");
                Configuration configuration = app.getResources().getConfiguration();
                app.onConfigurationChanged(configuration);
                service.onConfigurationChanged(configuration);
                break;
            }
            case "dump": {
                PrintWriter writer = new PrintWriter(System.out);
                service.dump(null, writer, new String[0]);
                writer.flush();
                break;
            }
            case "preview":
                // A preview engine in the same service beside the wallpaper's own, as a picker opens it.
                if (w[1].equals("open")) {
                    previewEngine = open(service, previewHolder, true);
                } else {
                    previewEngine.onVisibilityChanged(false);
                    close(previewEngine, previewHolder);
                }
                break;
            case "display":
                ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, w[1]);
                break;
            case "destroy":
                close(engine, holder);
                controller.destroy();
                break;
            default:
                throw new IllegalArgumentException("unknown event: " + event);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The wallpaper window's surface, WIDTH x HEIGHT. */
    static class HostSurfaceHolder implements SurfaceHolder {
        private final List<Callback> mCallbacks = new ArrayList<>();
        /** None until the window's surface is created, as on a device. */
        Surface surface;
        /** The size last given to setFixedSize. */
        int fixedWidth;
        int fixedHeight;

        List<Callback> callbacks() {
            return new ArrayList<>(mCallbacks);
        }

        @Override public void addCallback(Callback callback) { mCallbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { mCallbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { fixedWidth = width; fixedHeight = height; }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
        @Override public Surface getSurface() { return surface; }
    }
}
