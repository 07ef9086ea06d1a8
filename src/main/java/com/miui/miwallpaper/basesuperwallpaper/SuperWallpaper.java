/*
 * Runs a Unity player as a live wallpaper service and drives it by sending it string events that
 * name a scene state, such as lock, desk, AOD, a home-screen position or a display setting. System
 * broadcasts reach the service's receiver, while engine commands, offsets, visibility and
 * ambient-mode changes reach the inner engine class. Most of these paths resume the player,
 * schedule a delayed MSG_UNITY_PAUSE on the shared handler and post the event about 100 ms later
 * through sendUnityMessage. Replies come back as strings in OnUnityMessage: InitFinish marks the
 * player initialized, which enables pausing and wakes threads waiting in sendInitBlockPause, and
 * LandFinish lets a deferred land request be resent. All engines share one player and the
 * service's fields.
 */
package com.miui.miwallpaper.basesuperwallpaper;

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

import androidx.core.content.ContextCompat;

import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.UIDarkModeHelper;
import com.miui.miwallpaper.baselib.log.Logger;
import com.miui.miwallpaper.baselib.utils.AodUtils;
import com.miui.miwallpaper.baselib.utils.DisplayUtils;
import com.miui.miwallpaper.baselib.utils.PackageUtils;
import com.miui.miwallpaper.baselib.utils.WallpaperAuthorityUtils;
import com.miui.miwallpaper.thread.OnThreadCreateListener;
import com.miui.miwallpaper.thread.S1Thread;
import com.miui.miwallpaper.thread.bhook.S1ThreadHooker;
import com.miui.miwallpaper.utils.ReflectionHelper;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SuperWallpaper extends WallpaperService {
    /**
     * EVENT_ strings are payloads passed to the player through sendUnityMessage, and ACTION_
     * strings are command names matched in onCommand or intent extra keys. Several EVENT_ values
     * are prefixes that get a number appended, for example EVENT_LAND plus position 2 gives
     * "Land_2".
     */
    private static final String EVENT_LOCK = "Lock";
    public static final String ACTION_LOCK = "action_lock";
    private static final String EVENT_DESK = "Desk";
    public static final String ACTION_DESK = "action_desk";
    public static final String ACTION_DESK_PREVIEW = "action_desk_preview";
    public static final String ACTION_LAND = "action_land";
    private static final String EVENT_AOD = "AOD";
    public static final String ACTION_AOD = "action_aod";
    private static final String EVENT_LAND = "Land_";
    public static final String ACTION_LOAD_ALL_LAND = "action_load_all_land";
    protected static final String EVENT_LOAD_ALL = "LoadAll";
    private static final String EVENT_SCREEN_OFF = "ScreenOff";
    private static final String EVENT_FORCE_LOCK = "ForceLock";
    private static final String EVENT_FORCE_AOD = "ForceAOD";
    public static final String ACTION_FORCE_LOCK = "action_force_lock";
    public static final String ACTION_FORCE_AOD = "action_force_aod";
    public static final String ACTION_FORCE_DESK = "action_force_desk";
    protected static final String EVENT_FORCE_DESK = "ForceLand";
    private static final String EVENT_SYSRES = "SysRes_";
    private static final String EVENT_RES_SCALE = "ResScale_";
    static final SimpleDateFormat FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private static final String EVENT_REFRESH = "Refresh_";
    /**
     * Milliseconds after a visible show before initialization that MSG_INIT_TIMEOUT quits the
     * player, unless InitFinish arrives first and removes the message.
     */
    private static final int INIT_TIMEOUT = 10000;
    private static final String EVENT_BINDCLASS = "BindClass_";
    private static final String EVENT_DAY = "Day";
    private static final String EVENT_NIGHT = "Night";
    /**
     * Default pause delay after unlock. Through getDeskPauseDelay it is also the duration passed
     * to boostBindBigCore.
     */
    private static final int DESK_PAUSEDELAY = 5000;
    public static final String EVENT_STARTED_GOING_TO_SLEEP = "event_started_going_to_sleep";
    /**
     * Once this broadcast has been seen, the platform ACTION_SCREEN_ON broadcast is ignored by the
     * receiver.
     */
    private static final String ACTION_SCREEN_ON = "com.android.systemui.SCREEN_ON";
    private static final String RECEIVER_ACTION_LOCK_SCREEN_PREVIEW = "miui.miwallpaper.action.LOCK_SCREEN_PREVIEW";
    private static final String EXTRA_IS_PREVIEW = "isPreview";
    private static final String RECEIVER_ACTION_AOD_PREVIEW = "miui.miwallpaper.action.AOD_PREVIEW";
    public static final String RECEIVER_ACTION_DESK_PREVIEW = "miui.miwallpaper.action.DESK_PREVIEW";
    public static final String RECEIVER_ACTION_LAND_CHANGE = "miui.miwallpaper.action.LAND_CHANGE";
    public static final String ACTION_RES_SCALE = "action_res_scale";
    private static final String ACTION_MSG_IN = "action_msg_in";
    private static final String ACTION_MSG_OUT = "acion_msg_out";
    private static final String ACTION_AOD_OFFSET = "action_aod_offset";
    private static final String ACTION_OPEN_RECENT = "action_open_recent";
    private static final String ACTION_CLOSE_RECENT = "action_close_recent";
    private static final String ACTION_OPEN_FOLDER = "action_open_folder";
    private static final String ACTION_CLOSE_FOLDER = "action_close_folder";
    private static final String EXTRA_POSITION = "position";
    private static final String EVENT_DRAG_ON = "Drag_On";
    private static final String EVENT_DRAG_OFF = "Drag_Off";
    public static final String ACTION_DRAG_ON = "action_drag_on";
    public static final String ACTION_DRAG_OFF = "action_drag_off";
    public static final String EVENT_DRAG_ICON = "Drag";
    public static final String ACTION_ICON_MOVE = "action_icon_move";
    private static final String CALLBACK_INITFINISH = "InitFinish";
    private static final String CALLBACK_LANDFINISH = "LandFinish";
    private static final String CALLBACK_LOADALLFINISH = "LoadAllFinish";
    private static final String CALLBACK_AODFINISH = "AODFinish_";
    private static final String EVENT_AOD_OFFSET = "AODOffset_";
    public static final String RECEIVER_ACTION_AOD_OFFSET = "miui.miwallpaper.action.ACTION_AOD_OFFSET";
    protected static final String EVENT_SOUND_ON = "Sound_On";
    protected static final String EVENT_SOUND_OFF = "Sound_Off";
    private static final String EVENT_OPEN_FOLDER = "ZoomIn";
    private static final String EVENT_CLOSE_FLODER = "ZoomOut";
    private static final String EVENT_DESK_OFFSET = "Offset_";

    private static final String EXTRA_AOD_POSITION = "aod_position";
    private static final int AOD2LOCK_PAUSEDELAY = 5000;
    private static final int WALLPAPER_OFFSET_PAUSEDELAY = 5000;
    /**
     * Holds the simple name of the concrete subclass, so log lines are tagged per wallpaper.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Set in onCreate to the instance created most recently.
     */
    public static SuperWallpaper mCurrentWallpaper;
    /**
     * Bit flags combined in mAnimSupportFlag and tested by supportFolder and supportDragIcon.
     */
    public static final int FLAG_SUPPORT_FOLDER_ANIM = 1;
    public static final int FLAG_SUPPORT_DARGICON_ANIM = 1 << 1;
    private MiuiWallpaperManager mMiuiWallpaperManager;
    private ComponentName mComponentName;
    private WallpaperManager mWallpaperManager;
    private UnityPlayer mUnityPlayer;
    private SurfaceHolder mHolder;
    /**
     * Thread ids reported by the swap-buffers hook in onCreate. They are passed with the render
     * tid and the pid to boostBindBigCore.
     */
    private Set<Integer> mUnityGfxDeviceWTids = new HashSet<>();
    /**
     * Counts swap-buffers callbacks, so the hook is removed on the sixth one.
     */
    private int mCounter = 0;
    private boolean mUnityVisible = true;
    /**
     * Makes unityResume and unityPause idempotent, so repeated calls do not resume or pause the
     * player twice.
     */
    private boolean mUnityResumed;
    /**
     * Number of engines currently visible. The player is only scheduled to pause when this drops
     * to zero, and it is clamped so it never goes negative.
     */
    private int mVisibleSurfaces = 0;
    /**
     * Last refresh rate sent from the display listener. It starts at 0, so the first display
     * change with a nonzero rate always sends one.
     */
    private int mRefreshRate = 0;

    private @interface SuperWallpaperState {

    }

    private boolean mIsPreview;
    private DisplayManager mDisplayManager;
    private DisplayManager.DisplayListener mDisplayListener;

    /**
     * The density is compared on display changes. mWidth and mHeight are kept in portrait order,
     * shorter side first, by getDensity.
     */
    private int mDensityDpi = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private Intent mIntent;
    /**
     * Thread id of the player's main thread, or 0 until the lookup in initUnityRenderTid posts and
     * runs.
     */
    private long mUnityRenderTid;
    protected int mAnimSupportFlag = FLAG_SUPPORT_FOLDER_ANIM;
    private int mState = STATE_UNKNOWN;
    /**
     * Target home-screen position. It is -1 until initPlayerRes reads the stored position, and it
     * is updated by every changeLandPosition call.
     */
    private int mToLandPositon = -1;
    /**
     * Position that was last resent after a deferred land. applyLandPositionIfNeeded compares the
     * target against it.
     */
    private int mCurPos = 0;
    /**
     * Y position used in the last AOD event. gotoAod either replaces it or advances it.
     */
    private int mAodYPos = 0;
    /**
     * Set when "Desk" is sent while the target differs from mCurPos, and consumed on LandFinish.
     */
    private boolean mNeedLandLater = false;
    /**
     * Written when InitFinish arrives and read by the waiter thread started in sendInitBlockPause.
     */
    private volatile boolean mInited = false;
    /**
     * Once set it is never cleared, so initPlayerRes does its work at most once per service
     * instance.
     */
    private boolean mIniting = false;

    /**
     * Last event string of any kind that was sent. screenOff checks its prefix to decide whether
     * the scene is already in AOD.
     */
    private String mStateEvent;
    /**
     * Resolution scale read in onCreate and sent with every SysRes update.
     */
    private float mResScale = 1f;
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_AOD = 1;
    private static final int STATE_LOCK = 2;
    private static final int STATE_DESK = 3;
    private static final int MSG_UNITY_PAUSE = 1;
    public static final String ACTION_CHANGE_FOCUS = "action_change_focus";
    /**
     * Once the custom screen-on broadcast arrives, platform screen-on broadcasts are skipped for
     * the rest of the service's life, so a single wake does not run screenOn twice.
     */
    private boolean mIsMiSystemUiScreenOnUsing = false;
    /**
     * mScreenOn guards screenOn against repeats and cancels a pending lock post in screenOff.
     * mScreenOff is set when screen-off moves the scene to AOD, so the next lock-preview exit
     * broadcast is swallowed.
     */
    private boolean mScreenOn;
    private boolean mScreenOff;
    private static final String EVENT_MSG_IN = "MsgIn";
    private static final String EVENT_MSG_OUT = "MsgOut";

    private static final int MSG_VISIBILITY_CHANGE_FALSE = 2;
    private static final int MSG_INIT_TIMEOUT = 3;
    /**
     * These are static, so the condition is shared by every instance. Each waiter rechecks its own
     * mInited after being woken.
     */
    private static ReentrantLock sReentrantLock = new ReentrantLock();
    private static Condition sCondition = sReentrantLock.newCondition();
    private static final int MAX_RETRY_COUNT = 3;
    private int mCurrentRetryTimes = 0;
    /**
     * On a dark-mode switch the player is resumed and, outside preview, scheduled to pause again
     * after the offset delay. Night or Day is posted 100 ms later so the resume takes effect
     * first.
     */
    UIDarkModeHelper.CallBack mUINightModeHelperCallBack = new UIDarkModeHelper.CallBack() {
        @Override
        public void onDarkModeChanged(boolean isDarkMode) {
            Logger.d(TAG, "dark mode changed isDark = " + isDarkMode + " isPreview = " + mIsPreview);
            if (!mIsPreview) {
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, WALLPAPER_OFFSET_PAUSEDELAY);
            }
            unityResume();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendUnityMessage(isDarkMode ? EVENT_NIGHT : EVENT_DAY);
                }
            }, 100);

        }
    };

    /**
     * MSG_UNITY_PAUSE pauses the player. When arg1 is 1 it first detaches the surface.
     * MSG_VISIBILITY_CHANGE_FALSE always detaches and then pauses. MSG_INIT_TIMEOUT quits the
     * player. unityPause does nothing before initialization, so early pause messages have no
     * effect.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_UNITY_PAUSE:
                    Logger.d(TAG, "MSG_UNITY_PAUSE");
                    // arg1 is set to 1 only by onVisibilityChanged, when the last visible engine
                    // is hidden.
                    if (msg.arg1 == 1) {
                        mUnityPlayer.displayChanged(0, null);
                    }
                    unityPause();
                    break;
                case MSG_VISIBILITY_CHANGE_FALSE:
                    Logger.d(TAG, "MSG_VISIBILITY_CHANGE_FALSE");
                    mUnityPlayer.displayChanged(0, null);
                    unityPause();
                    break;
                case MSG_INIT_TIMEOUT:
                    Log("Super wallpaper init timeout");
                    mUnityPlayer.quit();
                    break;
                default:
                    break;
            }
        }
    };
    private Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {
            initPlayerRes();
        }
    };

    /**
     * The order matters: the player must exist before the render-thread lookup reads its field,
     * and the receiver, the dark-mode callback and the first Refresh and BindClass messages are
     * all set up before any engine is created.
     */
    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        super.onCreate();
        mCurrentWallpaper = this;
        // The player gets a device-protected storage context, which is usable before the user
        // first unlocks the device.
        mUnityPlayer = new UnityPlayer(ContextCompat.createDeviceProtectedStorageContext(getApplicationContext()));
        initUnityRenderTid();
        mWallpaperManager = WallpaperManager.getInstance(SuperWallpaper.this);
        WallpaperInfo info = mWallpaperManager.getWallpaperInfo();
        if (info != null) {
            mComponentName = info.getComponent();
        }
        // The going-to-sleep event replaces the platform SCREEN_OFF action when it is supported,
        // so only one screen-off signal is registered.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SCREEN_ON);
        if (isSupportEventStartedGoingToSleep(this)) {
            filter.addAction(EVENT_STARTED_GOING_TO_SLEEP);
        } else {
            filter.addAction(Intent.ACTION_SCREEN_OFF);
        }
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(RECEIVER_ACTION_AOD_PREVIEW);
        filter.addAction(RECEIVER_ACTION_LOCK_SCREEN_PREVIEW);
        filter.addAction(RECEIVER_ACTION_DESK_PREVIEW);
        filter.addAction(RECEIVER_ACTION_LAND_CHANGE);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // The AOD offset broadcast is only registered where isSupportAodBroadcastOffset allows it.
        // On other levels, offsets arrive only as engine commands.
        if (isSupportAodBroadcastOffset()) {
            filter.addAction(RECEIVER_ACTION_AOD_OFFSET);
        }
        registerReceiver(mBroadcastReceiver, filter, null, null);

        UIDarkModeHelper.getInstance().addCallback(mUINightModeHelperCallBack, true);
        sendUnityMessage(EVENT_REFRESH + getRefreshRate());
        sendUnityMessage(EVENT_BINDCLASS + getClass().getName());

        mResScale = SuperWallpaperHelper.getResScale(getApplicationContext());
        Logger.d(TAG, "onCreate resScale = " + mResScale);
        registerDisplayListener();
        // Each swap-buffers callback records the calling thread's id for core binding. On the
        // sixth call mCounter reaches 6 and the hook is removed, but that thread's id is still
        // added.
        S1ThreadHooker.addOnThreadCreateListener(new OnThreadCreateListener() {
            @Override
            public void onThreadCreate(S1Thread thread) {
            }

            @Override
            public void onThreadStart(S1Thread thread) {

            }

            @Override
            public void onThreadSwapBuffers(S1Thread thread) {
                Log.d(TAG, "swapbuffers tid: " + thread.getId());
                mCounter++;
                if (mCounter > 5) {
                    S1ThreadHooker.unhookThread();
                }
                mUnityGfxDeviceWTids.add((int) thread.getId());
            }

            @Override
            public void onThreadUpdate(S1Thread thread) {

            }
        });
        // Initialization reports back through a callback. Until it does, mMiuiWallpaperManager
        // stays null and screenOn falls back to WallpaperAuthorityUtils.
        MiuiWallpaperManager.init(this, new MiuiWallpaperManager.MiuiWallpaperManagerCallback() {
            @Override
            public void onMiuiWallpaperInitialized(MiuiWallpaperManager miuiWallpaperManager) {
                mMiuiWallpaperManager = miuiWallpaperManager;
            }
        });
    }

    /**
     * The rate is truncated to an int, for example 59.94 Hz gives 59.
     */
    private int getRefreshRate() {
        Display display = ((WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float refreshRate = display.getRefreshRate();
        int rate = (int) refreshRate;
        Logger.d(TAG, "refresh_rate" + rate);
        return rate;
    }

    /**
     * Besides returning densityDpi, this overwrites mWidth and mHeight with the real display size
     * in portrait order. For example, a 2400x1080 landscape reading is stored as width 1080 and
     * height 2400.
     */
    private int getDensity() {
        Display display = ((WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
        if (mWidth > mHeight) {
            int temp = mWidth;
            mWidth = mHeight;
            mHeight = temp;
        }
        return metrics.densityDpi;
    }

    /**
     * Repeats the lookup only while the tid is still 0, for example when reflection failed or the
     * posted runnable has not run yet.
     */
    private void checkAndInitUnityRenderTid() {
        if (mUnityRenderTid != 0) {
            return;
        }
        initUnityRenderTid();
    }

    /**
     * On a background thread, reads the player's m_MainThread field by reflection and posts to
     * every non-null Handler field it declares. The recorded tid is that of the thread running
     * that handler's looper. Any exception is printed and leaves the tid at 0.
     */
    private void initUnityRenderTid() {
        new Thread(() -> {
            Object mainThreadObj;
            try {
                mainThreadObj = ReflectionHelper.getFieldValue(UnityPlayer.class, mUnityPlayer, "m_MainThread");
                final Field[] fields = mainThreadObj.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if (field.getType() == Handler.class) {
                        field.setAccessible(true);
                        Handler handler = (Handler) field.get(mainThreadObj);
                        if (handler != null) {
                            handler.post(() -> {
                                mUnityRenderTid = android.os.Process.myTid();
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ).start();
    }

    @Override
    public int onStartCommand(Intent intent, int initFlag, int startId) {
        mIntent = intent;
        return super.onStartCommand(intent, initFlag, startId);
    }

    /**
     * Sends the portrait screen size and the resolution scale, then loads the stored home position
     * for this subclass. It clamps that position to the desk_position_count meta-data of this
     * service, sends LoadAll in preview, and finally requests the landing position.
     */
    private void initPlayerRes() {
        if (mIniting) {
            return;
        }
        mIniting = true;
        Logger.d(TAG, "cong init res start " + System.currentTimeMillis());
        mDensityDpi = getDensity();
        sendUnityMessage(EVENT_SYSRES + mWidth + "_" + mHeight);
        sendUnityMessage(EVENT_RES_SCALE +  mResScale);
        mToLandPositon = SuperWallpaperUtils.getSuperWallpaperHomePosition(getApplicationContext(), getClass().getName());
        Logger.d(TAG, "wallpaperId = " + getClass().getName() + " position = " + mToLandPositon);
        try {
            ServiceInfo serviceInfo = getPackageManager().getServiceInfo(new ComponentName(getPackageName(), getClass().getName()), PackageManager.GET_META_DATA);
            int count = 0;
            if (serviceInfo.metaData != null) {
                count = serviceInfo.metaData.getInt("desk_position_count");
            }
            // A count of 0 or missing meta-data applies no clamp. With count 3 and a stored
            // position of 5, the target becomes min(5, 2) = 2.
            if (count > 0) {
                mToLandPositon = Math.min(mToLandPositon, count - 1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (mIsPreview) {
            sendUnityMessage(EVENT_LOAD_ALL);
        }
        changeLandPosition(mToLandPositon);
        Logger.d(TAG, "cong init res end " + System.currentTimeMillis());
    }

    /**
     * Subclasses may override these delays. Most of the pause scheduling reads them through these
     * getters.
     */
    protected int getDeskPauseDelay() {
        return DESK_PAUSEDELAY;
    }

    protected int getWallPaperAod2LockPauseDelay() {
        return AOD2LOCK_PAUSEDELAY;
    }

    protected int getWallPaperOffsetDelay() {
        return WALLPAPER_OFFSET_PAUSEDELAY;
    }

    /**
     * Ignored in preview. Clearing mHadUnLocked lets the next screen-on be handled. With AOD
     * enabled in the super wallpaper style, the scene moves to AOD unless the last event already
     * starts with "AOD" or nothing was sent yet. Otherwise the player briefly resumes to force
     * lock and pauses after 300 ms.
     */
    public void screenOff() {
        if (mIsPreview) {
            return;
        }
        mScreenOn = false;
        mHadUnLocked = false;
        if (AodUtils.isAodOpened(getBaseContext()) &&
                AodUtils.isAodUsingSuperWallpaperStyle(getBaseContext())) {
            if (!TextUtils.isEmpty(mStateEvent) && !mStateEvent.startsWith(EVENT_AOD)) {
                // screen off will into aod
                mScreenOff = true;
                // Passing -1 makes gotoAod advance to the next Y position. onAmbientModeChanged
                // uses the opposite choice, so only the path that passes -1 advances the position.
                gotoAod(isSupportEventStartedGoingToSleep(this) ? -1 : mAodYPos);
            }
        } else {
            mHandler.removeMessages(MSG_UNITY_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 300);
            unityResume();
            // The post is skipped if a screen-on broadcast arrived before it runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mScreenOn) {
                        return;
                    }
                    sendUnityMessage(EVENT_FORCE_LOCK);
                }
            });
        }
    }

    /**
     * Runs once per wake, outside preview, and stops early if the device was already unlocked.
     * After 100 ms it sends ForceLock or Lock, but only if the screen is still on, no unlock
     * happened and the display state is 3.
     */
    private void screenOn(final Context context, Intent intent, String action) {
        final String wakeupWay;
        if (!mIsPreview && !mScreenOn) {
            mScreenOn = true;
        } else {
            return;
        }
        wakeupWay = intent.getStringExtra("wakeupWay");
        final String wakeupReason = intent.getStringExtra("wakeupReason");
        // A wake caused by a notification always forces lock, whatever the AOD settings are.
        final boolean screenOnByNotification = "screen_on_by_notification".equals(wakeupReason)
                || "com.android.systemui:NOTIFICATION".equals(wakeupReason);
        Logger.i(TAG, "received ACTION_SCREEN_ON wakeupWay = " + wakeupWay);
        final boolean isFingerprint = "fp".equals(wakeupWay);
        if (mHadUnLocked) {
            Logger.i(TAG, "received ACTION_SCREEN_ON but had unlocked");
            return;
        }
        mHandler.removeMessages(MSG_UNITY_PAUSE);
        mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getWallPaperAod2LockPauseDelay());
        unityResume();
        boolean isSuperWallpaperLock;
        if (mMiuiWallpaperManager != null) {
            isSuperWallpaperLock = "super_wallpaper".equals(mMiuiWallpaperManager.getMiuiWallpaperType(WallpaperManager.FLAG_LOCK));
        } else {
            isSuperWallpaperLock = WallpaperAuthorityUtils.isThemeLockLiveWallpaper(context);
        }
        // Lock is forced when AOD is off or not in the super style, or when the lock wallpaper is
        // not a super wallpaper and the wake was not by fingerprint. For example, with AOD on in
        // the super style and a super lock wallpaper, this is false and a plain Lock is sent.
        final boolean isForceLock = (AodUtils.isAodOpened(context) && !AodUtils.isAodUsingSuperWallpaperStyle(context))
                || !AodUtils.isAodOpened(context) || (!isSuperWallpaperLock && !isFingerprint);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (context == null || !mScreenOn || mHadUnLocked
                        || ("android.policy:FINGERPRINT".equals(wakeupReason) && "fp".equals(wakeupWay))) {
                    Logger.d(TAG, "discard screen_on message");
                    return;
                }
                checkAndInitUnityRenderTid();
                boostBindBigCore();
                int currentState = DisplayUtils.getDisplayState(context);
                if (currentState != 3) {
                    Logger.d(TAG, "current state is on desk, discard screen_on, currentState=" + currentState);
                    return;
                }
                Logger.d(TAG, "send screen_on message to unity");
                if (isForceLock || screenOnByNotification) {
                    sendUnityMessage(EVENT_FORCE_LOCK);
                } else if (!"fp".equals(wakeupWay)) {
                    sendUnityMessage(EVENT_LOCK);
                } else {
                    sendUnityMessage(EVENT_LOCK);
                }
            }
        }, 100);
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            // Records that the custom broadcast is in use before handling it, so later platform
            // screen-on broadcasts return early.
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
                // screenOff runs here only when the going-to-sleep event is unsupported, so the
                // two screen-off signals never both act.
                if (!isSupportEventStartedGoingToSleep(context)) {
                    screenOff();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (mIsPreview) {
                    return;
                }

                // Marking the device unlocked makes later screen-on handling return early until
                // the next screenOff.
                mHadUnLocked = true;
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getDeskPauseDelay());

                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Desk is only sent when the display state is 4 when the post runs. Cores
                        // are boosted just before it is sent.
                        if (DisplayUtils.getDisplayState(context) != 4) {
                            Logger.d(TAG, "current state is not desk, discard to desk message");
                            return;
                        }
                        checkAndInitUnityRenderTid();
                        Log.d(TAG, "renderThreadID--unlock");
                        boostBindBigCore();
                        sendUnityMessage(EVENT_DESK);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_AOD_PREVIEW.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                // A preview start shows forced AOD, and leaving the preview forces the desk scene.
                final boolean isPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnityMessage(isPreview ? EVENT_FORCE_AOD : EVENT_FORCE_DESK);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_LOCK_SCREEN_PREVIEW.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                final boolean isPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
                // screenOff set mScreenOff when it moved the scene to AOD. The first exit-preview
                // broadcast after that is consumed here instead of forcing the desk.
                if (!isPreview && mScreenOff) { // ignore the exit lock preview when screen off
                    mScreenOff = false;
                    return;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnityMessage(isPreview ? EVENT_FORCE_LOCK : EVENT_FORCE_DESK);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_DESK_PREVIEW.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                final boolean isPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnityMessage(EVENT_FORCE_DESK);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_LAND_CHANGE.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                // A missing position extra lands on position 0.
                final int position = intent.getIntExtra(EXTRA_POSITION, 0);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeLandPosition(position);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_AOD_OFFSET.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                int[] aodOffset = intent.getIntArrayExtra(ACTION_AOD_OFFSET);
                // The extra must hold at least x, y and the x pixel offset, in that order.
                if (aodOffset == null || aodOffset.length < 3) {
                    Log.e(TAG, "onReceive: param illegal");
                    return;
                }
                final int x = aodOffset[0];
                final int y = aodOffset[1];
                final int xPixel = aodOffset[2];
                Log.d(TAG, "onReceive: " + ACTION_AOD_OFFSET + " x=" + x + " y=" + y);
                onAodOffset(x, y, xPixel);
            }
        }
    };
    /**
     * Set on user present and cleared in screenOff. While it is set, screen-on broadcasts are
     * ignored.
     */
    private boolean mHadUnLocked;

    /**
     * Builds the id array as the hooked thread ids, then the render tid, then this process's pid.
     * For example, two hooked ids give [t1, t2, renderTid, pid]. The render tid is 0 if its lookup
     * has not finished.
     */
    private void boostBindBigCore() {
        int[] tids = new int[mUnityGfxDeviceWTids.size() + 2];
        int index = 0;
        for (Integer tid : mUnityGfxDeviceWTids) {
            tids[index++] = tid;
        }
        tids[index++] = (int) mUnityRenderTid;
        tids[index] = android.os.Process.myPid();
        BoostHelper.getInstance().boostBindBigCore(getDeskPauseDelay(), tids);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // The player is quit before the base service is torn down. The display listener is only
        // unregistered if registerDisplayListener managed to create a manager.
        mUnityPlayer.quit();
        super.onDestroy();

        unregisterReceiver(mBroadcastReceiver);
        UIDarkModeHelper.getInstance().removeCallback(mUINightModeHelperCallBack);
        if (mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
    }

    @Override
    public Engine onCreateEngine() {
        Logger.d(TAG, "onCreateEngine");
        return new SuperWallpaperEngine();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level releases player memory. Other trim levels are passed to
        // the base class only.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
            mUnityPlayer.lowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }




    /**
     * Every engine created for this service drives the same player. Each one hands its surface to
     * display 0 and keeps the service-wide preview flag and visibility count up to date.
     */
    public class SuperWallpaperEngine extends Engine {
        /**
         * Last desk offset sent, as a percentage with one decimal.
         */
        private float mDeskOffset;
        /** The service's preview flag before this engine set it, given back when a preview engine goes. */
        private boolean mPreIsPreview;

        /**
         * Calls the base engine's hidden setFixedSizeAllowed by reflection. A failure is only
         * logged, and setFixedSize still requests the size.
         */
        private void GLEngine_setFixedSizeAllowed(final Engine engine, final boolean allowed) {
            try {
                ReflectionHelper.invoke(Engine.class, engine, "setFixedSizeAllowed", new Class[]{Boolean.TYPE}, allowed);
            } catch (Exception e) {
                Log.e(TAG, "Invoke | GLEngine_setFixedSizeAllowed() occur EXCEPTION: ", e);
            }

        }

        /**
         * Sizes the surface to the real display size in portrait order, for example 1080x2400
         * whatever the current rotation is.
         */
        private void setFixedSize(final SurfaceHolder holder) {
            GLEngine_setFixedSizeAllowed(this, true);
            getDensity();
            holder.setFixedSize(mWidth, mHeight);
        }

        /**
         * Stores the service-wide preview flag before overwriting it, so onDestroy can restore it
         * when a preview engine goes. A non-preview engine forces desk when the display state is 4
         * and lock otherwise.
         */
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Log("Engine OnCreate");
            super.onCreate(surfaceHolder);

            setFixedSize(surfaceHolder);
            mPreIsPreview = mIsPreview;
            mIsPreview = isPreview();
            setTouchEventsEnabled(true);
            setOffsetNotificationsEnabled(true);
            // Only a non-preview engine syncs Unity with the current display state
            if (!mIsPreview) {
                sendUnityMessage(DisplayUtils.getDisplayState(getApplicationContext()) == 4 ?
                        EVENT_FORCE_DESK : EVENT_FORCE_LOCK);
            }

        }

        @Override
        public void onDestroy() {
            Log("Engine OnDestroy");
            if (isPreview()) {
                mIsPreview = mPreIsPreview;
            }
            super.onDestroy();
        }

        /**
         * Maps a command to one event and sends it at once. Commands left with an empty event send
         * nothing. The default event is ForceLand, so a desk-preview command from a preview engine
         * sends ForceLand. Land, folder and AOD-offset commands post their own work instead of
         * sending directly. The result bundle is always null.
         */
        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle bundle, boolean resultRequested) {
            Logger.d(TAG, "Engine onCommand action " + action + " x: " + x + " y: " + y);
            String event = EVENT_FORCE_DESK;
            if (ACTION_DESK.equals(action)) {
                event = EVENT_DESK;
            } else if (ACTION_FORCE_DESK.equals(action)) {
                event = EVENT_FORCE_DESK;
            } else if (ACTION_DESK_PREVIEW.equals(action)) {
                if (!isPreview()) {
                    Logger.e(TAG, "Engine onCommand ACTION_DESK_PREVIEW not preview");
                    return null;
                }
            } else if (ACTION_LOCK.equals(action)) {
                event = EVENT_LOCK;
            } else if (ACTION_FORCE_LOCK.equals(action)) {
                event = EVENT_FORCE_LOCK;
            } else if (ACTION_AOD.equals(action)) {
                event = EVENT_AOD;
            } else if (ACTION_FORCE_AOD.equals(action)) {
                event = EVENT_FORCE_AOD;
            } else if (ACTION_AOD_OFFSET.equals(action)) {
                onAodOffset(x, y, z);
                return null;
            } else if (ACTION_MSG_IN.equals(action)) {
                event = EVENT_MSG_IN;
            } else if (ACTION_MSG_OUT.equals(action)) {
                event = EVENT_MSG_OUT;
            } else if (ACTION_LAND.equals(action)) {
                // Outside preview the player pauses 5 s after landing. The position comes from the
                // bundle and defaults to 0.
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                if (!isPreview()) {
                    mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 5000);
                }
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int position = 0;
                        if (bundle != null && bundle.containsKey(EXTRA_POSITION)) {
                            position = bundle.getInt(EXTRA_POSITION);
                        }
                        changeLandPosition(position);
                    }
                }, 100);
                return null;

            } else if (ACTION_RES_SCALE.equals(action)) {
                // A missing scale sends "ResScale_0.0", because the float is appended as it is.
                float scale = 0;
                if (bundle != null && bundle.containsKey("scale")) {
                    scale = bundle.getFloat("scale");
                }
                event = EVENT_RES_SCALE + scale;
            } else if (ACTION_LOAD_ALL_LAND.equals(action)) {
                event = EVENT_LOAD_ALL;
            } else if (ACTION_CHANGE_FOCUS.equals(action)) {
                boolean focused = bundle != null && bundle.getBoolean("focused", false);
                windowFocusChanged(focused);
                event = "";
            } else if (ACTION_OPEN_RECENT.equals(action) || ACTION_CLOSE_RECENT.equals(action)) {
                event = "";
            } else if (ACTION_OPEN_FOLDER.equals(action)) {
                // Folder commands only act when FLAG_SUPPORT_FOLDER_ANIM is set in
                // mAnimSupportFlag, and they pause the player 2 s later.
                if (!supportFolder()) {
                    return null;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2000);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnityMessage(EVENT_OPEN_FOLDER);
                    }
                }, 100);
                return null;
            } else if (ACTION_CLOSE_FOLDER.equals(action)) {
                if (!supportFolder()) {
                    return null;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2000);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnityMessage(EVENT_CLOSE_FLODER);
                    }
                }, 100);
                return null;
            } else if (ACTION_DRAG_ON.endsWith(action)) {
                if (!supportDragIcon()) {
                    return null;
                }
                // Drag start cancels any pending pause and keeps the player running until a
                // drag-off schedules a pause 2.1 s later.
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                unityResume();
                event = EVENT_DRAG_ON;
            } else if (ACTION_DRAG_OFF.endsWith(action)) {
                if (!supportDragIcon()) {
                    return null;
                }
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2100);
                event = EVENT_DRAG_OFF;
            } else if (ACTION_ICON_MOVE.endsWith(action)) {
                if (!supportDragIcon()) {
                    return null;
                }
                // An icon move keeps the player from pausing and sends the coordinates, for
                // example x 120 and y 300 gives "Drag_120_300".
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                event = EVENT_DRAG_ICON + "_" + x + "_" + y;
            } else {
                event = "";
            }
            Logger.d(TAG, "Engine onCommand event = " + event);
            if (!TextUtils.isEmpty(event)) {
                sendUnityMessage(event);
            }
            return null;
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode, long animationDuration) {
            Logger.d(TAG, "Engine onAmbientModeChanged inAmbientMode = " + inAmbientMode + " aodOpened = " + AodUtils.isAodOpened(getApplicationContext()) + " aodUsingSuperWallpaper = " + AodUtils.isAodUsingSuperWallpaperStyle(getApplicationContext()));
            // AOD is only entered on the way into ambient mode, and only with AOD enabled in the
            // super wallpaper style.
            if (inAmbientMode && AodUtils.isAodOpened(getApplicationContext())
                    && AodUtils.isAodUsingSuperWallpaperStyle(getApplicationContext())) {
                gotoAod(isSupportEventStartedGoingToSleep(getBaseContext()) ? mAodYPos : -1);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            Logger.d(TAG, "Engine onOffsetsChanged super wallpaper-xOffset=" + xOffset + ";yOffset=" + yOffset +
                    ";xOffsetStep=" + xOffsetStep + ";yOffsetStep=" + yOffsetStep + ";xPixelOffset=" + xPixelOffset + ";yPixelOffset=" + yPixelOffset);

            // Truncates xOffset to a percentage with one decimal. For example, 0.33333 gives (int)
            // 333.33 = 333, then 33.3, which sends "Offset_33.3". Because mDeskOffset starts at 0,
            // an initial offset of 0 is not sent.
            final float offset = (float) ((int) (xOffset * 1000)) / 10;
            if (offset != mDeskOffset) {
                mDeskOffset = offset;
                Logger.d(TAG, "Engine onOffsetsChanged offset=" + offset);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getWallPaperOffsetDelay());
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnityMessage(EVENT_DESK_OFFSET + offset);
                    }
                }, 100);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log("Engine onSurfaceCreated");
            super.onSurfaceCreated(holder);
            mHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log("Engine onSurfaceChanged, width: " + width + ", height: " + height);

            super.onSurfaceChanged(holder, format, width, height);
            // Each new surface is handed to the player at once as display 0.
            mHolder = holder;
            if (mHolder != null) {
                Log("Engine onSurfaceChanged::mHolder.getSurface() =  " + mHolder.getSurface());
                mUnityPlayer.displayChanged(0, mHolder.getSurface());
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Log("Engine onVisibilityChanged, visible: " + visible + " mIsPreview = " + isPreview());

            // The first show before initialization starts the one-time resource setup and posts a
            // timeout. Every such show posts another timeout, and InitFinish removes all of them
            // together. A non-preview show schedules a pause 5 s after initialization, now or
            // later.
            if (visible) {
                mVisibleSurfaces++;
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                if (!isPreview()) {
                    sendInitBlockPause();
                }
                unityResume();
                Log("Engine onVisibilityChanged, holder != null " + (mHolder != null));
                if (mHolder != null) {
                    Log("Engine onVisibilityChanged,mHolder.getSurface() =  " + mHolder.getSurface());
                    mUnityPlayer.displayChanged(0, mHolder.getSurface());
                }
                if (!mInited) {
                    initPlayerRes();
                    Log("Send init time out message...");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INIT_TIMEOUT), INIT_TIMEOUT);
                }
            } else {
                // Only the last engine to hide schedules the pause, with arg1 1 so the surface is
                // detached. It comes after 2 s, or immediately in preview. Before initialization
                // no pause is queued.
                mVisibleSurfaces--;
                mVisibleSurfaces = Math.max(mVisibleSurfaces, 0);
                if (mVisibleSurfaces == 0) {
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
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log("Engine onSurfaceDestroyed");
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            Log("Engine onTouchEvent");

            // Touches are passed to the player unchanged.
            mUnityPlayer.injectEvent(event);
        }
    }

    public void Log(String str) {
        Logger.d(TAG, str);
    }

    /**
     * Every message, including refresh and size updates, overwrites mStateEvent, so screenOff's
     * AOD check sees the latest message of any kind. The payload goes to the "Main Camera"
     * object's Message method, and then the deferred-land check runs.
     */
    protected void sendUnityMessage(String value) {
        Logger.d(TAG, "sendUnityMessage real " + value + " time: " + System.currentTimeMillis());
        mStateEvent = value;
        UnityPlayer.UnitySendMessage("Main Camera", "Message", value);
        applyLandPositionIfNeeded(value);

    }

    /**
     * Updates only the target position. mCurPos changes only after a deferred land in
     * OnUnityMessage.
     */
    private void changeLandPosition(int position) {
        mToLandPositon = position;
        sendUnityMessage(EVENT_LAND + mToLandPositon);

    }

    /**
     * Only the exact "Desk" event sets the flag, not ForceLand. For example, with target 2 and
     * mCurPos 0 the flag is set, and on LandFinish "Land_2" is resent and mCurPos becomes 2.
     */
    private void applyLandPositionIfNeeded(String value) {
        if (EVENT_DESK.equals(value) && mToLandPositon != mCurPos) {
            mNeedLandLater = true;
        }
    }

    /**
     * Gives the player window focus before resuming it. The flag makes repeated resumes a no-op
     * until the next successful pause.
     */
    private void unityResume() {
        if (mUnityResumed) {
            return;
        }
        mUnityResumed = true;
        Logger.d(TAG, "unityResume");
        mUnityPlayer.windowFocusChanged(true);
        mUnityPlayer.resume();
    }

    /**
     * Does nothing before initialization or when already paused, so the flag stays true and a
     * later resume is skipped.
     */
    private void unityPause() {
        if (!mUnityResumed || !mInited) {
            return;
        }
        mUnityResumed = false;
        Logger.d(TAG, "unityPause");
        mUnityPlayer.windowFocusChanged(false);
        mUnityPlayer.pause();
    }

    private void unityInvisible() {
        if (!mUnityVisible) {
            return;
        }
        mUnityVisible = false;
        sendUnityMessage(EVENT_REFRESH + 10);

    }

    private void unityVisible() {
        if (mUnityVisible) {
            return;
        }
        mUnityVisible = true;
        sendUnityMessage(EVENT_REFRESH + getRefreshRate());
    }

    /**
     * When initialized, schedules the 5 s pause right away. Otherwise a new thread waits on the
     * static condition until this instance's mInited is set and then schedules it. An interrupt is
     * printed and the wait continues.
     */
    private void sendInitBlockPause() {
        if (mInited) {
            mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 5000);
            return;
        }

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

    private void assignSuperWallpaperState(String value) {
        switch (value) {
            case EVENT_AOD:
            case EVENT_FORCE_AOD:
                mState = STATE_AOD;
                break;

            case EVENT_FORCE_LOCK:
            case EVENT_LOCK:
                mState = STATE_LOCK;
                break;

            case EVENT_FORCE_DESK:
            case EVENT_DESK:
                mState = STATE_DESK;
                break;
            default:
                break;
        }
    }


    /**
     * Empty or null replies are dropped. LoadAllFinish and AODFinish_ replies are matched but
     * change nothing.
     */
    public void OnUnityMessage(String value) {
        Logger.d("cong", " unity message " + value + " time: " + System.currentTimeMillis());
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (value.equals(CALLBACK_LANDFINISH)) {
            // A Desk message sent while the target position differed from mCurPos set this flag.
            // The land message is re-sent once after the current land finishes, and the target
            // becomes the current position.
            if (mNeedLandLater) {
                mNeedLandLater = false;
                changeLandPosition(mToLandPositon);
                mCurPos = mToLandPositon;
            }


        } else if (value.equals(CALLBACK_LOADALLFINISH)) {

        } else if (value.startsWith(CALLBACK_AODFINISH)) {

        } else if (value.equals(CALLBACK_INITFINISH)) {
            // The timeout is removed first, so a finished init is never followed by quit().
            // mInited is set and signalled under the same static lock the waiter in
            // sendInitBlockPause holds. Every show before init left a waiting thread, so all wake.
            try {
                mHandler.removeMessages(MSG_INIT_TIMEOUT);
                sReentrantLock.lock();
                mInited = true;
                // Resets the retry counter together with the init flag, under the same lock.
                mCurrentRetryTimes = 0;
                sCondition.signalAll();
            } finally {
                sReentrantLock.unlock();
            }

        }
    }

    /**
     * Resumes the player, pauses it 2 s later, and picks the Y position: -1 advances it through
     * AodUtils, and any other value is used as given. The posted runnable reads mAodYPos when it
     * runs, so a second call within 100 ms changes what both posts send.
     */
    private void gotoAod(int yPos) {
        mHandler.removeMessages(MSG_UNITY_PAUSE);
        mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2000);
        unityResume();
        if (yPos == -1) {
            mAodYPos = AodUtils.getNextUnityAodYPos(mAodYPos);
        } else {
            mAodYPos = yPos;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendUnityMessage(EVENT_AOD + "_" + mAodYPos);
                sendAodYInitPosBroadcast();
            }
        }, 100);
    }

    /**
     * Broadcasts the screen position that AodUtils derives from the current Y position, under the
     * aod_position extra.
     */
    private void sendAodYInitPosBroadcast() {
        Intent i = new Intent("com.miui.miwallpaper.aod_init_positon");
        Logger.d("cong", " calculate pos " + mAodYPos + " : " + AodUtils.getNextAodYPos(getBaseContext(), mAodYPos));
        i.putExtra(EXTRA_AOD_POSITION, AodUtils.getNextAodYPos(getBaseContext(), mAodYPos));
        sendBroadcast(i);
    }

    private void registerDisplayListener() {
        try {
            // The manager is built by reflection from the base context, and any failure leaves
            // mDisplayManager null. With a null handler, the listener runs on the looper of the
            // calling thread.
            mDisplayManager = (DisplayManager) ReflectionHelper.newInstance(DisplayManager.class, new Class[]{Context.class}, getBaseContext());
            mDisplayManager.registerDisplayListener(mDisplayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {

                }

                @Override
                public void onDisplayRemoved(int displayId) {

                }

                @Override
                public void onDisplayChanged(int displayId) {
                    // A new refresh rate is sent only when it changes. getDensity also refreshes
                    // mWidth and mHeight, but size and scale are resent only when the dpi changes.
                    int refreshRate = getRefreshRate();
                    if (refreshRate != mRefreshRate) {
                        mRefreshRate = refreshRate;
                        sendUnityMessage(EVENT_REFRESH + mRefreshRate);
                    }
                    int density = getDensity();
                    if (mDensityDpi != density) {
                        mDensityDpi = density;
                        sendUnityMessage(EVENT_SYSRES + mWidth + "_" + mHeight);
                        sendUnityMessage(EVENT_RES_SCALE +  mResScale);
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With the default flag of 1 only folders are supported. A flag of 3 enables both folder and
     * drag-icon animations.
     */
    private boolean supportDragIcon() {
        return (mAnimSupportFlag & FLAG_SUPPORT_DARGICON_ANIM) == FLAG_SUPPORT_DARGICON_ANIM;
    }

    private boolean supportFolder() {
        return (mAnimSupportFlag & FLAG_SUPPORT_FOLDER_ANIM) == FLAG_SUPPORT_FOLDER_ANIM;
    }

    /**
     * A null context gives false. Otherwise the installed version code of a fixed package is
     * compared against a fixed threshold.
     */
    private boolean isSupportEventStartedGoingToSleep(Context context) {
        if (context == null) {
            return false;
        }
        return PackageUtils.getVersionCode(context, "com.miui.miwallpaper") >= 206000420L;
    }

    private void onAodOffset(final int x, final int y, final int z) {
        // A pause is only queued when none is pending, so an existing pause time is neither
        // shortened nor extended. The offset is sent only when the display state is 2 when the
        // post runs.
        if (!mHandler.hasMessages(MSG_UNITY_PAUSE)) {
            mHandler.removeMessages(MSG_UNITY_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 1000);
        }
        unityResume();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int state = DisplayUtils.getDisplayState(getApplicationContext());
                if (2 == state) {
                    sendUnityMessage(EVENT_AOD_OFFSET + x + "_" + y);
                }
            }
        }, 100);
    }

    private boolean isSupportAodBroadcastOffset() {
        // True on API level 33 (Android 13) and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    private void windowFocusChanged(boolean focused) {

    }


}
