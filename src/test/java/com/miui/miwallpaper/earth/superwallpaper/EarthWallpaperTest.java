/*
 * Drives the earth super wallpaper end to end under Robolectric through a scripted WallpaperHost,
 * then checks what it sent and drew. Three traces are read back: player events, taken from log
 * lines starting with "sendFilamentMessage real "; the last drawn frame's text, matched by FRAME;
 * and private fields of the service and its player, read by reflection. Each test starts the host,
 * plays string steps through play or eventsOf, and compares the events or frames that follow.
 * Where one test starts the host more than once, ShadowLog.clear in between keeps events() to the
 * latest start.
 */
package com.miui.miwallpaper.earth.superwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.Display;

import com.google.android.filament.Engine;
import com.google.android.filament.TransformManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the wallpaper does, driven through the services as the host drives them. */
@RunWith(RobolectricTestRunner.class)
public class EarthWallpaperTest {
    /**
     * Groups: 1 is the frame number, 2 to 4 the camera position x, y and z, 5 the field of view, 6
     * the layer mask in hex without its 0x, and 7 the entity count. A frame line in any other
     * shape fails frame()'s assertion, so every frame check depends on this format.
     */
    private static final Pattern FRAME = Pattern.compile(
            "frame (\\d+) camera=\\((\\S+), (\\S+), (\\S+)\\) fov=(\\S+) layers=0x(\\w+) entities=(\\d+)");
    /**
     * Expected camera positions for the desk, lock screen and AOD poses, compared axis by axis
     * within 0.01 by assertCamera.
     */
    private static final float[] HOME_CAMERA = {110f, 0f, 0f};
    private static final float[] LOCK_CAMERA = {161.6f, -11f, -71.5f};
    private static final float[] AOD_CAMERA = {630f, 0f, 0f};

    // ---- helpers ----

