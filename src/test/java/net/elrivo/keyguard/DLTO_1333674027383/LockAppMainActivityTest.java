/*
 * Tests the lock screen activity through EntryRunner's helpers. Each test starts it with both
 * surfaces created, then acts on it through pause and resume, through touches on the lock
 * container, or through the manager's stored settings. It then checks which intents were started,
 * whether the activity is finishing, and which pixels were drawn. The qualifiers give a 480x800
 * pixel screen, since at mdpi one dp is one pixel.
 */
package net.elrivo.keyguard.DLTO_1333674027383;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.prinedex.theme.liveback2d.ShadowBitmapSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowBitmapSurfaceView.class)
public class LockAppMainActivityTest {

    /**
     * Set by start() and destroyed after each test. Every test must call start(), or destroy()
     * fails on a null controller.
     */
    private ActivityController<LockAppMainActivity> controller;

    /** Starts the lock screen; it is destroyed after the test, as the manager would. */
    private LockAppMainActivity start() throws Exception {
        controller = EntryRunner.startLock();
        return controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /** Pixels that the lock theme drew in the given area of its surface. */
    private static int drawn(LockAppMainActivity activity, int left, int top, int right, int bottom) {
        Bitmap fg = ShadowBitmapSurfaceView.holderOf((ViewGroup) activity.findViewById(R.id.lock_container)).getBitmap();
        // Counts fg pixels with nonzero alpha in the half-open box [left, right) by [top, bottom);
        // the background surface never counts. For example, 40,120,440,250 covers 400x130 = 52000
        // pixels. Every coordinate must lie inside the bitmap, or getPixel throws.
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (Color.alpha(fg.getPixel(x, y)) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void opensWithBothThemesDrawnAndBlocksTheBackKey() throws Exception {
        LockAppMainActivity activity = start();

        // The box 0,0,480,800 is the whole fg surface.
        assertTrue(drawn(activity, 0, 0, 480, 800) > 0);
        // This same box must be empty once the manager's item_0_0=1 setting has been applied.
        assertTrue(drawn(activity, 40, 120, 440, 250) > 0);
        // The pixel is read from the composed screen, so its colour may come from either surface.
        assertEquals(Color.rgb(25, 45, 100), EntryRunner.screen(activity).getPixel(240, 450));

        // The back key is swallowed: the activity is still not finishing afterwards.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aLaterLockScreenAloneAnswersItsShortcuts() throws Exception {
        // A first lock screen is started and destroyed before the one under test. One shortcut
        // touch must then start exactly one dial intent, so nothing left over from the first
        // instance may answer as well.
        EntryRunner.startLock().destroy();
        LockAppMainActivity activity = start();

        EntryRunner.touch(activity.findViewById(R.id.lock_container), 40, 760);
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // The second poll must be null, meaning only one activity was started for the touch.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void touchOnTheLockButtonUnlocks() throws Exception {
        LockAppMainActivity activity = start();

        // A touch at (240, 668) must finish the activity.
        EntryRunner.touch(activity.findViewById(R.id.lock_container), 240, 668);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutAreasStartTheirIntents() throws Exception {
        LockAppMainActivity activity = start();
        View container = activity.findViewById(R.id.lock_container);

        // (40, 760) must start dial and (360, 760) image capture. Each intent is taken off the
        // queue right after its touch, and neither touch may finish the lock screen.
        EntryRunner.touch(container, 40, 760);
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        EntryRunner.touch(container, 360, 760);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theManagersClockSettingIsAppliedOnResume() throws Exception {
        // The setting is stored before start, in the manager's file for this theme.
        EntryRunner.installManager(RuntimeEnvironment.getApplication(), new String[] {"item_0_0=1"});
        LockAppMainActivity activity = start();

        // After one pause and resume, the clock box must hold no drawn pixels.
        controller.pause().resume();
        assertEquals(0, drawn(activity, 40, 120, 440, 250));
        // the manager's context loads none of its code
        Context manager = ReflectionHelpers.getField(activity, "mManagerContext");
        // Reads the private fields mManagerContext and mFlags by reflection, so renaming either
        // field breaks this test. It requires that neither CONTEXT_INCLUDE_CODE nor
        // CONTEXT_IGNORE_SECURITY was set.
        int flags = ReflectionHelpers.getField(manager, "mFlags");
        assertEquals(0, flags & (Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY));
    }

    @Test
    public void autolockHoldsTheScreenWhileShownAndALaterResumeCloses() throws Exception {
        // Autolock is switched on in secure settings before start, so it is already set when the
        // activity is created.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "lock_pattern_autolock", 1);
        LockAppMainActivity activity = start();

        // The newest wake lock created is taken to be the lock screen's.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // another screen comes over the lock screen and goes: the screen is let go meanwhile
        controller.pause();
        assertFalse(wakeLock.isHeld());
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard reports restricted input mode, a resume must take the wake lock again
        // and keep the activity open.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        controller.resume();
        assertTrue(wakeLock.isHeld());
        assertFalse(activity.isFinishing());

        // Once restricted input mode is off, the next pause and resume must finish the lock
        // screen.
        shadowOf(keyguard).setinRestrictedInputMode(false);
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }
}
