/*
 * Robolectric tests drive the liveback engine through one LivebackManager built over a
 * FrameLayout: load opens a package under themes/engine, then each test feeds touches, broadcasts,
 * clock steps or page offsets and checks two outputs, the command strings collected in commands
 * and the pixels of the Bitmap that the shadowed SurfaceView draws into. Time moves only through
 * ShadowBitmapSurfaceView.advance or ShadowSystemClock.advanceBy, so each assertion comes after an
 * advance long enough for the animation, wait or trigger under test. terminate closes the manager
 * after every test. The last tests skip the manager and call the setting manager, the scheme
 * loaders and Expression directly.
 */
package com.prinedex.theme.liveback2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.IInterface;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.prinedex.badge.IBadgeService;
import com.prinedex.theme.liveback2d.setting.LivebackSection;
import com.prinedex.theme.liveback2d.setting.LivebackSettingManager;
import com.prinedex.theme.liveback2d.trigger.Expression;
import com.prinedex.theme.liveback2d.trigger.Layer;
import com.prinedex.theme.themepackage.ThemeManager;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The engine's jobs through LivebackManager, with theme packages from themes/engine. The engine's
 * package is instrumented so that it reads Robolectric's clock: its clocks show 1970-01-01 00:00
 * and time moves only when a test advances it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowBitmapSurfaceView.class, LivebackManagerTest.ShadowImplicitServiceContext.class},
        instrumentedPackages = "com.prinedex.theme.liveback2d")
public class LivebackManagerTest {