    /** The events the wallpaper sent to the player, in order. */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("sendFilamentMessage real ")) {
                // The 25 characters cut off are exactly "sendFilamentMessage real ", and
                // everything from " time: " on is dropped, so "sendFilamentMessage real Lock time:
                // …" yields "Lock".
                events.add(item.msg.substring(25, item.msg.indexOf(" time: ")));
            }
        }
        return events;
    }

    /** The AOD_ position events sent, in order. */
    private static List<String> aodEvents() {
        List<String> aod = new ArrayList<>();
        for (String event : events()) {
            if (event.startsWith("AOD_")) {
                aod.add(event);
            }
        }
        return aod;
    }

    private static String lastEvent() {
        List<String> events = events();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Counts only whole-message matches, so a log line that merely contains the text is not
     * counted; the pause checks rely on this to tell one pause from two.
     */
    private static int timesLogged(String message) {
        int times = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                times++;
            }
        }
        return times;
    }

    private static boolean logged(String message) {
        return timesLogged(message) > 0;
    }

    private static Matcher frame() {
        // lastFrame() is read afresh on every call, so frameNumber taken before and after a wait
        // compares two different frames.
        Matcher m = FRAME.matcher(WallpaperHost.lastFrame());
        assertTrue("no frame drawn", m.matches());
        return m;
    }

    private static int frameNumber() {
        return Integer.parseInt(frame().group(1));
    }

    private static void assertCamera(float[] expected) {
        Matcher m = frame();
        for (int i = 0; i < 3; i++) {
            // The whole frame text is the failure message, so a mismatch shows the entire drawn
            // frame.
            assertEquals(WallpaperHost.lastFrame(), expected[i], Float.parseFloat(m.group(2 + i)), 0.01f);
        }
    }

    private static <T> T field(Object target, String name) {
        // Fields are looked up by name at run time through Robolectric's ReflectionHelpers, so
        // renaming a field in the service or player breaks these tests only when they run.
        return ReflectionHelpers.getField(target, name);
    }

    private static Object player(WallpaperHost host) {
        // The service holds its player in earthMrePlayer, and most state checks go through it.
        return field(host.service, "earthMrePlayer");
    }

    private static void play(WallpaperHost host, String... events) {
        // Steps run strictly in the given order, each string handed unchanged to host.play.
        for (String event : events) {
            host.play(event);
        }
    }

    /** The events the wallpaper sends while the host plays these. */
    private static List<String> eventsOf(WallpaperHost host, String... played) {
        // Only events added after the count taken here are returned, so events from the start or
        // earlier steps are left out.
        int sent = events().size();
        play(host, played);
        return events().subList(sent, events().size());
    }

    private static void aodOn() {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Both keys must be 1: the first marks the always-on display as on, the second as showing
        // this wallpaper, the same two keys AodUtils reads.
        Settings.Secure.putInt(resolver, "doze_always_on", 1);
        Settings.Secure.putInt(resolver, "aod_using_super_wallpaper", 1);
    }

    // ---- what the wallpaper does ----

    @Test
    public void serviceStartRegistersReceiversAndCreatesTheEngine() {
        WallpaperHost host = WallpaperHost.start(false);
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            wrapper.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
        }
        // containsAll lets other registered receivers pass; only these six actions are required.
        assertTrue(actions.toString(), actions.containsAll(Arrays.asList(Intent.ACTION_USER_PRESENT,
                "miui.miwallpaper.action.AOD_PREVIEW", "miui.miwallpaper.action.LOCK_SCREEN_PREVIEW",
                "miui.miwallpaper.action.DESK_PREVIEW", "miui.miwallpaper.action.LAND_CHANGE",
                "miui.miwallpaper.action.ACTION_AOD_OFFSET")));
        // From Android 14 on, screen on and off arrive as engine commands.
        assertFalse(actions.contains(Intent.ACTION_SCREEN_ON));
        // The display listener sizes the surface anew when the display's density changes.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "+xhdpi");
        // A 16 ms idle after the density change lets the listener run before the holder's fixed
        // size is read. 720 x 1600 is the 1080 x 2400 surface at two thirds.
        WallpaperHost.idle(16);
        assertEquals(Arrays.asList(720, 1600), Arrays.asList(host.holder.fixedWidth, host.holder.fixedHeight));
    }

    @Test
    public void engineCreateTakesTheFirstStateFromDisplayAndKeyguard() {
        aodOn();
        // The device state set before each start decides the first event: aod gives ForceAOD, lock
        // gives ForceLock and desk gives ForceLand.
        WallpaperHost.setDeviceState("aod");
        WallpaperHost.start(false);
        assertEquals("ForceAOD", events().get(0));
        WallpaperHost.idle(500);
        // earth, atmosphere, sky plane, light, land and land-mid quad
        assertEquals("6", frame().group(7));

        // Clearing the log drops the previous start's events, so get(0) is this start's first
        // event.
        ShadowLog.clear();
        WallpaperHost.setDeviceState("lock");
        WallpaperHost.start(false);
        assertEquals("ForceLock", events().get(0));

        ShadowLog.clear();
        WallpaperHost.setDeviceState("desk");
        WallpaperHost.start(false);
        assertEquals("ForceLand", events().get(0));
    }

    @Test
    public void firstShowSendsResourcesAndTheClampedHomePositionAndHidePauses() throws Exception {
        // The key is the prefix followed by the service class's name, the same way
        // SuperWallpaperUtils builds it.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "super_wallpaper_home_position_" + EarthSuperWallpaper.class.getName(), 7);
        WallpaperHost host = WallpaperHost.start(false);
        List<String> events = events();
        // SysRes is found by value rather than by index because other events may come before it;
        // the two events after it must follow immediately.
        int sysRes = events.indexOf("SysRes_1080_2400");
        // desk_position_count is 5: the saved position 7 becomes the last land, 4.
        assertEquals(Arrays.asList("SysRes_1080_2400", "ResScale_1.0", "Land_4"), events.subList(sysRes, sysRes + 3));
        WallpaperHost.idle(300);
        // Two frame numbers taken 300 ms apart show the loop is drawing before any pause.
        int frames = frameNumber();
        WallpaperHost.idle(300);
        assertTrue(frameNumber() > frames);

        // The launcher's first offsets mark the wallpaper initialised, which wakes the first show's
        // waiting thread: it pauses 5 s later.
        play(host, "offset 0");
        // A real-time sleep, unlike the scripted waits, gives the woken thread time to run before
        // the scripted 5 s are counted.
        Thread.sleep(100);
        play(host, "wait 4800");
        // The wait of 4800 ms stays under the 5 s pause and the further 400 ms passes it, so
        // exactly one pause is logged.
        assertFalse(logged("filamentPause"));
        play(host, "wait 400");
        assertEquals(1, timesLogged("filamentPause"));
        // Shown again, hiding pauses after 2 s.
        play(host, "hide", "show", "hide", "wait 1900");
        // 1.9 s after the last hide there is still only the first pause; at 2.1 s the second one
        // is logged.
        assertEquals(1, timesLogged("filamentPause"));
        play(host, "wait 200");
        assertEquals(2, timesLogged("filamentPause"));
        frames = frameNumber();
        WallpaperHost.idle(500);
        // After the second pause the frame number stays put across 500 ms, showing the loop has
        // stopped drawing.
        assertEquals(frames, frameNumber());
        WallpaperHost.idle(8000);
        // The timeout message is checked only after 8 s more of idling.
        assertTrue(logged("Super wallpaper init timeout"));
    }

    @Test
    public void wakingUpShowsTheLockScreenThenTurnsTheEarth() {
        aodOn();
        WallpaperHost host = WallpaperHost.start(false);
        // Sleeping into AOD and then waking in the lock state gives the animated Lock event, not
        // ForceLock.
        play(host, "state aod", "command android.wallpaper.goingtosleep", "wait 2500",
                "state lock", "command android.wallpaper.wakingup", "wait 100");
        assertEquals("Lock", lastEvent());
        play(host, "wait 2000");
        // 2 s later the camera has reached the lock pose and the earth is turning on its own.
        assertCamera(LOCK_CAMERA);
        assertTrue(this.<Boolean>field(player(host), "isEarthAutoRunning"));

        // The lock screen comes without animation with the always-on display in another style,
        // or when the lock screen does not show this wallpaper.
        play(host, "setting aod_using_super_wallpaper 0", "state aod", "command android.wallpaper.goingtosleep", "wait 200");
        // With aod_using_super_wallpaper at 0, the same wake gives only ForceLock.
        assertEquals(Arrays.asList("ForceLock"),
                eventsOf(host, "state lock", "command android.wallpaper.wakingup", "wait 100"));
        ShadowHostWallpaperManager.sLiveWallpaper = null;
        // The style setting is back at 1, so clearing sLiveWallpaper is the only difference from
        // the animated case, and it stands for the second case in the comment above.
        play(host, "setting aod_using_super_wallpaper 1", "state aod", "command android.wallpaper.goingtosleep", "wait 200");
        assertEquals(Arrays.asList("ForceLock"),
                eventsOf(host, "state lock", "command android.wallpaper.wakingup", "wait 100"));
    }

    @Test
    public void keyguardGoingAwayShowsTheDeskWithItsLand() {
        WallpaperHost host = WallpaperHost.start(false);
        play(host, "state aod", "command android.wallpaper.goingtosleep", "wait 500");
        assertEquals("ForceLock", lastEvent());
        assertCamera(LOCK_CAMERA);
        // Unlocked on a system that sends USER_PRESENT: the desk, once.
        assertEquals(Arrays.asList("Desk"),
                eventsOf(host, "state desk", "broadcast android.intent.action.USER_PRESENT", "wait 200"));
        // A second USER_PRESENT while already on the desk sends nothing, so each unlock enters the
        // desk once.
        assertEquals(Arrays.asList(), eventsOf(host, "broadcast android.intent.action.USER_PRESENT", "wait 200"));
        play(host, "state aod", "command android.wallpaper.goingtosleep", "wait 500");
        assertEquals(Arrays.asList("Desk"),
                eventsOf(host, "state desk", "command android.wallpaper.keyguardgoingaway", "wait 100"));
        play(host, "wait 1500");
        assertCamera(HOME_CAMERA);
        // land 1's layer is shown and the land turns on its own
        assertEquals(0x04, Integer.parseInt(frame().group(6), 16) & 0x7c);
        assertTrue(this.<android.animation.ValueAnimator>field(player(host), "animatorLandAutoRot").isRunning());
    }

    @Test
    public void goingToSleepCyclesTheAodPositionsAndStoresThem() {
        aodOn();
        // The installed com.miui.miwallpaper package is the one setup step
        // aodPositionStaysWithoutTheSleepEventOfTheSystemApp lacks, and there the position does
        // not advance.
        WallpaperHost.installPackage("com.miui.miwallpaper", 206000420);
        WallpaperHost host = WallpaperHost.start(false);
        List<Integer> sent = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each round sleeps into AOD, reads the position broadcast, then unlocks, so every
            // sleep steps the position once.
            play(host, "state aod", "command android.wallpaper.goingtosleep", "wait 2100");
            Intent intent = lastBroadcast("com.miui.miwallpaper.aod_init_positon");
            sent.add(intent.getIntExtra("aod_position", -1));
            play(host, "state desk", "command android.wallpaper.keyguardgoingaway", "wait 1200");
        }
        // From the default position 0, each sleep steps (pos + 1) % 3, the same step as
        // AodUtils.getNextUnityAodYPos, giving 1, 2, 0.
        assertEquals(Arrays.asList("AOD_1", "AOD_2", "AOD_0"), aodEvents());
        // 50 %, 60 % and 40 % of the 2400 px screen
        assertEquals(Arrays.asList(1200, 1440, 960), sent);
        // The last pixel value sent, 960, is the one left stored in super_wallpaper_aod_position.
        assertEquals(960, Settings.Secure.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "super_wallpaper_aod_position", -1));
        play(host, "state aod", "command android.wallpaper.goingtosleep", "wait 2100");
        assertCamera(AOD_CAMERA);
    }

    private static Intent lastBroadcast(String action) {
        // Keeps the latest matching broadcast rather than the first, and fails with the action
        // name when none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull(action, last);
        return last;
    }

    private static float earthRootY(WallpaperHost host) {
        TransformManager tm = field(player(host), "tm");
        int root = field(player(host), "root");
        // Index 13 of the 4x4 column-major transform is the y translation of the earth's root
        // entity.
        return tm.getTransform(tm.getInstance(root), new float[16])[13];
    }

    @Test
    public void aodOffsetMovesTheEarthOnlyInAod() {
        aodOn();
        WallpaperHost host = WallpaperHost.start(false);
        // The command's first two values, 50 and 1200, become the AODOffset event sent while in
        // AOD.
        play(host, "state aod", "command android.wallpaper.goingtosleep", "wait 2100",
                "command action_aod_offset 50 1200 1200", "wait 200");
        assertEquals("AODOffset_50_1200", lastEvent());
        // half the screen height: y = 0.25 * 39.86 - 0.5 * 745.29 + 370.21, then up by 1
        assertEquals(8.53f, earthRootY(host), 0.01f);
        play(host, "broadcast miui.miwallpaper.action.ACTION_AOD_OFFSET action_aod_offset=50,900,900", "wait 200");
        assertEquals("AODOffset_50_900", lastEvent());
        // The broadcast route, with comma-separated values, follows the same curve at 900 / 2400 =
        // 0.375: 0.140625 * 39.86 - 0.375 * 745.29 + 370.21 + 1 ≈ 97.33.
        assertEquals(97.33f, earthRootY(host), 0.01f);

        play(host, "state lock", "command action_aod_offset 50 600 600", "wait 200");
        // In the lock state the offset command sends nothing, so the last event is still the one
        // for 900.
        assertEquals("AODOffset_50_900", lastEvent());
    }

    @Test
    public void deskOffsetTurnsTheLandTowardTheNewView() {
        WallpaperHost host = WallpaperHost.start(false);
        // a percentage with one decimal, sent only when it changes
        assertEquals(Arrays.asList("Offset_33.3"), eventsOf(host, "wait 1500", "offset 0.333", "wait 200"));
        // Repeating offset 0.333 adds no event, because its percentage has not changed.
        assertEquals(Arrays.asList(), eventsOf(host, "offset 0.333", "wait 200"));
        play(host, "offset 1.0", "wait 200");
        assertEquals("Offset_100.0", lastEvent());
        play(host, "wait 500");
        // Once the move to offset 1.0 has settled, the start view lies above 0.5 and at most 1.
        float view = field(player(host), "homeStartView");
        assertTrue("view " + view, view > 0.5f && view <= 1f);
    }

    @Test
    public void landChangeLoadsTheLandWithItsParticles() {
        WallpaperHost host = WallpaperHost.start(false);
        // position=4 gives the event Land_4 and shows bit 0x40.
        play(host, "wait 1000", "command action_land position=4", "wait 1500");
        assertEquals("Land_4", lastEvent());
        // land 5's layer, and the scene holds its seven particle emitters
        assertEquals(0x40, Integer.parseInt(frame().group(6), 16) & 0x7c);
        // Thirteen entities are the six of a plain land plus the seven particle emitters.
        assertEquals("13", frame().group(7));
        Engine engine = field(player(host), "engine");
        for (int entity : this.<int[]>field(player(host), "particleNodes")) {
            // Every particle node must hold a ParticleCpu component once the land is loaded.
            assertTrue(engine.getParticleCpuManager().hasComponent(entity));
        }

        // The broadcast route back to position 1 returns to six entities, so the emitters leave
        // the scene.
        play(host, "broadcast miui.miwallpaper.action.LAND_CHANGE position=1", "wait 1500");
        assertEquals("Land_1", lastEvent());
        assertEquals(0x08, Integer.parseInt(frame().group(6), 16) & 0x7c);
        assertEquals("6", frame().group(7));
    }

    @Test
    public void otherCommandsSendTheirEventsAndFoldersZoom() {
        WallpaperHost host = WallpaperHost.start(false);
        play(host, "wait 1500", "command action_open_folder", "wait 1500");
        assertEquals("ZoomIn", lastEvent());
        // Opening a folder narrows the field of view to 50, and closing it returns to 60, each
        // within 0.2 after 1.5 s.
        assertEquals(50f, Float.parseFloat(frame().group(5)), 0.2f);
        play(host, "command action_close_folder", "wait 1500");
        assertEquals("ZoomOut", lastEvent());
        assertEquals(60f, Float.parseFloat(frame().group(5)), 0.2f);

        String[][] commands = {
                {"command action_desk", "Desk"}, {"command action_force_desk", "ForceLand"},
                {"command action_lock", "Lock"}, {"command action_force_lock", "ForceLock"},
                {"command action_aod", "AOD"}, {"command action_force_aod", "ForceAOD"},
                {"command action_msg_in", "MsgIn"}, {"command acion_msg_out", "MsgOut"},
                {"command action_res_scale scale=0.5", "ResScale_0.5"},
                {"command action_load_all_land", "LoadAll"},
        };
        for (String[] command : commands) {
            // No wait follows a command, so each event must already be logged by the time play
            // returns.
            play(host, command[0]);
            assertEquals(command[0], command[1], lastEvent());
        }
    }

    @Test
    public void previewBroadcastsForceTheirScreens() {
        WallpaperHost host = WallpaperHost.start(false);
        String[][] broadcasts = {
                {"miui.miwallpaper.action.AOD_PREVIEW isPreview=true", "ForceAOD"},
                {"miui.miwallpaper.action.AOD_PREVIEW isPreview=false", "ForceLand"},
                {"miui.miwallpaper.action.LOCK_SCREEN_PREVIEW isPreview=true", "ForceLock"},
                {"miui.miwallpaper.action.LOCK_SCREEN_PREVIEW isPreview=false", "ForceLand"},
                {"miui.miwallpaper.action.DESK_PREVIEW isPreview=true", "ForceLand"},
        };
        for (String[] broadcast : broadcasts) {
            // Every preview broadcast must send exactly one event; isPreview=false on the AOD and
            // lock previews returns to ForceLand.
            assertEquals(broadcast[0], Arrays.asList(broadcast[1]), eventsOf(host, "broadcast " + broadcast[0], "wait 200"));
        }
    }

    @Test
    public void darkModeForcesNightOnTheLand() {
        WallpaperHost host = WallpaperHost.start(false);
        play(host, "wait 1000", "night on", "wait 1500");
        assertEquals("Night", lastEvent());
        // Night is forced with realTimeLandLerp held at 0.
        assertTrue(this.<Boolean>field(player(host), "forceNight"));
        assertEquals(0f, (float) field(player(host), "realTimeLandLerp"), 0.001f);
        // Switching night off sends Day at once, with no wait, and clears forceNight.
        play(host, "night off");
        assertEquals("Day", lastEvent());
        assertFalse(this.<Boolean>field(player(host), "forceNight"));
    }

    @Test
    public void previewLoadsAllTurnsSlowlyAndFadesBetweenLands() {
        WallpaperHost host = WallpaperHost.start(true);
        List<String> events = events();
        // In a preview start, LoadAll must come immediately before Land_0.
        assertEquals(events.indexOf("LoadAll") + 1, events.indexOf("Land_0"));
        play(host, "command action_lock", "wait 1500");
        android.animation.ValueAnimator earthAutoRot = field(player(host), "animatorEarthAutoRot");
        assertTrue(earthAutoRot.isRunning());
        // In a preview the earth's own turn runs for 9000 ms.
        assertEquals(9000, earthAutoRot.getDuration());

        play(host, "command action_desk_preview", "wait 1500", "command action_land position=2", "wait 250");
        float hint = field(player(host), "realTimeHintValue");
        // 250 ms into the land change the hint value is still below 1, showing the lands fade
        // instead of switching.
        assertTrue("hint " + hint, hint < 1f);
        play(host, "wait 1000");
        // A second later the hint is exactly 1 and position 2's bit 0x10 is the land shown.
        assertEquals(1f, (float) field(player(host), "realTimeHintValue"), 0f);
        assertEquals(0x10, Integer.parseInt(frame().group(6), 16) & 0x7c);

        // The preview ignores the desk's broadcasts and pauses as soon as it is hidden.
        play(host, "broadcast miui.miwallpaper.action.DESK_PREVIEW isPreview=true", "wait 200");
        // The DESK_PREVIEW broadcast adds no event in a preview, so Land_2 stays last.
        assertEquals("Land_2", lastEvent());
        play(host, "offset 0", "hide");
        assertTrue(logged("filamentPause"));
    }

    @Test
    public void frameLoopRendersWhileResumedAtTheRefreshRate() {
        WallpaperHost host = WallpaperHost.start(false);
        // the surface's size sets the projection's aspect
        assertEquals(1080.0 / 2400.0, (double) field(player(host), "curAspect"), 1e-9);
        // After the start's land rotation the loop has stopped; a transition renders each vsync (60 Hz).
        play(host, "wait 6000");
        int frames = frameNumber();
        play(host, "wait 480");
        // An unchanged frame number across 480 ms after 6 s shows the loop stops once no animation
        // is running.
        assertEquals(frames, frameNumber());
        play(host, "command action_lock", "wait 480");
        // The lock transition must draw 30 frames, give or take one, in this stretch.
        assertEquals(30, frameNumber() - frames, 1);

        // While the earth turns on its own, every second vsync (30 fps at 60 Hz).
        play(host, "wait 1500");
        assertTrue(this.<Boolean>field(player(host), "isEarthAutoRunning"));
        frames = frameNumber();
        play(host, "wait 480");
        // With only the earth's own turn running, half as many frames are drawn: 15, give or take
        // one.
        assertEquals(15, frameNumber() - frames, 1);

        // The swap chain goes with the surface, and nothing is drawn; a new surface gets a new one.
        for (android.view.SurfaceHolder.Callback callback : host.holder.callbacks()) {
            // Every registered callback is told the surface is gone, as the host would; afterwards
            // the swap chain is null and the frame number stays still.
            callback.surfaceDestroyed(host.holder);
        }
        assertNull(field(player(host), "swapChain"));
        frames = frameNumber();
        play(host, "wait 480");
        assertEquals(frames, frameNumber());
        host.holder.surface = new android.view.Surface();
        for (android.view.SurfaceHolder.Callback callback : host.holder.callbacks()) {
            // A new Surface handed to surfaceCreated must bring back a swap chain and fresh
            // frames.
            callback.surfaceCreated(host.holder);
        }
        assertNotNull(field(player(host), "swapChain"));
        play(host, "wait 480");
        assertTrue(frameNumber() > frames);
    }

    @Test
    public void destroyQuitsThePlayerAndUnregistersTheReceivers() {
        WallpaperHost host = WallpaperHost.start(false);
        StringWriter dump = new StringWriter();
        host.service.dump(null, new PrintWriter(dump), new String[0]);
        // The service's dump must report the command-notification flag as true.
        assertTrue(dump.toString().contains("USE_COMMAND_NOTIFICATION=true"));
        // A preview engine of the same service goes: its player stops, and the wallpaper's own
        // player, broadcasts and holder come back.
        play(host, "offset 0", "wait 300", "hide", "preview open", "wait 500");
        // The preview's frame scheduler is taken while the preview is open; after close, its
        // doFrameCount must not move.
        Object preview = field(player(host), "frameScheduler");
        play(host, "preview close");
        int frames = field(preview, "doFrameCount");
        play(host, "wait 480");
        assertEquals(frames, (int) field(preview, "doFrameCount"));
        play(host, "show", "command action_lock", "wait 2500");
        assertCamera(LOCK_CAMERA);
        // The lock pose and a single Desk on unlock show the wallpaper's own player and receivers
        // are back after the preview closed.
        assertEquals(Arrays.asList("Desk"),
                eventsOf(host, "state desk", "broadcast android.intent.action.USER_PRESENT", "wait 200"));
        // The density step resizes the holder as in the start test, so the display listener is
        // back too.
        play(host, "display +xhdpi");
        assertEquals(Arrays.asList(720, 1600), Arrays.asList(host.holder.fixedWidth, host.holder.fixedHeight));
        play(host, "wait 500", "destroy");
        // Destroying ends by killing the process, which Robolectric's ShadowProcess records
        // instead of doing.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertFalse(this.<android.animation.ValueAnimator>field(player(host), "animatorLandAutoRot").isRunning());
        // the renderer objects it held are destroyed
        for (String name : new String[] {"engine", "renderer", "view", "scene", "baseColor"}) {
            // Each named renderer object must have a native handle of 0, the check used here for
            // destroyed.
            assertEquals(name, 0L, (long) field(field(player(host), name), "mNativeObject"));
        }
    }

    // ---- rules it rests on ----

    @Test
    public void commandsWithoutAnEventSendNothing() {
        WallpaperHost host = WallpaperHost.start(false);
        play(host, "wait 200");
        int sent = events().size();
        // unknown, desk preview outside a preview, drag without the subclass flag, focus change
        play(host, "command action_unknown", "command action_desk_preview", "command action_drag_on",
                "command action_drag_off", "command action_icon_move 3 4", "command action_change_focus focused=true",
                "wait 200");
        // The event count must not change across all six commands.
        assertEquals(sent, events().size());
        // Of the six, only the desk preview outside a preview logs its reason.
        assertTrue(logged("Engine onCommand ACTION_DESK_PREVIEW not preview"));
    }

    @Test
    public void aodPositionStaysWithoutTheSleepEventOfTheSystemApp() {
        aodOn();
        WallpaperHost host = WallpaperHost.start(false);
        play(host, "state aod", "command android.wallpaper.goingtosleep", "wait 2100",
                "state desk", "command android.wallpaper.keyguardgoingaway", "wait 1200",
                "state aod", "command android.wallpaper.goingtosleep", "wait 200");
        // Without the installed package that goingToSleepCyclesTheAodPositionsAndStoresThem sets
        // up, the second sleep sends AOD_0 again instead of AOD_1.
        assertEquals(Arrays.asList("AOD_0", "AOD_0"), aodEvents());
    }

    @Test
    public void aodOffsetBroadcastWithFewerThanThreeValuesIsDropped() {
        aodOn();
        WallpaperHost host = WallpaperHost.start(false);
        play(host, "state aod", "command android.wallpaper.goingtosleep", "wait 2100",
                "broadcast miui.miwallpaper.action.ACTION_AOD_OFFSET action_aod_offset=50,900", "wait 200");
        // With two values instead of three the receiver logs the illegal parameter and sends no
        // AODOffset, so the last event is still the AOD position from the sleep.
        assertTrue(lastEvent().startsWith("AOD_"));
        assertTrue(logged("onReceive: param illegal"));
    }
}
