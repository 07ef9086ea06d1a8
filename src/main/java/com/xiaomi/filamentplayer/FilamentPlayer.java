/*
 * Supplies the base for a renderer that draws into a host surface. init stores the app context,
 * the surface holder and a display context, then passes them to onInit for subclasses to extend.
 * The lifecycle and messaging methods have empty bodies here, so a subclass supplies their
 * behaviour. getRealWidthAndHeightPixels reads mContext, and on R and above mDisplayContext, so
 * init must have run before it is called.
 */
package com.xiaomi.filamentplayer;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FilamentPlayer {

    /**
     * Set only by init. If the no-argument constructor is used and init is never called, these
     * stay null and getRealWidthAndHeightPixels fails with a NullPointerException.
     */
    private Context mContext;
    private SurfaceHolder mSurfaceHolder;
    private Context mDisplayContext;
    /**
     * Public state flags that all start false and are set directly by callers.
     */
    public boolean isPreview = false;
    public boolean isPowerSaveMode = false;
    public boolean isLowMemory = false;
    public boolean lowLoadMode = false;
    public boolean isLandscape = false;

    public static final String traceTagFPS20 = "Fluency_Test:refresh_rate_range:20";
    public static final String traceTagFPS30 = "Fluency_Test:refresh_rate_range:30";
    public static final String traceTagFPS40 = "Fluency_Test:refresh_rate_range:40";
    public static final String traceTagFPS60 = "Fluency_Test:refresh_rate_range:60";
    public static final String traceTagFPS120 = "Fluency_Test:refresh_rate_range:120";

    public static final String EVENT_SYSRES = "SysRes_";
    public static final String EVENT_IS_PREVIEW = "IsPreview_";
    public static final String EVENT_REFRESH = "Refresh_";
    public static final String EVENT_IS_POWER_SAVE_MODE = "IsPowerSaveMode_";
    public static final String EVENT_IS_LANDSCAPE = "IsLandscape_";
    public static final String EVENT_LAND = "Land_";

    //AOD
    public static final String EVENT_AOD = "AOD";
    public static final String EVENT_NIGHT = "Night";
    public static final String EVENT_DAY = "Day";
    public static final String EVENT_FORCE_AOD = "ForceAOD";
    public static final String EVENT_AOD_OFFSET = "AODOffset";
    public static final String EVENT_CLOUD_ON_OFF = "CloudOnOff";
    //Desk
    public static final String EVENT_DESK = "Desk";
    public static final String EVENT_CLOSE_FOLDER = "ZoomOut";
    public static final String EVENT_OPEN_FOLDER = "ZoomIn";
    public static final String EVENT_DESK_OFFSET = "Offset_";
    public static final String EVENT_MOON_PHASE = "Phrase_";
    //Lock
    public static final String EVENT_LOCK = "Lock";
    public static final String EVENT_FORCE_STATIC_AOD = "ForceStaticAOD";
    public static final String EVENT_FORCE_STATIC_DESK = "ForceStaticDesk";
    public static final String EVENT_FORCE_STATIC_LOCK = "ForceStaticLock";
    public static final String EVENT_FORCE_DESK = "ForceLand";
    public static final String EVENT_FORCE_LOCK = "ForceLock";

    public static final String EVENT_FORCE_STATIC_AOD_OFFSET = "ForceStaticAODOffset_";
    public static final String EVENT_LAND0 = "Land_0";
    public static final String EVENT_AOD0 = "AOD_0";
    public static final String EVENT_AOD1 = "AOD_1";
    public static final String EVENT_AOD2 = "AOD_2";
    public static final String EVENT_SUNRISE_3OS = "Sunrise30s";
    /**
     * 保存context与SurfaceHolder，并回调onInit
     * @param context context
     * @param holder 外部SurfaceHolder
     * @param displayContext displayContext
     */
    protected void init(Context context, SurfaceHolder holder, Context displayContext) {
        // The fields are assigned before onInit runs, so a subclass's onInit can already call
        // getRealWidthAndHeightPixels.
        mContext = context;
        mDisplayContext = displayContext;
        mSurfaceHolder = holder;

        onInit(context, holder, displayContext);
    }

    /**
     * 初始化回调，由子类实现
     * @param context context
     * @param holder 外部SurfaceHolder
     * @param displayContext displayContext
     */
    protected void onInit(Context context, SurfaceHolder holder, Context displayContext) {
    }

    public FilamentPlayer() {
    }

    /**
     * init calls the overridable onInit while this superclass constructor runs, which is before
     * the subclass's field initializers and constructor body. Subclass fields are therefore still
     * at their defaults inside onInit.
     */
    public FilamentPlayer(Context context, SurfaceHolder holder, Context displayContext) {
        init(context, holder, displayContext);
    }

    /**
     * release
     * */
    public void destroy() {
    }

    /**
     *
     * displayChanged
     * */
    public void displayChanged(int DisplayID, SurfaceHolder holder) {
    }

    /**
     *
     * pause
     * */
    public void pause() {

    }

    /**
     *
     * resume
     * */
    public void resume() {
    }

    /**
     *
     * lowMemory
     * */
    public void lowMemory() {

    }

    /**
     *
     * quit
     * */
    public void quit() {
    }

    /**
     *
     * sendMessage
     * @param msg 外部发送的消息
     * */
    public void sendMessage(String msg) {

    }

    /**
     * 获取宽高
     * 返回的first一定是较短边（竖屏宽），second一定是较长边
     */
    public Pair<Integer, Integer> getRealWidthAndHeightPixels() {
        // Every branch below assigns both values before the final swap, or else returns early.
        int widthPixels;
        int heightPixels;
        // dm is a copy of the app's metrics, so the reflective call on R and above fills the copy
        // and leaves the app's own untouched. Its values are the fallback if any reflective step
        // fails.
        DisplayMetrics dm = new DisplayMetrics();
        dm.setTo(mContext.getResources().getDisplayMetrics());
        try {
            // On R and above the real size of the display tied to mDisplayContext is read
            // reflectively into dm. If reflection fails, the catch leaves dm holding the app
            // metrics copied above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Class<?> c = Class.forName("android.view.Display");
                c.getMethod("getRealMetrics", DisplayMetrics.class).invoke(mDisplayContext.getDisplay(), dm);
                widthPixels = dm.widthPixels;
                heightPixels = dm.heightPixels;
            } else {
                // Below R the size comes from the window manager's default display rather than
                // from mDisplayContext.
                Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                // On these older versions getRawWidth and getRawHeight are looked up by
                // reflection. Any exception falls back to getMetrics, which is not the real size.
                // This branch returns early and does its own short/long ordering.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {// 4.2之前的版本
                    try {
                        Method mRawWidth = Display.class.getMethod("getRawWidth");
                        Method mRawHeight = Display.class.getMethod("getRawHeight");
                        widthPixels = (Integer) mRawWidth.invoke(display);
                        heightPixels = (Integer) mRawHeight.invoke(display);
                    } catch (Exception e) {
                        display.getMetrics(dm);
                        widthPixels = dm.widthPixels;
                        heightPixels = dm.heightPixels;
                    }
                    // For example, a raw 480 x 800 result gives (480, 800), and so does 800 x 480.
                    return new Pair<>(Math.min(widthPixels, heightPixels), Math.max(widthPixels, heightPixels));
                }
                // A separate metrics object is filled here, so dm keeps the app values.
                DisplayMetrics dm1 = new DisplayMetrics();
                display.getRealMetrics(dm1);
                widthPixels = dm1.widthPixels;
                heightPixels = dm1.heightPixels;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            widthPixels = dm.widthPixels;
            heightPixels = dm.heightPixels;
        }
        // The pair is normalised to (shorter, longer). For example, landscape metrics of 2400 x
        // 1080 become (1080, 2400). Equal sides are left unchanged.
        if (widthPixels > heightPixels) {
            int temp = widthPixels;
            widthPixels = heightPixels;
            heightPixels = temp;
        }
        return new Pair<>(widthPixels, heightPixels);
    }


}