    /**
     * The host's part: a device lets an app that targets SDK 20 bind a service by an implicit
     * intent (the badge service's); Robolectric refuses it whatever the target.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowImplicitServiceContext extends ShadowContextImpl {
        /**
         * The empty body skips the check, so the badge theme's bind by an implicit intent reaches
         * the service that badgeTriggersHearTheBadgeService registers.
         */
        @Implementation
        @Override
        protected void validateServiceIntent(Intent service) {
        }
    }

    // JUnit builds a new instance for each test, so the application-backed container, manager and
    // commands list are never shared between tests.
    private final Application app = RuntimeEnvironment.getApplication();
    private final FrameLayout container = new FrameLayout(app);
    // The manager puts its SurfaceView into container; holderOf finds that view there, and frame
    // and drawn read its Bitmap.
    private final LivebackManager manager = new LivebackManager(app, container);
    // One entry per command: the name, then the params in Arrays.toString form, so a command
    // "move" with params 30 and -20 reads "move[30, -20]", and one with null params is the bare
    // name, such as "waited".
    private final List<String> commands = new ArrayList<String>();

    /** Loads themes/engine/<pkg> into the manager as the lock screen does and shows its surface. */
    private void load(String pkg) throws Exception {
        // The steps run in the order the lock screen uses: enable, make the surface translucent,
        // set one workspace, set the listener, then load the theme.
        manager.enable(true);
        manager.setTranslucent();
        manager.onChangeWorkspaceCount(1);
        // The listener is installed before onThemeChanged, so commands sent while the theme loads,
        // such as inRange and lit from the triggers theme, are recorded too.
        manager.setCommandListener(new LivebackCommandListener() {
            public void onCommand(String command, Object[] params) {
                commands.add(command + (params == null ? "" : Arrays.toString(params)));
            }
        });
        ThemeManager themes = new ThemeManager(app);
        // The test fails here if the package cannot be opened, before any engine work starts.
        assertTrue(themes.openTheme("engine", pkg));
        manager.onThemeChanged(themes.getThemePackage());
        // Loading is done off the main thread; showSurfaces waits until the SurfaceView is in the
        // container and then calls its surface callbacks, and only after that can frame be read.
        ShadowBitmapSurfaceView.showSurfaces(container);
    }

    @After
    public void terminate() {
        // Runs after every test; badgeTriggersHearTheBadgeService has already called onTerminate,
        // so there this is a second call.
        manager.onTerminate();
    }

    private Bitmap frame() {
        // The holder is looked up on each call, so every pixel check reads the latest drawing; the
        // Bitmap has the view's size, or 480x800 before layout.
        return ShadowBitmapSurfaceView.holderOf(container).getBitmap();
    }

    /** Pixels in the area that differ from the background colour. */
    private int drawn(int left, int top, int right, int bottom, int background) {
        // Right and bottom are exclusive, so a fully drawn 40x40 area, (100, 500) to (140, 540),
        // counts 1600, the value settingsAreStoredAppliedAndHeard expects.
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (frame().getPixel(x, y) != background) {
                    count++;
                }
            }
        }
        return count;
    }

    private void touch(int action, int x, int y) {
        // Event times come from the same Robolectric clock the engine reads, so they line up with
        // the engine's own timing.
        long now = SystemClock.uptimeMillis();
        // The event goes to the manager directly, the same call LivebackFrameLayout makes with the
        // touches it receives.
        manager.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Each event is followed by 50 ms of looper time, so whatever the engine schedules for it
        // can run before the next event or assertion.
        ShadowBitmapSurfaceView.advance(50);
    }

    private void tap(int x, int y) {
        // A tap is a down then an up at the same point, 100 ms of looper time in all.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void componentsDrawAndShowTheirValues() throws Exception {
        // The broadcast is sticky and sent before load, so the theme's battery items read level 57
        // of scale 100 as soon as they start.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        load("components");
        // The components theme's background colour; drawn counts every pixel that differs from it.
        int bg = Color.rgb(20, 20, 20);
        // Each row is {left, top, right, bottom}, and every area must hold at least one drawn
        // pixel.
        int[][] areas = {
            {0, 0, 200, 40}, {0, 50, 300, 90}, {0, 100, 400, 140}, {0, 150, 200, 190}, {300, 0, 340, 40},
            {0, 200, 60, 220}, {0, 250, 100, 270}, {0, 300, 30, 320}, {300, 300, 400, 400}, {300, 450, 340, 490},
        };
        for (int[] a : areas) {
            // Arrays.toString(a) is the failure message, so a failing area is named by its bounds.
            assertTrue(Arrays.toString(a), drawn(a[0], a[1], a[2], a[3], bg) > 0);
        }
        // the date's own box is not drawn around it
        assertEquals(bg, frame().getPixel(399, 120));
        // the battery digits show 0, 5, 7: strip cells of rising green
        assertEquals(Color.rgb(0, 60 + 19 * 5, 0), frame().getPixel(15, 310));

        tap(50, 750);
        // The report values come from the frozen Robolectric clock and from the battery level 57
        // sent before load.
        assertEquals(Arrays.asList("report[Hello, 00, 00%, AM, 01/01/1970, Thursday, 57%]"), commands);
    }

    @Test
    public void animatedActionsReachTheirEnd() throws Exception {
        load("actions");
        // Each tap along y=750 starts one action; advance(500) gives the animated move time to
        // finish before its end command is checked.
        tap(30, 750);
        ShadowBitmapSurfaceView.advance(500);
        assertEquals(Arrays.asList("moved[210, 140]"), commands);

        tap(90, 750);
        ShadowBitmapSurfaceView.advance(1500);
        assertEquals("alpha[80]", commands.get(1));

        tap(390, 750);
        // After 100 ms the swap has not ended, as the command count is still 2; 400 ms more lets
        // it end and send "swapped".
        ShadowBitmapSurfaceView.advance(100);
        assertEquals(2, commands.size());
        ShadowBitmapSurfaceView.advance(400);
        assertEquals("swapped", commands.get(2));
        int box = frame().getPixel(230, 160);
        // Only the colour family is checked, blue above 150 and red below 60, not an exact value.
        assertTrue(Color.blue(box) > 150 && Color.red(box) < 60);

        tap(430, 430);
        ShadowBitmapSurfaceView.advance(500);
        assertEquals("spun[90, 150]", commands.get(3));
    }

    @Test
    public void aPausedWaitGoesOnWhenResumedAndStopsWhenCancelled() throws Exception {
        load("actions");
        tap(150, 750);
        // The tap at x=150 starts a wait, and 300 ms later the tap at x=210 holds it: 2000 ms then
        // pass with no command sent.
        ShadowBitmapSurfaceView.advance(300);
        tap(210, 750);
        ShadowBitmapSurfaceView.advance(2000);
        assertTrue(commands.isEmpty());
        // The tap at x=270 lets the held wait go on, and it ends with "waited".
        tap(270, 750);
        ShadowBitmapSurfaceView.advance(2000);
        assertEquals(Arrays.asList("waited"), commands);

        tap(150, 750);
        ShadowBitmapSurfaceView.advance(300);
        // The same wait is started again, and after the tap at x=330 no second "waited" comes,
        // even after 2000 ms.
        tap(330, 750);
        ShadowBitmapSurfaceView.advance(2000);
        assertEquals(Arrays.asList("waited"), commands);
    }

    @Test
    public void textStateVariablesTriggersAndVibration() throws Exception {
        load("actions");
        tap(450, 750);
        // Two taps on the same point send the counter 1, then 2, with the same text and state
        // values.
        tap(450, 750);
        assertEquals(Arrays.asList("misc[Done, busy, 1]", "misc[Done, busy, 2]"), commands);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Real time passes here, not looper time, before the vibrator's 40 ms duration is read.
        Thread.sleep(200);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());

        tap(430, 530);
        // After the tap at (430, 530), the tap at (30, 750) that sent "moved" in
        // animatedActionsReachTheirEnd adds no command, so the count stays 2.
        tap(30, 750);
        ShadowBitmapSurfaceView.advance(500);
        assertEquals(2, commands.size());
    }

    @Test
    public void objectsAreCreatedAndRemoved() throws Exception {
        load("actions");
        tap(30, 530);
        tap(30, 530);
        // Each tap at (30, 530) creates one more object and sends the live count: 1, then 2.
        assertEquals(Arrays.asList("count[1]", "count[2]"), commands);
        tap(110, 510);
        tap(110, 510);
        // Each tap at (110, 510) touches an object, which sends "note[Touched]" and then "gone" as
        // it is removed; the count after the next creation is back to 1.
        tap(30, 530);
        assertEquals(Arrays.asList("count[1]", "count[2]", "note[Touched]", "gone", "note[Touched]", "gone", "count[1]"),
                commands);
    }

    @Test
    public void touchTriggersReadTheTouchAndDoItemsKeepTheirRules() throws Exception {
        load("triggers");
        commands.clear();
        touch(MotionEvent.ACTION_DOWN, 120, 300);
        touch(MotionEvent.ACTION_MOVE, 150, 280);
        // The move reports its distance from the down point: 150 - 120 = 30 and 280 - 300 = -20.
        assertEquals(Arrays.asList("down[120, 300]", "move[30, -20]"), commands);

        commands.clear();
        tap(300, 200);
        assertEquals(Arrays.asList("up[]", "state[]", "param[5, hello]"), commands);
        commands.clear();
        tap(300, 200);
        // The same tap adds "cond" only the second time, so the condition it checks holds only
        // after the first tap.
        assertEquals(Arrays.asList("up[]", "cond", "state[]", "param[5, hello]"), commands);

        // an area of an image drawn at half its size about its centre
        commands.clear();
        tap(115, 265);
        tap(125, 275);
        // Both taps send their down, but only the one at (125, 275) lands in the area that sends
        // "corner".
        assertEquals(Arrays.asList("down[115, 265]", "down[125, 275]", "corner[]"), commands);
    }

    @Test
    public void stateTimeAndSystemTriggersFire() throws Exception {
        load("triggers");
        // These two commands are sent during load alone, with no touch or broadcast.
        assertEquals(Arrays.asList("inRange", "lit"), commands);

        commands.clear();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        ShadowBitmapSurfaceView.advance(50);
        assertEquals(Arrays.asList("plugged[]", "battery[40]"), commands);

        commands.clear();
        // Five minutes on the clock plus a time tick send the object's tick before the theme's.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowBitmapSurfaceView.advance(50);
        assertEquals(Arrays.asList("objectTick", "tick"), commands);

        // Six minutes more, eleven in all, reaches the time trigger, and "late" is the third
        // command.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        ShadowBitmapSurfaceView.advance(50);
        assertEquals("late", commands.get(2));
    }

    @Test
    public void aCancelStopsTheWaitThatATimeTriggerStarted() throws Exception {
        load("triggers");
        // The tap at (30, 430) cancels the wait, so eleven minutes on the clock never send "late".
        tap(30, 430);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        ShadowBitmapSurfaceView.advance(50);
        assertFalse(commands.contains("late"));
    }

    @Test
    public void complexSchemeScrollsPagesFocusesAndChangesPage() throws Exception {
        load("pages");
        // Two workspaces with rolling on make the offset run from 0 at page one to 1 at page two.
        manager.onChangeWorkspaceCount(2);
        manager.enableRolling(true);
        assertTrue(manager.isLivebackRolling());
        manager.onChangeOffsets(0f);
        assertEquals(Arrays.asList("focusOne[]"), commands);
        // At offset 0.5 the pages are half scrolled: page one's red fills the left, page two's
        // green the right.
        manager.onChangeOffsets(0.5f);
        assertEquals(Color.rgb(200, 0, 0), frame().getPixel(100, 400));
        assertEquals(Color.rgb(0, 200, 0), frame().getPixel(400, 400));
        manager.onChangeOffsets(1f);
        // Reaching offset 1 focuses page two and sends "focusTwo"; "focusOne" came at offset 0.
        assertEquals(Arrays.asList("focusOne[]", "focusTwo[]"), commands);
        assertEquals(Color.rgb(0, 200, 0), frame().getPixel(100, 400));

        manager.onChangeOffsets(0f);
        // once a still object covers the star's lower half, a tap on the star beside it still
        // reaches the star
        ShadowBitmapSurfaceView.advance(250);
        tap(215, 202);
        assertEquals("star[]", commands.get(3));
        tap(20, 750);
        ShadowBitmapSurfaceView.advance(500);
        // The tap at (20, 750) changes the page; after 500 ms page one's place shows blue.
        assertEquals(Color.rgb(0, 0, 200), frame().getPixel(100, 400));
    }

    @Test
    public void pageSchemeScrollsBetweenItsBackgroundsAndReportsItsState() throws Exception {
        final List<String> states = new ArrayList<String>();
        // The callback is set before load, so the loaded, screen-on and resumed calls made while
        // the theme starts are all recorded.
        manager.setLivebackStateCallback(new LivebackStateCallback() {
            public void onResumed(LivebackManager m) {
                states.add("resumed");
            }

            public void onPaused(LivebackManager m) {
                states.add("paused");
            }

            public void onScreenOff(LivebackManager m) {
                states.add("off");
            }

            public void onScreenOn(LivebackManager m) {
                states.add("on");
            }

            public void onThemeLoaded(LivebackManager m) {
                states.add("loaded");
            }
        });
        load("page");
        manager.onPause();
        // The order is fixed: loaded, on, resumed, then paused from onPause.
        assertEquals(Arrays.asList("loaded", "on", "resumed", "paused"), states);
        manager.onResume();
        // The workspace count is set after resume; offsets 0, 0.5 and 1 then show red, half red
        // and half green, and green, as in the complex scheme.
        manager.onChangeWorkspaceCount(2);
        manager.onChangeOffsets(0f);
        assertEquals(Color.rgb(200, 0, 0), frame().getPixel(400, 400));
        manager.onChangeOffsets(0.5f);
        assertEquals(Color.rgb(200, 0, 0), frame().getPixel(100, 400));
        assertEquals(Color.rgb(0, 200, 0), frame().getPixel(400, 400));
        manager.onChangeOffsets(1f);
        assertEquals(Color.rgb(0, 200, 0), frame().getPixel(100, 400));
    }

    /** Rows of the frame's middle column where a green object is drawn. */
    private int objectRows(int top, int bottom) {
        // Only column x=245 is read, and a row counts when its green channel is above 200.
        int rows = 0;
        for (int y = top; y < bottom; y++) {
            if (Color.green(frame().getPixel(245, y)) > 200) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void objectSchemeCreatesObjectsThatMoveAndLeaveAtTheirEnd() throws Exception {
        load("object");
        ShadowBitmapSurfaceView.advance(250);
        // 250 ms after load a green object is already in the top 100 rows.
        assertTrue(objectRows(0, 100) > 0);
        ShadowBitmapSurfaceView.advance(3000);
        assertTrue(objectRows(100, 400) > 0);
        // 3000 ms later it has moved down into rows 100 to 400, and nothing green is drawn at or
        // below row 420.
        assertEquals(0, objectRows(420, 800));
    }

    @Test
    public void videoSchemePlaysTheClipAndHidesTheProgress() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The clip is 5000 ms long and is prepared after a 100 ms delay.
                return new ShadowMediaPlayer.MediaInfo(5000, 100);
            }
        });
        View progress = new View(app);
        progress.setVisibility(View.GONE);
        manager.setProgressView(progress);
        load("video");
        // The progress view starts GONE, and it is shown once the clip starts loading.
        assertEquals(View.VISIBLE, progress.getVisibility());
        ShadowBitmapSurfaceView.advance(300);
        // 300 ms covers the 100 ms preparation, and the progress is hidden again.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void aThemeThatDoesNotParseLoadsNothingAndALaterThemeIsHeard() throws Exception {
        load("actions");
        ThemeManager themes = new ThemeManager(app);
        for (String pkg : new String[] {"malformed", "untyped"}) {
            assertTrue(themes.openTheme("engine", pkg));
            // Each theme that does not parse replaces the actions theme that load started.
            manager.onThemeChanged(themes.getThemePackage());
            // the loader lets the manager go when the theme does not parse
            ShadowBitmapSurfaceView.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    commands.clear();
                    // The loop ends once a "probe" broadcast no longer reaches the listener, so
                    // the manager no longer relays commands from the earlier theme.
                    Layer.broadcastCommand("probe", null);
                    return commands.isEmpty();
                }
            });
            // No SurfaceView is left in the container while a theme that did not parse is current.
            assertNull(ShadowBitmapSurfaceView.holderOf(container));
        }
        // A good theme loaded afterwards works again and sends its two load commands.
        load("triggers");
        assertEquals(Arrays.asList("inRange", "lit"), commands);
    }

    @Test
    public void settingsAreStoredAppliedAndHeard() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("settings", 0);
        LivebackSettingManager settings = new LivebackSettingManager(app, prefs);
        final List<String> heard = new ArrayList<String>();
        settings.setChangeListener(new LivebackSettingManager.ChangeListener() {
            public void onSettingChanged() {
                heard.add("changed");
            }

            public void onSettingExecuted() {
                heard.add("executed");
            }
        });
        assertTrue(settings.loadSetting("engine"));
        LivebackSection section = settings.getSection(0);
        assertEquals(3, section.getSettingCount());
        // A setting that was never saved restores as -1.
        assertEquals(-1, settings.restore(section.getSetting(0)));
        settings.save(section.getSetting(0), 1);
        settings.save(section.getSetting(1), 1);
        settings.save(section.getSetting(2), 1);
        // The stored key joins the section index and the setting index: section 0, setting 1 gives
        // "item_0_1".
        assertEquals(1, prefs.getInt("item_0_1", -1));
        assertEquals(1, settings.restore(section.getSetting(1)));

        settings.setPreferences(prefs);
        settings.execute(section.getSetting(1));
        // execute notifies twice, the change first and then the execution.
        assertEquals(Arrays.asList("changed", "executed"), heard);

        // The setting manager is given to the manager before load, so the saved values apply as
        // the theme starts.
        manager.setSettingManager(settings);
        load("components");
        int bg = Color.rgb(20, 20, 20);
        assertEquals(0, drawn(0, 0, 200, 40, bg));
        assertEquals(0, drawn(300, 0, 340, 40, bg));
        // With the settings saved as 1, two areas drawn in componentsDrawAndShowTheirValues stay
        // blank, while the 40x40 area at (100, 500) is filled: 40 * 40 = 1600.
        assertEquals(1600, drawn(100, 500, 140, 540, bg));
        assertFalse(Layer.isVibratorEnabled());
        // Layer keeps the vibrator switch in a static field, so the test turns it back on for the
        // tests after it.
        new Layer(null).applySetting(null, "vibrator", new String[] {"true"});
    }

    @Test
    public void badgeTriggersHearTheBadgeService() throws Exception {
        IBadgeService.Stub service = new IBadgeService.Stub() {
            // Returning null makes the binder hand out a proxy, so each call goes through the
            // binder as it would from another process.
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // another program's service: calls go through the proxy
                return null;
            }

            public void requestBroadcastAllBadgeCount() {
                // The reply is a broadcast carrying the count 3, which the badge theme's message
                // trigger hears.
                app.sendBroadcast(new Intent("NLAUNCHER_BADGE_COUNT_CHANGED_MESSAGE").putExtra("badge_count", 3));
            }

            public void requestBroadcastBadgeCount(String packageName, String className) {
            }
        };
        // The service is registered for the implicit intent the badge theme binds to, under a
        // component name chosen by the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.prinedex.badge.IBadgeService"),
                new ComponentName("com.prinedex.badge", "BadgeService"), service);
        load("badge");
        // 50 ms lets the bind happen, the request go out and its broadcast arrive.
        ShadowBitmapSurfaceView.advance(50);
        assertEquals(Arrays.asList("badge[message, 3]"), commands);

        // A phone broadcast sends the call trigger's command with count 2.
        app.sendBroadcast(new Intent("NLAUNCHER_BADGE_COUNT_CHANGED_PHONE").putExtra("badge_count", 2));
        ShadowBitmapSurfaceView.advance(50);
        assertEquals("badge[call, 2]", commands.get(1));

        // the lock screen goes to the background and comes back, then closes
        manager.onPause();
        manager.onResume();
        ShadowBitmapSurfaceView.advance(50);
        manager.onTerminate();
        // a badge broadcast now reaches no receiver
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("NLAUNCHER_BADGE_COUNT_CHANGED_PHONE")).isEmpty());
    }

    /** Loads a scheme given as text into a complex drawer, with the resources of engine/actions. */
    private boolean loads(String type, String scheme) throws Exception {
        ThemeManager themes = new ThemeManager(app);
        // The engine/actions package supplies resources such as bg.png and red.png, which the
        // schemes below name.
        themes.openTheme("engine", "actions");
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(scheme));
        // nextTag moves the parser onto the root liveback tag, where loadScheme starts reading.
        parser.nextTag();
        // "page" selects PageLivebackDrawer; every other type string selects CommonLivebackDrawer.
        LivebackType drawer = type.equals("page") ? new PageLivebackDrawer(app) : new CommonLivebackDrawer(app);
        return drawer.loadScheme(parser, themes.getThemePackage());
    }

    @Test
    public void badSchemesAreRejected() throws Exception {
        // The page template takes one child element in place of %s.
        String page = "<page name='p' src='bg.png'>%s</page>";
        String good = "<liveback type='complex'><transition type='none'><background page='p'/></transition>" + page + "</liveback>";
        // This valid scheme is the base, and each rejected case below changes one part of it.
        assertTrue(loads("complex", String.format(good, "<image src='red.png'/>")));
        // Rejected cases: a missing image, a clock with no attributes, an unclosed expression, a
        // jump in a sequence, an unknown transition, a background naming an undefined page, a
        // trigger inside a page scheme, and a non-numeric left.
        assertFalse(loads("complex", String.format(good, "<image src='missing.png'/>")));
        assertFalse(loads("complex", String.format(good, "<clock/>")));
        assertFalse(loads("complex", String.format(good, "<touchUpTrigger><do action='PLUS(1'/></touchUpTrigger>")));
        assertFalse(loads("complex", String.format(good, "<action name='a'><actionSequence><jump/></actionSequence></action>")));
        assertFalse(loads("complex", "<liveback type='complex'><transition type='spin'/></liveback>"));
        assertFalse(loads("complex", "<liveback type='complex'><transition type='none'><background page='q'/></transition>"
                + String.format(page, "") + "</liveback>"));
        assertFalse(loads("page", "<liveback type='page'><trigger type='shake'/></liveback>"));
        assertFalse(loads("complex", String.format(good, "<touchUpTrigger left='a' width='9'><do command='x'/></touchUpTrigger>")));

        // The text template takes attributes in its first %s and child elements in its second.
        String text = "<text name='t' text='a' left='0' top='0' width='100' height='40' %s>%s</text>\n";
        assertTrue(loads("complex", String.format(good, String.format(text, "", "<shadow/>"))));
        assertTrue(loads("complex", String.format(good, String.format(text, "", "<shadow radius='2'/>"))));
        // A non-numeric textSize or an unreadable textColor rejects the scheme, while a shadow
        // with or without a radius is accepted.
        assertFalse(loads("complex", String.format(good, String.format(text, "textSize='big'", ""))));
        assertFalse(loads("complex", String.format(good, String.format(text, "textColor='0xred'", ""))));
        // A date text whose week part carries both a shadow and a touch trigger also loads.
        assertTrue(loads("complex", String.format(good, "<textDate name='d' left='0' top='0' width='200' height='40'>"
                + "<weekText left='0' top='0' width='200' height='40'><shadow radius='2'/>"
                + "<touchUpTrigger><do command='w'/></touchUpTrigger></weekText>\n</textDate>")));
    }

    @Test
    public void expressionsEvaluate() {
        // MULTI(3,4) = 12 and DIV(9,3) = 3, so MINUS(10,3) = 7, and PLUS(12,7) = 19.
        assertEquals(19, Expression.parse(new StringBuffer("PLUS(MULTI(3,4),MINUS(10,DIV(9,3)))")).evalLong(null, null, null));
        // MAX(17,5) = 17 and MIN(3,5) = 3, and 17 mod 3 = 2.
        assertEquals(2, Expression.parse(new StringBuffer("MOD(MAX(17,5),MIN(3,5))")).evalLong(null, null, null));
        assertTrue(Expression.parse(new StringBuffer("AND(GT(3,2),NOT(EQ(1,2)))")).evalBoolean(null, null, null));
        assertTrue(Expression.parse(new StringBuffer("OR(LTE(3,2),EQUAL(a,a))")).evalBoolean(null, null, null));
        assertEquals("7", Expression.parse(new StringBuffer("TOSTRING(PLUS(3,4))")).evalString(null, null, null));
        // A missing or empty argument makes parse return null instead of an expression.
        assertNull(Expression.parse(new StringBuffer("PLUS(1)")));
        assertNull(Expression.parse(new StringBuffer("PLUS(,1)")));
        // A zero divisor in MOD evaluates to 0 instead of throwing.
        assertEquals(0, Expression.parse(new StringBuffer("MOD(5,0)")).evalLong(null, null, null));
    }
}
