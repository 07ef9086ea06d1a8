/*
 * Drives an EarthMrePlayer from a live wallpaper service by sending it string events for lock
 * screen, home screen position, AOD, previews, folders, icon drags and day or night. Screen and
 * keyguard changes arrive either as broadcasts to mBroadcastReceiver or, when
 * USE_COMMAND_NOTIFICATION is true, as wallpaper commands to the engine's onCommand. Most paths
 * resume the player, post the event about 100 ms later through mHandler, and schedule a delayed
 * MSG_UNITY_PAUSE that pauses it again. Every event goes out through sendFilamentMessage, which
 * records the state, can rewrite events into static variants, and follows each forwarded event
 * with preview and power-save flags. The player, surface holder, preview flag and resume flag live
 * on the service and are shared by all engines: the newest engine takes them over and gives them
 * back when it is destroyed.
 */
package com.miui.miwallpaper.earth.superwallpaper;

import android.annotation.SuppressLint;
import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.annotation.IntDef;

import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.UIDarkModeHelper;
import com.miui.miwallpaper.baselib.log.Logger;
import com.miui.miwallpaper.baselib.utils.AodUtils;
import com.miui.miwallpaper.baselib.utils.DisplayUtils;
import com.miui.miwallpaper.baselib.utils.PackageUtils;
import com.miui.miwallpaper.baselib.utils.WallpaperAuthorityUtils;
import com.miui.miwallpaper.basesuperwallpaper.SuperWallpaperHelper;
import com.miui.miwallpaper.basesuperwallpaper.SuperWallpaperUtils;
import com.miui.miwallpaper.thread.OnThreadCreateListener;
import com.miui.miwallpaper.thread.S1Thread;
import com.miui.miwallpaper.thread.bhook.S1ThreadHooker;
import com.miui.miwallpaper.utils.ReflectionHelper;
import com.miui.miwallpaper.utils.SystemBuildUtils;
import com.miui.mrengine.EarthMrePlayer;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BaseEarthSuperWallpaper extends WallpaperService {

    /**
     * Command actions that onCommand turns into player events or handlers; the public ones can
     * also be referenced from other classes.
     */
    public static final String ACTION_AOD = "action_aod";
    public static final String ACTION_DESK = "action_desk";
    public static final String ACTION_LAND = "action_land";
    public static final String ACTION_LOCK = "action_lock";
    public static final String ACTION_DESK_PREVIEW = "action_desk_preview";
    public static final String ACTION_RES_SCALE = "action_res_scale";
    public static final String ACTION_LOAD_ALL_LAND = "action_load_all_land";
    public static final String ACTION_CHANGE_FOCUS = "action_change_focus";

    public static final String ACTION_DRAG_ON = "action_drag_on";
    public static final String ACTION_DRAG_OFF = "action_drag_off";
    public static final String ACTION_ICON_MOVE = "action_icon_move";

    public static final String ACTION_FORCE_LOCK = "action_force_lock";
    public static final String ACTION_FORCE_DESK = "action_force_desk";
    public static final String ACTION_FORCE_AOD = "action_force_aod";

    private static final String ACTION_OPEN_FOLDER = "action_open_folder";
    private static final String ACTION_CLOSE_FOLDER = "action_close_folder";

    private static final String ACTION_OPEN_RECENT = "action_open_recent";
    private static final String ACTION_CLOSE_RECENT = "action_close_recent";

    private static final String ACTION_MSG_IN="action_msg_in";
    private static final String ACTION_MSG_OUT="acion_msg_out";
    /**
     * System wallpaper commands that onCommand routes to onWakeUp, onKeyguardGoingAway and
     * onGoingToSleep.
     */
    public static final String COMMAND_WAKING_UP = "android.wallpaper.wakingup";
    public static final String COMMAND_KEYGUARD_GOING_AWAY = "android.wallpaper.keyguardgoingaway";
    public static final String COMMAND_GOING_TO_SLEEP = "android.wallpaper.goingtosleep";
    // 广播
    private static final String ACTION_AOD_OFFSET = "action_aod_offset";
    /**
     * Broadcast actions registered in onCreate; the AOD offset action is added to the filter only
     * when isSupportAodBroadcastOffset returns true.
     */
    public static final String RECEIVER_ACTION_AOD_OFFSET = "miui.miwallpaper.action.ACTION_AOD_OFFSET";
    private static final String RECEIVER_ACTION_AOD_PREVIEW = "miui.miwallpaper.action.AOD_PREVIEW";
    public static final String RECEIVER_ACTION_DESK_PREVIEW = "miui.miwallpaper.action.DESK_PREVIEW";
    private static final String RECEIVER_ACTION_LOCK_SCREEN_PREVIEW = "miui.miwallpaper.action.LOCK_SCREEN_PREVIEW";
    public static final String RECEIVER_ACTION_LAND_CHANGE = "miui.miwallpaper.action.LAND_CHANGE";
    /**
     * Extras read from those broadcasts, and the position extra written by
     * sendAodYInitPosBroadcast.
     */
    private static final String EXTRA_IS_PREVIEW = "isPreview";
    private static final String EXTRA_AOD_POSITION = "aod_position";
    private static final String EXTRA_POSITION = "position";

    /**
     * Messages understood by the player. Names ending in an underscore are prefixes that get a
     * value appended, so EVENT_LAND with position 2 becomes "Land_2" and EVENT_DESK_OFFSET with
     * 45.6 becomes "Offset_45.6".
     */
    private static final String EVENT_FORCE_AOD = "ForceAOD";
    private static final String EVENT_LOCK = "Lock";
    private static final String EVENT_FORCE_LOCK = "ForceLock";
    protected static final String EVENT_FORCE_DESK = "ForceLand";
    private static final String EVENT_AOD = "AOD";
    private static final String EVENT_AOD_OFFSET = "AODOffset_";
    private static final String EVENT_FORCE_STATIC_AOD = "ForceStaticAOD";
    private static final String EVENT_FORCE_STATIC_AOD_OFFSET = "ForceStaticAODOffset_";
    private static final String EVENT_FORCE_STATIC_LOCK = "ForceStaticLock";
    protected static final String EVENT_FORCE_STATIC_DESK = "ForceStaticLand";
    private static final String EVENT_DESK = "Desk";
    private static final String EVENT_DESK_OFFSET = "Offset_";
    private static final String EVENT_BINDCLASS = "BindClass_";
    private static final String EVENT_IS_POWER_SAVE_MODE = "IsPowerSaveMode_";
    private static final String EVENT_OPEN_FOLDER = "ZoomIn";
    private static final String EVENT_CLOSE_FLODER = "ZoomOut";
    public static final String EVENT_DRAG_ICON = "Drag";
    private static final String EVENT_DRAG_ON = "Drag_On";
    private static final String EVENT_DRAG_OFF = "Drag_Off";
    public static final String EVENT_STARTED_GOING_TO_SLEEP = "event_started_going_to_sleep";


    private static final String EVENT_SCREEN_OFF = "ScreenOff";
    private static final String EVENT_MSG_IN="MsgIn";
    private static final String EVENT_MSG_OUT="MsgOut";
    private static final String CALLBACK_AODFINISH = "AODFinish_";
    private static final String CALLBACK_LANDFINISH = "LandFinish";

    /**
     * Screen-on broadcast sent by the system UI. Once it has been received, the receiver ignores
     * the standard ACTION_SCREEN_ON for the rest of the service's life, because nothing in this
     * class clears mIsMiSystemUiScreenOnUsing.
     */
    private static final String ACTION_SCREEN_ON = "com.android.systemui.SCREEN_ON";

    private static final String EVENT_DAY = "Day";
    private static final String EVENT_NIGHT = "Night";
    private static final String EVENT_IS_PREVIEW = "IsPreview_";

    private static final String CALLBACK_LOADALLFINISH = "LoadAllFinish";
    private static final String CALLBACK_INITFINISH = "InitFinish";

    private static final String EVENT_LAND = "Land_";
    private static final String EVENT_SYSRES = "SysRes_";
    private static final String EVENT_RES_SCALE = "ResScale_";
    protected static final String EVENT_LOAD_ALL = "LoadAll";

    @SuppressLint("SimpleDateFormat")
    static final SimpleDateFormat FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    private static final String EVENT_REFRESH = "Refresh_";
    protected static final String EVENT_SOUND_ON = "Sound_On";
    protected static final String EVENT_SOUND_OFF = "Sound_Off";

    /**
     * Delays in milliseconds before a scheduled MSG_UNITY_PAUSE pauses the player after a desk
     * offset change or a desk transition.
     */
    private static final int WALLPAPER_OFFSET_PAUSEDELAY = 4000;
    private static final int DESK_PAUSEDELAY = 5000;

    /**
     * What codes for mHandler. Only MSG_UNITY_PAUSE and MSG_INIT_TIMEOUT are sent in this class;
     * the timeout message only writes a log line.
     */
    private static final int MSG_UNITY_PAUSE = 0x01;
    private static final int MSG_VISIBILITY_CHANGE_FALSE = 0x02;
    private static final int MSG_INIT_TIMEOUT = 0x03;
    private static final int INIT_TIMEOUT = 10000;
    /**
     * Pause delay used after waking from AOD to the lock screen; subclasses can change it through
     * getWallPaperAod2LockPauseDelay.
     */
    private static final int AOD2LOCK_PAUSEDELAY = 5000;
    /**
     * Static, so every instance of the service shares one lock and condition. setInited signals
     * the condition, and the waiter threads started by sendInitBlockPause wait on it.
     */
    private static ReentrantLock sReentrantLock = new ReentrantLock();
    private static Condition sCondition = sReentrantLock.newCondition();

    /**
     * Bits tested against mAnimSupportFlag by supportFolder and supportDragIcon.
     */
    public static final int FLAG_SUPPORT_FOLDER_ANIM = 0x01;//显示文件夹动画
    public static final int FLAG_SUPPORT_DARGICON_ANIM = 0x01 << 1;

    /**
     * Set to the most recently created service instance in onCreate.
     */
    public static BaseEarthSuperWallpaper mCurrentWallpaper;

    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * mScreenOn blocks repeated screen-on handling until screenOff clears it. mScreenOff is set
     * when screenOff moves to AOD, and the next non-preview lock-screen preview broadcast consumes
     * it.
     */
    private boolean mScreenOn;
    private boolean mScreenOff;
    private Intent mIntent;

    private WallpaperManager mWallpaperManager;
    private ComponentName mComponentName;
    @SuppressLint("MissingPermission")
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log("received broadcast " + action);
            // Marks the system UI screen-on as the source to use before handling it, so the
            // standard screen-on branch below returns from now on.
            if (ACTION_SCREEN_ON.equals(action)) {
                mIsMiSystemUiScreenOnUsing = true;
                screenOn(context, intent, action);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (mIsMiSystemUiScreenOnUsing) {
                    return;
                }
                screenOn(context, intent, action);
            } else if (EVENT_STARTED_GOING_TO_SLEEP.equals(action)) {
                screenOff();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (!isSupportEventStartedGoingToSleep(context)) {
                    screenOff();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (mStateEvent.equals(EVENT_DESK) || mIsPreview) {
                    return;
                }
                mHadUnLocked = true;
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getDeskPauseDelay());
                filamentResume();
                // After 100 ms, Desk is sent only if DisplayUtils reports state 4; any other state
                // discards it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int currentState = DisplayUtils.getDisplayState(context);
                        if(currentState != 4) {
                            Log("current state is not desk, discard to desk message");
                            return;
                        }
                        Log("renderThreadID--unlock");
                        sendFilamentMessage(EVENT_DESK);
                    }
                } ,100);
            } else if (RECEIVER_ACTION_AOD_PREVIEW.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                final boolean isPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFilamentMessage(isPreview ? EVENT_FORCE_AOD : EVENT_FORCE_DESK);
                    }
                }, 100);

            } else if (RECEIVER_ACTION_LOCK_SCREEN_PREVIEW.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                final boolean isPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
                // A non-preview lock broadcast that arrives after screenOff has gone to AOD is
                // swallowed once, and mScreenOff is cleared.
                if (!isPreview && mScreenOff) {
                    mScreenOff = false;
                    return;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFilamentMessage(isPreview ? EVENT_FORCE_LOCK : EVENT_FORCE_DESK);
                    }
                }, 100);

            } else if (RECEIVER_ACTION_DESK_PREVIEW.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                final boolean isPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFilamentMessage(EVENT_FORCE_DESK);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_LAND_CHANGE.equals(action)) {
                // A preview engine only marks initialisation as finished, which wakes any threads
                // blocked in sendInitBlockPause.
                if (mIsPreview) {
                    setInited();
                    return;
                }
                // Position defaults to 0 when the extra is absent.
                final int position = intent.getIntExtra(EXTRA_POSITION, 0);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeLandPosition(position);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_AOD_OFFSET.equals(action)) {
                // Ignored in preview or while AOD is off.
                if (mIsPreview || !AodUtils.isAodOpened(getApplicationContext()))
                    return;
                int[] param = intent.getIntArrayExtra(ACTION_AOD_OFFSET);
                // Needs at least three ints, in the order x percent, y percent, y pixels; anything
                // shorter is logged and dropped.
                if (param == null || param.length < 3) {
                    Log.e(TAG, "onReceive: param illegal");
                    return;
                }
                int xPercent = param[0];
                int yPercent = param[1];
                int yPx = param[2];
                Log("onReceive: " + ACTION_AOD_OFFSET + " x=" + xPercent + " y=" + yPercent);
                onAodOffset(xPercent, yPercent, yPx);
            }
        }
    };
    /**
     * Count of engines that are currently visible. It is clamped at 0, and the pause for hidden
     * surfaces is scheduled only when it reaches 0.
     */
    private int mVisibleSurfaces;
    /**
     * Last refresh rate and density seen, so the display listener can detect changes.
     */
    private int mRefreshRate;
    private int mDensityDpi;
    /**
     * Real display size in portrait order (width no larger than height), written as a side effect
     * of getDensity.
     */
    private int mWidth;
    // 判断是否曾经解锁
    private boolean mHadUnLocked;
    /**
     * The player of the newest engine; every event and every resume or pause goes to it.
     */
    private EarthMrePlayer earthMrePlayer;
    /**
     * Surface holder of the engine that last reported a surface; the display listener resizes it.
     */
    private SurfaceHolder mHolder;
    private int mHeight;
    /**
     * Only the folder animation is enabled by default; drag events are ignored unless a subclass
     * also sets FLAG_SUPPORT_DARGICON_ANIM.
     */
    protected int mAnimSupportFlag = FLAG_SUPPORT_FOLDER_ANIM;
    private boolean mIsPreview;
    private DisplayManager mDisplayManager;
    private DisplayManager.DisplayListener mDisplayListener;
    /**
     * mState as it was before the latest event. In no-animation mode, Desk and Land events are
     * skipped when this was STATE_LOCK and isLockAndDeskSame is true.
     */
    private int mPreState;
    private MiuiWallpaperManager mMiuiWallpaperManager;
    int mState;
    /**
     * Home position to show. It stays -1 until initPlayerRes reads the saved value, and
     * changeLandPosition updates it.
     */
    private @SuperWallpaperState
    int mToLandPositon = -1;
    /**
     * Set by applyLandPositionIfNeeded when a plain Desk event goes out while mToLandPositon
     * differs from mCurPos.
     */
    private boolean mNeedLandLater;
    private int mCurPos;
    /**
     * True while the player is resumed. It makes filamentResume and filamentPause reach the player
     * only when the state actually changes.
     */
    private boolean mUnityResumed;
    /**
     * Last event passed to sendFilamentMessage, taken before any static rewriting. screenOff and
     * onAmbientModeChanged check its "AOD" prefix so they do not enter AOD twice.
     */
    private String mStateEvent;
    /**
     * Current AOD vertical position. It appears in "AOD_<pos>" events and is advanced by
     * AodUtils.getNextUnityAodYPos.
     */
    private int mAodYPos;

    /**
     * Sets up the receiver, the display listener, the swap-buffer thread hook and the wallpaper
     * manager callback. The player is created later, by each engine.
     */
    @Override
    public void onCreate() {
        Log("onCreate");
        super.onCreate();
        mCurrentWallpaper = this;
        mWallpaperManager = WallpaperManager.getInstance(this);
        WallpaperInfo info = mWallpaperManager.getWallpaperInfo();
        // getWallpaperInfo returns null when no live wallpaper is set, and mComponentName then
        // stays null.
        if (info != null) {
            mComponentName = info.getComponent();
        }

        final IntentFilter filter = new IntentFilter();
        // On command-notification builds, screen on and off arrive through onCommand instead, so
        // those broadcasts are not registered.
        if (!USE_COMMAND_NOTIFICATION) {
            filter.addAction(ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            if (isSupportEventStartedGoingToSleep(this)) {
                filter.addAction(EVENT_STARTED_GOING_TO_SLEEP);
            } else {
                filter.addAction(Intent.ACTION_SCREEN_OFF);
            }
        }
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(RECEIVER_ACTION_AOD_PREVIEW);
        filter.addAction(RECEIVER_ACTION_LOCK_SCREEN_PREVIEW);
        filter.addAction(RECEIVER_ACTION_DESK_PREVIEW);
        filter.addAction(RECEIVER_ACTION_LAND_CHANGE);
        if (isSupportAodBroadcastOffset()) {
            filter.addAction(RECEIVER_ACTION_AOD_OFFSET);
        }
        // Registered as exported so the preview, land-change and offset broadcasts can come from
        // other apps.
        this.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);

        mResScale = SuperWallpaperHelper.getResScale(getApplicationContext());
        Log("onCreate resScale = " + mResScale);

        registerDisplayListener();
        S1ThreadHooker.addOnThreadCreateListener(new OnThreadCreateListener() {
            @Override
            public void onThreadUpdate(S1Thread thread) {
            }

            @Override
            public void onThreadStart(S1Thread thread) {
            }

            // Counts swap-buffer callbacks and unhooks all threads after the sixth, collecting the
            // id of each reporting thread into mFilamentEngineLoopTids.
            @Override
            public void onThreadSwapBuffers(S1Thread thread) {
                Log("swapbuffers tid: " + thread.getId());
                mCounter = mCounter + 1;
                if (mCounter > 5) {
                    S1ThreadHooker.unhookThread();
                }
                mFilamentEngineLoopTids.add((int) thread.getId());
            }

            @Override
            public void onThreadCreate(S1Thread thread) {
            }
        });
        // Until this callback runs, mMiuiWallpaperManager is null and the screen-on paths fall
        // back to WallpaperAuthorityUtils.
        MiuiWallpaperManager.init(this, new MiuiWallpaperManager.MiuiWallpaperManagerCallback() {

            @Override
            public void onMiuiWallpaperInitialized(MiuiWallpaperManager manager) {
                mMiuiWallpaperManager = manager;
            }
        });
    }

    /**
     * The float rate is truncated, so 59.94 Hz becomes 59.
     */
    private int getRefreshRate() {
        WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        float refreshRate = display.getRefreshRate();
        int refresh_rate = (int) refreshRate;
        Log("refresh_rate" + refresh_rate);
        return refresh_rate;
    }
    /**
     * Returns densityDpi and also stores the size in portrait order. For example, real metrics of
     * 2400x1080 give mWidth 1080 and mHeight 2400.
     */
    private int getDensity() {
        WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        if(mWidth > mHeight) {
            mWidth =mHeight;
            mHeight = dm.widthPixels;
        }
        return dm.densityDpi;
    }

    /**
     * Default of 1.0 until onCreate reads the scale from SuperWallpaperHelper.
     */
    private float mResScale = 1.0f;
    private boolean mIsMiSystemUiScreenOnUsing = false;

    /**
     * Ids of the threads reported by onThreadSwapBuffers; a set, so repeats are stored once.
     */
    private Set<Integer> mFilamentEngineLoopTids = new HashSet<>();
    private int mCounter = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mIntent = intent;
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs once per service instance because mIniting is never cleared. It sends the system
     * resolution and scale, for example "SysRes_1080_2400" and "ResScale_1.0", then sends the
     * saved home position as a Land event.
     */
    private void initPlayerRes() {
        if (mIniting) return;
        mIniting = true;
        Log("cong init res start " + System.currentTimeMillis());
        mDensityDpi = getDensity();

        sendFilamentMessage(EVENT_SYSRES + mWidth + "_" + mHeight);
        sendFilamentMessage(EVENT_RES_SCALE + mResScale);

        mToLandPositon = SuperWallpaperUtils.getSuperWallpaperHomePosition(getApplicationContext(), getClass().getName());
        Log("wallpaperId = " + getClass().getName() + " position = " + mToLandPositon);

        try {
            ComponentName componentName = new ComponentName(getPackageName(), getClass().getName());
            ServiceInfo serviceInfo = getPackageManager().getServiceInfo(componentName, PackageManager.GET_META_DATA);
            int deskPositionCount = 0;
            // A missing metadata bundle or key leaves the count at 0, which turns clamping off.
            if (serviceInfo.metaData != null)
                deskPositionCount = serviceInfo.metaData.getInt("desk_position_count");
            // 位置不超过声明的桌面位置数量
            if (deskPositionCount > 0) {
                // Keeps the position within the declared count: saved position 5 with
                // desk_position_count 3 gives 2.
                mToLandPositon = Math.min(mToLandPositon, deskPositionCount - 1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the service cannot be looked up, the unclamped saved position is used.
            e.printStackTrace();
        }
        if (mIsPreview) {
            // A preview asks the player to load every land before the position change.
            sendFilamentMessage(EVENT_LOAD_ALL);
        }
        changeLandPosition(mToLandPositon);
        Log("cong init res end " + System.currentTimeMillis());
    }

    /**
     * Broadcast path for the screen turning off; it does nothing in command mode or in preview.
     * Clearing mHadUnLocked lets the next screen-on be handled again.
     */
    public void screenOff() {
        if (USE_COMMAND_NOTIFICATION) {
            return;
        }
        if (mIsPreview) return;
        mScreenOn = false;
        mHadUnLocked = false;
        if (AodUtils.isAodOpened(getBaseContext()) && AodUtils.isAodUsingSuperWallpaperStyle(getBaseContext())) {
            // Goes to AOD only when the last event exists and is not already an AOD event. With a
            // newer wallpaper app it passes -1 so the position advances; otherwise it reuses
            // mAodYPos.
            if (!TextUtils.isEmpty(mStateEvent) && !mStateEvent.startsWith(EVENT_AOD)) {
                mScreenOff = true;
                boolean needResetPosition = isSupportEventStartedGoingToSleep(this);
                gotoAod(needResetPosition ? -1 : mAodYPos);
            }
        } else {
            // Without super-wallpaper AOD, the player resumes briefly, pauses after 300 ms, and
            // the posted ForceLock is dropped if the screen has come back on in between.
            mHandler.removeMessages(MSG_UNITY_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 300);
            filamentResume();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mScreenOn) {
                        return;
                    }
                    sendFilamentMessage(EVENT_FORCE_LOCK);
                }
            });
        }
    }

    /**
     * Handles only the first screen-on after screenOff, and nothing after an unlock. It resumes
     * the player, schedules a pause, and decides between Lock and ForceLock.
     */
    private void screenOn(final Context context, final Intent intent, final String action) {
        if (USE_COMMAND_NOTIFICATION) {
            return;
        }
        if (mIsPreview) return;
        if (mScreenOn) {
            return;
        }
        mScreenOn = true;
        final String wakeupWay = intent.getStringExtra("wakeupWay");
        final String wakeupReason = intent.getStringExtra("wakeupReason");
        // Either reason string counts as a wake by notification, which always leads to ForceLock.
        final boolean screenOnByNotification = "screen_on_by_notification".equals(wakeupReason)
                || "com.android.systemui:NOTIFICATION".equals(wakeupReason);
        Logger.i(TAG, "received ACTION_SCREEN_ON wakeupWay = " + wakeupWay);
        final boolean fromFingerprint = "fp".equals(wakeupWay);
        if (mHadUnLocked) {
            Logger.i(TAG, "received ACTION_SCREEN_ON but had unlocked");
            return;
        }
        mHandler.removeMessages(MSG_UNITY_PAUSE);
        mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getWallPaperAod2LockPauseDelay());
        filamentResume();
        // Lock wallpaper type comes from MiuiWallpaperManager once it is ready, otherwise from
        // WallpaperAuthorityUtils.
        final boolean isSuperWallpaperLock = (mMiuiWallpaperManager != null) ? "super_wallpaper".equals(mMiuiWallpaperManager.getMiuiWallpaperType(WallpaperManager.FLAG_LOCK)) : WallpaperAuthorityUtils.isThemeLockLiveWallpaper(context);
        // && binds tighter than ||, so the lock is forced when AOD is on without the super style,
        // when AOD is off, or when the lock wallpaper is not super and the wake was not by
        // fingerprint. A fingerprint wake with super-style AOD therefore gives plain Lock.
        final boolean isForceLock = AodUtils.isAodOpened(context) && !AodUtils.isAodUsingSuperWallpaperStyle(context)
                || !AodUtils.isAodOpened(context) ||
                !isSuperWallpaperLock && !fromFingerprint;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The posted check runs 100 ms later and drops the event if the screen went off
                // again, the device was unlocked, or the wake came from a fingerprint with the fp
                // wakeup way.
                if (context == null || !mScreenOn || mHadUnLocked
                        || ("android.policy:FINGERPRINT".equals(wakeupReason)
                        && "fp".equals(wakeupWay))) {
                    Log("discard screen_on message");
                    return;
                }
                // The event is sent only while DisplayUtils reports state 3.
                int currentState = DisplayUtils.getDisplayState(context);
                if(currentState != 3) {
                    Log("current state is on desk, discard screen_on, currentState=" + currentState);
                    return;
                }
                Log("send screen_on message to unity");
                if (isForceLock || screenOnByNotification) {
                    sendFilamentMessage(EVENT_FORCE_LOCK);
                } else if (!fromFingerprint) {
                    sendFilamentMessage(EVENT_LOCK);
                } else {
                    sendFilamentMessage(EVENT_LOCK);
                }
            }
        }, 100);
    }

    @Override
    public void onDestroy() {
        Log("onDestroy");
        // Quits the current player before the base service is torn down, then removes the
        // receiver, the dark-mode callback and the display listener.
        if (earthMrePlayer != null) {
            earthMrePlayer.quit();
        }
        super.onDestroy();
        this.unregisterReceiver(mBroadcastReceiver);
        UIDarkModeHelper.getInstance().removeCallback(mUINightModeHelperCallBack);
        if (mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
    }

    @Override
    public Engine onCreateEngine() {
        // Each engine, including preview engines, gets its own player and takes over the shared
        // service state.
        return new BaseEarthMreEngine();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void Log(String message) {
        Logger.d(TAG, message);
    }

    /**
     * One wallpaper surface. Its lifecycle and command callbacks feed events and resume or pause
     * requests into the service's shared player.
     */
    public class BaseEarthMreEngine extends WallpaperService.Engine {

        /**
         * Last desk offset sent, in percent with one decimal; equal offsets are not sent again.
         */
        private float mDeskOffset;
        private Context mContext;
        /**
         * States used on the command path. onWakeUp reads mWallpaperState to ignore wake-ups that
         * arrive while the desk is shown.
         */
        private static final String STATE_SHOW_LOCK = "show_lock";
        private static final String STATE_SHOW_DESK = "show_desk";
        private static final String STATE_SHOW_AOD = "show_aod";
        private String mWallpaperState;
        private KeyguardManager mKeyguardManager;
        /** This engine's player, and the service's player, preview flag and holder before this engine. */
        private EarthMrePlayer mPlayer;
        private EarthMrePlayer mPrePlayer;
        private boolean mPreIsPreview;
        private SurfaceHolder mPreHolder;
        @Override
        public void onCreate(final SurfaceHolder surfaceHolder) {
            Log("Engine OnCreate");
            super.onCreate(surfaceHolder);
            mContext = getApplicationContext();
            mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            setFixedSize(surfaceHolder);
            mPrePlayer = earthMrePlayer;
            mPreIsPreview = mIsPreview;
            mPreHolder = mHolder;
            earthMrePlayer = mPlayer = new EarthMrePlayer(BaseEarthSuperWallpaper.this, surfaceHolder, this.getDisplayContext());
            mIsPreview = isPreview();
            setTouchEventsEnabled(true);
            setOffsetNotificationsEnabled(true);
            if (mIsPreview == false) {
                // Only a real wallpaper engine sends an initial state; a preview waits for its own
                // commands.
                initSuperWallpaperState();
            }
            UIDarkModeHelper.getInstance().addCallback(mUINightModeHelperCallBack, true);
        }

        /**
         * Chooses ForceAOD when DisplayUtils reports state 2 and super-style AOD is on, otherwise
         * ForceLock if the keyguard is locked, otherwise ForceLand.
         */
        private void initSuperWallpaperState() {
            String message;
            String currentState;
            if (DisplayUtils.getDisplayState(mContext) == 2
                    && AodUtils.isAodOpened(mContext)
                    && AodUtils.isAodUsingSuperWallpaperStyle(mContext)) {
                message = EVENT_FORCE_AOD;
                currentState = STATE_SHOW_AOD;
            } else if (mKeyguardManager.isKeyguardLocked()) {
                message = EVENT_FORCE_LOCK;
                currentState = STATE_SHOW_LOCK;
            } else {
                message = EVENT_FORCE_DESK;
                currentState = STATE_SHOW_DESK;
            }
            sendFilamentMessage(message);
            // mWallpaperState is set through a post, so it changes on the handler's thread after
            // the current callback has finished.
            mHandler.post(() -> mWallpaperState = currentState);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log("Engine onSurfaceCreated");
            super.onSurfaceCreated(holder);
            // The holder is stored on the service, so whichever engine reports last owns mHolder.
            mHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log("Engine onSurfaceChanged, width: " + width + ", height: " + height);
            super.onSurfaceChanged(holder, format, width, height);
            mHolder = holder;
            if (mHolder != null) {
                Log("Engine onSurfaceChanged::mHolder.getSurface() =  " + mHolder.getSurface());
            }
        }

        /**
         * Calls the hidden Engine.setFixedSizeAllowed by reflection; a failure is logged and the
         * engine carries on.
         */
        private void GLEngine_setFixedSizeAllowed(Engine engine, boolean allowed) {
            try {
                ReflectionHelper.invoke(WallpaperService.Engine.class, engine, "setFixedSizeAllowed", new Class[]{boolean.class}, allowed);
            } catch (Exception e) {
                Log.e(TAG, "Invoke | GLEngine_setFixedSizeAllowed() occur EXCEPTION: ", e);
            }
        }

        /**
         * Fixes the surface at the real display size in portrait order, which getDensity has just
         * refreshed.
         */
        private void setFixedSize(SurfaceHolder holder) {
            GLEngine_setFixedSizeAllowed(this, true);
            getDensity();
            holder.setFixedSize(mWidth, mHeight);
        }

        @Override
        public void onVisibilityChanged(final boolean visible) {
            super.onVisibilityChanged(visible);
            Log("Engine onVisibilityChanged, visible: " + visible + " mIsPreview = " + isPreview());
            // When visible, the pending pause is cancelled. A non-preview engine gets a new pause
            // scheduled 5 s after initialisation finishes, and the player is resumed.
            if (visible) {
                mVisibleSurfaces++;
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                if (!isPreview()) {
                    sendInitBlockPause();
                }
                filamentResume();
                Log("Engine onVisibilityChanged, holder != null " + (mHolder != null));
                if (mHolder != null) {
                    Log("Engine onVisibilityChanged,mHolder.getSurface() =  " + mHolder.getSurface());
                }
                // Until initialisation is done, each visible event calls initPlayerRes, which runs
                // only once, and queues the timeout message.
                if (!mInited) {
                    initPlayerRes();
                    Log("Send init time out message...");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INIT_TIMEOUT), INIT_TIMEOUT);
                }
            } else {
                mVisibleSurfaces--;
                mVisibleSurfaces = Math.max(mVisibleSurfaces, 0);
                // The pause is scheduled only when the last visible surface hides and
                // initialisation is done: at once for a preview, after 2 s otherwise.
                if (mVisibleSurfaces == 0 ) {
                    mHandler.removeMessages(MSG_UNITY_PAUSE);
                    if (mInited) {
                        Message message = new Message();
                        message.what = MSG_UNITY_PAUSE;
                        message.arg1 = 1;
                        mHandler.sendMessageDelayed(message, mIsPreview ? 0 : 2000);
                    }
                }
            }
            Log("Engine onVisibilityChanged, visible2: " + visible + " mIsPreview = " + isPreview() + " " + mVisibleSurfaces);
        }

        @Override
        public void onDestroy() {
            Log("Engine onDestroy");
            // The service's player is this engine's: it stops, and the one before it comes back.
            if (earthMrePlayer == mPlayer && mPrePlayer != null) {
                // filamentPause acts on the outgoing player before earthMrePlayer switches back,
                // and only when mUnityResumed and mInited are both true.
                filamentPause();
                earthMrePlayer = mPrePlayer;
                mIsPreview = mPreIsPreview;
                mHolder = mPreHolder;
            }
            super.onDestroy();
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            Log("Engine onCommand action " + action + " x: " + x + " y: " + y);
            String event = "";
            if (ACTION_DESK.equals(action)) {
                event = EVENT_DESK;
            } else if (ACTION_FORCE_DESK.equals(action)) {
                event = EVENT_FORCE_DESK;
            } else if (ACTION_DESK_PREVIEW.equals(action)) {
                // Accepted only by a preview engine; otherwise it logs an error and returns.
                if (!isPreview()) {
                    Logger.e(TAG, "Engine onCommand ACTION_DESK_PREVIEW not preview");
                    return null;
                }
                event = EVENT_FORCE_DESK;
            } else if (ACTION_LOCK.equals(action)) {
                event = EVENT_LOCK;
            } else if (ACTION_FORCE_LOCK.equals(action)) {
                event = EVENT_FORCE_LOCK;
            } else if (ACTION_AOD.equals(action)) {
                event = EVENT_AOD;
            } else if (ACTION_FORCE_AOD.equals(action)) {
                event = EVENT_FORCE_AOD;
            } else if (ACTION_AOD_OFFSET.equals(action)) {
                // The command supplies x, y and z directly, in place of the int array from the
                // broadcast.
                onAodOffset(x, y, z);
                return null;
            } else if (ACTION_MSG_IN.equals(action)) {
                event=EVENT_MSG_IN;
            } else if (ACTION_MSG_OUT.equals(action)) {
                event=EVENT_MSG_OUT;
            } else if (ACTION_LAND.equals(action)) {
                // A non-preview engine pauses after DESK_PAUSEDELAY; the position extra defaults
                // to 0 and is applied 100 ms after resume.
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                if (!isPreview()) {
                    mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, DESK_PAUSEDELAY);
                }
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int position = 0;
                        if (extras != null && extras.containsKey("position")) {
                            position = extras.getInt("position");
                        }
                        changeLandPosition(position);
                    }
                }, 100);
                return null;
            } else if (ACTION_RES_SCALE.equals(action)) {
                // A missing scale extra sends "ResScale_0.0".
                float scale = 0.0f;
                if (extras != null && extras.containsKey("scale")) {
                    scale = extras.getFloat("scale");
                }
                event = EVENT_RES_SCALE + scale;
            } else if (ACTION_LOAD_ALL_LAND.equals(action)) {
                event = EVENT_LOAD_ALL;
            } else if (ACTION_CHANGE_FOCUS.equals(action)) {
                // The event stays empty in this branch, so nothing reaches the player.
                windowFocusChanged(extras.getBoolean("focused", false));
            } else if (ACTION_OPEN_FOLDER.equals(action)) {
                // Folder animations need FLAG_SUPPORT_FOLDER_ANIM; the player then pauses again 2
                // s later.
                if(!supportFolder()) {
                    return null;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2000);
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFilamentMessage(EVENT_OPEN_FOLDER);
                    }
                }, 100);
                return null;
            } else if (ACTION_CLOSE_FOLDER.equals(action)) {
                if(!supportFolder()) {
                    return null;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2000);
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFilamentMessage(EVENT_CLOSE_FLODER);
                    }
                }, 100);
                return null;
            } else if (ACTION_DRAG_ON.endsWith(action)) {
                if(!supportDragIcon()) {
                    return null;
                }
                // Drag on cancels the pending pause and schedules none, so the player runs until
                // drag off schedules a pause 2.1 s later.
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                filamentResume();
                event=EVENT_DRAG_ON;
            } else if (ACTION_DRAG_OFF.endsWith(action)) {
                if(!supportDragIcon()) {
                    return null;
                }
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2100);
                event=EVENT_DRAG_OFF;
            } else if(ACTION_ICON_MOVE.endsWith(action)){
                if(!supportDragIcon()) {
                    return null;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                // Adds the coordinates, for example x 120 and y 340 give "Drag_120_340".
                event=EVENT_DRAG_ICON + "_" + x + "_" + y;
            } else if (COMMAND_KEYGUARD_GOING_AWAY.equals(action)) {
                onKeyguardGoingAway();
                return null;
            } else if (COMMAND_GOING_TO_SLEEP.equals(action)) {
                onGoingToSleep();
                return null;
            } else if (COMMAND_WAKING_UP.equals(action)) {
                onWakeUp(getApplicationContext());
                return null;
            }

            Log("Engine onCommand event = " + event);
            if (!TextUtils.isEmpty(event)) {
                sendFilamentMessage(event);
            }
            return null;
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode, long animationDuration) {
            if (USE_COMMAND_NOTIFICATION) {
                return;
            }
            Log("Engine onAmbientModeChanged inAmbientMode = " + inAmbientMode + " aodOpened = " +
                    AodUtils.isAodOpened(getApplicationContext()) + " aodUsingSuperWallpaper = " +
                    AodUtils.isAodUsingSuperWallpaperStyle(getApplicationContext()));
            if (inAmbientMode && AodUtils.isAodOpened(getApplicationContext()) && AodUtils.isAodUsingSuperWallpaperStyle(getApplicationContext())) {
                if (!TextUtils.isEmpty(mStateEvent) && !mStateEvent.startsWith(EVENT_AOD)) {
                    boolean needResetPosition = isSupportEventStartedGoingToSleep(getBaseContext());
                    gotoAod(needResetPosition ? -1 : mAodYPos);
                }
            }
        }

        /**
         * Command-mode wake-up, ignored in preview and in broadcast mode. Its work runs on the
         * handler thread, so it sees mWallpaperState after earlier posted updates.
         */
        private void onWakeUp(final Context context) {
            if (mIsPreview) {
                return;
            }
            if (!USE_COMMAND_NOTIFICATION) {
                return;
            }
            mHandler.removeMessages(MSG_UNITY_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getWallPaperAod2LockPauseDelay());
            mHandler.post(() -> {
                if (STATE_SHOW_DESK.equals(mWallpaperState)) {
                    Logger.i(TAG, "onWakeUp: in unexpected state , ignore state=" + mWallpaperState + " isKeyguardLocked=" + mKeyguardManager.isKeyguardLocked());
                    return;
                }
                boolean lock = mKeyguardManager.isKeyguardLocked();
                Logger.i(TAG, "onWakeUp: keyguard lock in state=" + lock);
                // An already unlocked keyguard is handled as a keyguard dismissal.
                if (!lock) {
                    onKeyguardGoingAway();
                    return;
                }

                filamentResume();
                final boolean isSuperWallpaperLock = (mMiuiWallpaperManager != null) ? "super_wallpaper".equals(mMiuiWallpaperManager.getMiuiWallpaperType(WallpaperManager.FLAG_LOCK)) : WallpaperAuthorityUtils.isThemeLockLiveWallpaper(context);
                // Same rule as in screenOn, without the fingerprint exception.
                boolean isForceLock = AodUtils.isAodOpened(context) && !AodUtils.isAodUsingSuperWallpaperStyle(context)
                        || !AodUtils.isAodOpened(context) ||
                        !isSuperWallpaperLock;
                if (isForceLock) {
                    sendFilamentMessage(EVENT_FORCE_LOCK);
                } else {
                    sendFilamentMessage(EVENT_LOCK);
                }
                mWallpaperState = STATE_SHOW_LOCK;
            });
        }

        /**
         * Shows the desk and schedules the pause after getDeskPauseDelay; resume, event and state
         * change all run together in one posted task.
         */
        private void onKeyguardGoingAway() {
            if (mIsPreview) {
                return;
            }
            mHandler.removeMessages(MSG_UNITY_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getDeskPauseDelay());
            mHandler.post(() -> {
                filamentResume();
                sendFilamentMessage(EVENT_DESK);
                mWallpaperState = STATE_SHOW_DESK;
            });
        }

        /**
         * With super-style AOD it goes to AOD synchronously through goToAodState; otherwise it
         * resumes, pauses after 300 ms, and posts ForceLock.
         */
        private void onGoingToSleep() {
            if (mIsPreview) {
                return;
            }
            final Context context = getBaseContext();
            if (AodUtils.isAodOpened(context) && AodUtils.isAodUsingSuperWallpaperStyle(context)) {
                boolean needResetPosition = isSupportEventStartedGoingToSleep(mContext);
                goToAodState(needResetPosition ? -1 : mAodYPos);
                mWallpaperState = STATE_SHOW_AOD;
            } else {
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 300);
                filamentResume();
                mHandler.post(() -> {
                    sendFilamentMessage(EVENT_FORCE_LOCK);
                    mWallpaperState = STATE_SHOW_LOCK;
                });
            }
        }

        /**
         * -1 advances the position from the current mAodYPos; any other value is used as given.
         * The event, for example "AOD_2", is sent at once, followed by the position broadcast.
         */
        private void goToAodState(int resetAodYPos) {
            Logger.i(TAG, "goToAodState resetAodYPos=" + resetAodYPos);
            mHandler.removeMessages(MSG_UNITY_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2000);
            filamentResume();
            if (resetAodYPos == -1) {
                mAodYPos = AodUtils.getNextUnityAodYPos(mAodYPos);
            } else {
                mAodYPos = resetAodYPos;
            }
            sendFilamentMessage(EVENT_AOD + "_" + mAodYPos);
            sendAodYInitPosBroadcast();
            mWallpaperState = STATE_SHOW_AOD;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // In no-animation mode offsets are ignored, and they do not mark initialisation as
            // finished.
            if (isForceNoAnimation()) {
                return;
            }
            // The first offset callback marks initialisation as finished, which releases threads
            // waiting in sendInitBlockPause.
            setInited();
            Log("Engine onOffsetsChanged super wallpaper" +
                    "-xOffset=" + xOffset +
                    ";yOffset=" + yOffset +
                    ";xOffsetStep=" + xOffsetStep +
                    ";yOffsetStep=" + yOffsetStep +
                    ";xPixelOffset=" + xPixelOffset +
                    ";yPixelOffset=" + yPixelOffset);
            // 偏移量转成百分比，保留一位小数
            final float offset = (int) (xOffset * 1000) / 10.0f;

            // Only a changed offset resumes the player, pushes the pause back by
            // getWallPaperOffsetDelay, and sends "Offset_<percent>" 100 ms later.
            if (offset != mDeskOffset) {
                mDeskOffset = offset;
                Log("Engine onOffsetsChanged offset=" + offset);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getWallPaperOffsetDelay());
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFilamentMessage(EVENT_DESK_OFFSET + offset);
                    }
                }, 100);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log("Engine onSurfaceDestroyed");
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            if (isForceNoAnimation()) {
                return;
            }
            Log("Engine onTouchEvent");
        }

    }

    /**
     * Requires an engine to have created earthMrePlayer. mState and mStateEvent take the original
     * event before any rewriting, even when nothing is sent in the end.
     */
    protected void sendFilamentMessage(String event) {
        assignSuperWallpaperState(event);
        mStateEvent = event;
        // 无动画模式下改为发送对应的静态事件
        if (isForceNoAnimation()) {
            if(TextUtils.equals(event, EVENT_AOD) || TextUtils.equals(event, EVENT_FORCE_AOD)) {
                event = EVENT_FORCE_STATIC_AOD;
            } else if (TextUtils.equals(event, EVENT_LOCK) || TextUtils.equals(event, EVENT_FORCE_LOCK)) {
                event = EVENT_FORCE_STATIC_LOCK;
            } else if (TextUtils.equals(event, EVENT_DESK) || TextUtils.equals(event, EVENT_FORCE_DESK)) {
                // When lock and desk are the same and the previous state was lock, nothing is
                // sent, so the lock image stays.
                if (isLockAndDeskSame() && mPreState == STATE_LOCK) {
                    return;
                }
                if (!isLockAndDeskSame()) {
                    event = EVENT_FORCE_STATIC_DESK;
                } else {
                    event = EVENT_FORCE_STATIC_LOCK;
                }
            } else if (!TextUtils.isEmpty(event) && event.startsWith(EVENT_LAND)) {
                if (isLockAndDeskSame() && mPreState == STATE_LOCK) {
                    return;
                }
                if (!isLockAndDeskSame()) {
                    // "Land_2" becomes "ForceStaticLand_2"; "AOD_3" below becomes
                    // "ForceStaticAOD_3".
                    event = event.replace(EVENT_LAND, EVENT_FORCE_STATIC_DESK + "_");
                } else {
                    event = EVENT_FORCE_STATIC_LOCK;
                }
            } else if (!TextUtils.isEmpty(event) && event.startsWith(EVENT_AOD + "_")) {
                event = event.replace(EVENT_AOD, EVENT_FORCE_STATIC_AOD);
            } else if (!TextUtils.isEmpty(event) && event.startsWith(EVENT_AOD_OFFSET)) {
                // "AODOffset_10_20" becomes "ForceStaticAODOffset_10_20".
                event = event.replace(EVENT_AOD_OFFSET, EVENT_FORCE_STATIC_AOD_OFFSET);
            } else {
                return;
            }
        }
        Log("sendFilamentMessage real " + event + " time: " + System.currentTimeMillis());
        earthMrePlayer.mreSendMessage(event);
        // Every forwarded event is followed by the current preview flag and no-animation flag, for
        // example "IsPreview_false".
        earthMrePlayer.mreSendMessage(EVENT_IS_PREVIEW + mIsPreview);
        earthMrePlayer.mreSendMessage(EVENT_IS_POWER_SAVE_MODE + isForceNoAnimation());
        applyLandPositionIfNeeded(event);
    }

    private void changeLandPosition(int position) {
        // Records the target before sending, so the Land event sets mState to STATE_DESK.
        mToLandPositon = position;
        sendFilamentMessage(EVENT_LAND + position);
    }

    private void applyLandPositionIfNeeded(String event) {
        // Matches only a plain Desk event after rewriting; in no-animation mode Desk is rewritten
        // to a static event and never matches.
        if (EVENT_DESK.equals(event)) {
            if (mToLandPositon != mCurPos) {
                mNeedLandLater = true;
            }
        }
    }

    /**
     * Volatile because waiter threads in sendInitBlockPause read it outside the handler thread.
     */
    private volatile boolean mInited;

    /**
     * Idempotent: repeated calls reach the player only once until a pause.
     */
    private void filamentResume() {
        if (mUnityResumed) {
            return;
        }
        mUnityResumed = true;
        Log("filamentResume");
        earthMrePlayer.resume();
    }

    private boolean mIniting;
    /**
     * Before initialisation has finished, pause requests leave the player running.
     */
    private void filamentPause() {
        if (mUnityResumed && mInited) {
            mUnityResumed = false;
            Log("filamentPause");
            earthMrePlayer.pause();
        }
    }

    private void setInited() {
        // The flag is set and signalled under the lock, so a waiter cannot check it and then miss
        // the signal.
        sReentrantLock.lock();
        try {
            mInited = true;
            sCondition.signalAll();
        } finally {
            sReentrantLock.unlock();
        }
    }

    /**
     * Once initialised, schedules a pause in 5 s. Before that, a new thread waits on the condition
     * (an interrupt is logged and it waits again) and schedules the pause after setInited. Each
     * call made before initialisation starts its own thread.
     */
    private void sendInitBlockPause() {
        if (mInited) {
            mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 5000);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sReentrantLock.lock();
                    try {
                        while (!mInited) {
                            try {
                                sCondition.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        sReentrantLock.unlock();
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 5000);
                }
            }).start();
        }
    }

    /**
     * Hook for subclasses; true makes sendFilamentMessage send static events and skip offsets and
     * touches.
     */
    protected boolean isForceNoAnimation() {
        return false;
    }

    /**
     * Checks the Land_ and AOD_ prefixes first, then exact names. Other events leave mState as it
     * is but still copy it into mPreState: Lock followed by Day gives mPreState and mState both
     * STATE_LOCK.
     */
    private void assignSuperWallpaperState(String event) {
        mPreState = mState;
        if(!TextUtils.isEmpty(event) && event.startsWith(EVENT_LAND)) {
            mState = STATE_DESK;
            return;
        }
        if(!TextUtils.isEmpty(event) && event.startsWith(EVENT_AOD + "_")) {
            mState = STATE_AOD;
            return;
        }
        switch (event){
            case EVENT_LOCK:
            case EVENT_FORCE_LOCK:
                mState = STATE_LOCK;
                break;
            case EVENT_AOD:
            case EVENT_FORCE_AOD:
                mState = STATE_AOD;
                break;
            case EVENT_DESK:
            case EVENT_FORCE_DESK:
                mState = STATE_DESK;
                break;
        }
    }

    /**
     * mState starts at 0, which equals STATE_UNKNOWN.
     */
    private static final int STATE_LOCK = 0x02;
    private static final int STATE_AOD = 0x01;
    private static final int STATE_UNKNOWN = 0x00;
    private static final int STATE_DESK = 0x03;
    private static final int MAX_RETRY_COUNT = 3;
    @IntDef({STATE_LOCK, STATE_AOD, STATE_UNKNOWN,STATE_DESK})
    private @interface SuperWallpaperState{
    };

    /**
     * Broadcasts the position that follows mAodYPos and stores it with SuperWallpaperUtils. The
     * broadcast goes first, so an exception there, including from the reflective setInteractive
     * call on newer builds, is logged and the setting is not written.
     */
    private void sendAodYInitPosBroadcast() {
        int nextAodYPos = AodUtils.getNextAodYPos(getBaseContext(), mAodYPos);
        Intent intent = new Intent("com.miui.miwallpaper.aod_init_positon");
        intent.putExtra(EXTRA_AOD_POSITION, nextAodYPos);
        try {
            if (SystemBuildUtils.isAndroidUAtLeast()) {
                BroadcastOptions options = BroadcastOptions.makeBasic();
                BroadcastOptions.class.getMethod("setInteractive", Boolean.TYPE).invoke(options, true);
                sendBroadcast(intent, null, options.toBundle());
            } else {
                sendBroadcast(intent);
            }
            boolean result = SuperWallpaperUtils.setSuperWallpaperPosition(getBaseContext(), nextAodYPos);
            Logger.d("cong", " calculate pos " + mAodYPos + " : " + nextAodYPos + " setting result="+result);
        } catch (Exception e) {
            Logger.e("cong", " send Aod Y InitPos Broadcast failed" + e);
        }
    }

    private void registerDisplayListener() {
        try {
            // The DisplayManager is built by reflection from the base context. Any failure is
            // printed, and mDisplayManager or mDisplayListener may then stay null.
            mDisplayManager = (DisplayManager) ReflectionHelper.newInstance(DisplayManager.class, new Class[]{Context.class}, getBaseContext());
            mDisplayManager.registerDisplayListener(mDisplayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    // Stores the new refresh rate; nothing else in this class reads it.
                    int refreshRate = getRefreshRate();
                    if (refreshRate != mRefreshRate) {
                        mRefreshRate = refreshRate;
                    }
                    // getDensity refreshes mWidth and mHeight on every display change, but the
                    // surface is resized only when the density changes.
                    int density = getDensity();
                    if (mDensityDpi != density) {
                        mDensityDpi = density;
                        if (mHolder != null) {
                            mHolder.setFixedSize(mWidth, mHeight);
                        }
                    }
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Broadcast-mode AOD entry. The position is updated at once, while the event and broadcast run
     * 100 ms later and use mAodYPos as it is then.
     */
    private void gotoAod(int reSetYpos){
        if (USE_COMMAND_NOTIFICATION) {
            return;
        }
        mHandler.removeMessages(MSG_UNITY_PAUSE);
        mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2000);
        filamentResume();

        if (reSetYpos == -1) {
            mAodYPos = AodUtils.getNextUnityAodYPos(mAodYPos);
        } else {
            mAodYPos = reSetYpos;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendFilamentMessage(EVENT_AOD + "_" + mAodYPos);
                sendAodYInitPosBroadcast();
            }
        }, 100);
    }

    private boolean supportDragIcon() {
        // With flag 0x01 only folders pass; with 0x03 both folders and drags pass.
        return (mAnimSupportFlag & FLAG_SUPPORT_DARGICON_ANIM) == FLAG_SUPPORT_DARGICON_ANIM;
    }

    private boolean supportFolder() {
        return (mAnimSupportFlag & FLAG_SUPPORT_FOLDER_ANIM) == FLAG_SUPPORT_FOLDER_ANIM;
    }


    /**
     * A non-preview wallpaper pauses again after DESK_PAUSEDELAY. The event is sent right away,
     * without the 100 ms post.
     */
    UIDarkModeHelper.CallBack mUINightModeHelperCallBack = new UIDarkModeHelper.CallBack() {
        @Override
        public void onDarkModeChanged(boolean isNightMode) {
            Log("dark mode changed isDark = " + isNightMode + " isPreview = " + mIsPreview);
            if (!mIsPreview) {
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, DESK_PAUSEDELAY);
            }
            filamentResume();
            sendFilamentMessage(isNightMode ? EVENT_NIGHT : EVENT_DAY);
        }
    };

    private int mCurrentRetryTimes = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service. Every
     * delayed pause and posted event runs there, in the order it was queued.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UNITY_PAUSE:
                    Log("MSG_Filament_PAUSE");
                    filamentPause();
                    break;
                case MSG_VISIBILITY_CHANGE_FALSE:
                    Log("MSG_VISIBILITY_CHANGE_FALSE");
                    filamentPause();
                    break;
                case MSG_INIT_TIMEOUT:
                    Log("Super wallpaper init timeout");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Wraps initPlayerRes; the mIniting guard turns any later run into a no-op.
     */
    private Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {
            initPlayerRes();
        }
    };

    /**
     * Overridable delays, in milliseconds, for the pauses after desk offsets, desk transitions and
     * AOD-to-lock wake-ups.
     */
    protected int getWallPaperOffsetDelay() {
        return WALLPAPER_OFFSET_PAUSEDELAY;
    }

    protected int getDeskPauseDelay() {
        return DESK_PAUSEDELAY;
    }

    protected int getWallPaperAod2LockPauseDelay() {
        return AOD2LOCK_PAUSEDELAY;
    }

    /**
     * Computed when the instance is constructed, before onCreate, so onCreate can already choose
     * between broadcasts and commands with it.
     */
    private final boolean USE_COMMAND_NOTIFICATION = SystemBuildUtils.isAndroidUAtLeast();

    private void onAodOffset(final int x, final int y, int z) {
        // A pause is scheduled for 1 s only if none is pending, so a longer pending pause is kept.
        if (!mHandler.hasMessages(MSG_UNITY_PAUSE)) {
            mHandler.removeMessages(MSG_UNITY_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 1000);
        }
        filamentResume();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 100 ms the event is sent only if DisplayUtils still reports state 2; x 10
                // and y 20 give "AODOffset_10_20".
                if (2 != DisplayUtils.getDisplayState(getApplicationContext())) {
                    return;
                }
                sendFilamentMessage(EVENT_AOD_OFFSET + x + "_" + y);
            }
        }, 100);
    }

    private boolean isSupportEventStartedGoingToSleep(Context context) {
        // Depends on the installed version code of the wallpaper package reaching a fixed
        // threshold; a null context counts as unsupported.
        if (context == null) {
            return false;
        }
        final long versionCode = PackageUtils.getVersionCode(context, "com.miui.miwallpaper");
        return versionCode >= 206000420;
    }

    private boolean isSupportAodBroadcastOffset() {
        // True from API 33 (Android 13) on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
        writer.print("USE_COMMAND_NOTIFICATION=");
        writer.println(USE_COMMAND_NOTIFICATION);
    }

    private void windowFocusChanged(boolean hasFocus) {
    }
    /**
     * Hook for subclasses; when true, no-animation mode shows the static lock event for desk and
     * land events.
     */
    protected boolean isLockAndDeskSame() {
        return false;
    }

}
