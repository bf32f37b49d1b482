/*
 * Runs one entry of the app inside Robolectric and prints or saves what comes out: the lock
 * screen, the guide or the authentication service, chosen by system properties. run() first
 * installs a manager package with integer preferences if asked, then dispatches on the entry
 * property. The lock path sets up the battery broadcast and the autolock setting before starting
 * the activity, then saves PNG frames of the composed surfaces and replays touches.
 * LockAppMainActivityTest reuses the static helpers startLock, screen, touch and installManager,
 * so changes to them change those tests too.
 */
package net.elrivo.keyguard.DLTO_1333674027383;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prinedex.theme.liveback2d.ShadowBitmapSurfaceView;
import com.prinedex.theme.liveback2d.trigger.Layer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts one entry of the app in Robolectric and does only the host's part that a device or the
 * manager app would. Run with: mvn -q test -DtestOutputToFile=false -Dtest=EntryRunner
 * -Dentry=lock|guide|auth [-Dmanager=item_0_0=1,...] [-Dautolock=1] [-Dtouch=240,668;40,760]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowBitmapSurfaceView.class)
public class EntryRunner {

    /**
     * This is taken when the test instance is created inside the Robolectric environment, and
     * every step below works on this one application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        String manager = System.getProperty("manager");
        // Without the property no manager package exists at all. An empty value still installs it,
        // with no preferences; the empty check matters because "".split(",") gives one empty
        // entry, which installManager could not parse.
        if (manager != null) {
            installManager(app, manager.length() == 0 ? new String[0] : manager.split(","));
        }
        // Any entry value other than guide or auth, a misspelt one included, falls through to the
        // lock screen.
        String entry = System.getProperty("entry", "lock");
        if (entry.equals("guide")) {
            guide();
        } else if (entry.equals("auth")) {
            // Broadcasts are printed with the same -2 default as the test, so a missing result
            // extra shows as -2 rather than 0.
            Robolectric.buildService(AuthenticationService.class).create().startCommand(0, 1);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                System.out.println("broadcast: " + sent + " package=" + sent.getStringExtra("package")
                        + " result=" + sent.getIntExtra("result", -2));
            }
        } else {
            lock();
        }
    }

    /** Installs the manager app with its preferences for this theme ("key=int" each). */
    static void installManager(Application app, String[] prefs) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "net.elrivo.keyguard.manager";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Gives the manager package a data directory inside this app's own storage.
        info.applicationInfo.dataDir = app.getDir("manager-data", 0).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // The preferences file is named after this app's package, so the manager holds one file
        // per theme. Each entry must be key=int: a missing '=' or a non-integer value throws
        // before anything is committed.
        SharedPreferences.Editor editor = app.createPackageContext(info.packageName, 0)
                .getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit();
        for (String pref : prefs) {
            String[] kv = pref.split("=");
            editor.putInt(kv[0], Integer.parseInt(kv[1]));
        }
        // commit writes synchronously, so the values are stored before any entry is started.
        editor.commit();
    }

    /** Starts the lock screen, lets both themes load and creates their surfaces. */
    static ActivityController<LockAppMainActivity> startLock() throws Exception {
        // setup() drives the activity through create, start and resume, so it is already resumed
        // when the surfaces are created.
        ActivityController<LockAppMainActivity> controller =
                Robolectric.buildActivity(LockAppMainActivity.class).setup();
        Activity activity = controller.get();
        // The bg container is passed first and the lock container second; screen() and the tests
        // read the bitmaps held for these same two containers.
        ShadowBitmapSurfaceView.showSurfaces((ViewGroup) activity.findViewById(R.id.bg_container),
                (ViewGroup) activity.findViewById(R.id.lock_container));
        return controller;
    }

    /** The screen as shown: the bg surface with the fg surface over it. */
    static Bitmap screen(Activity activity) {
        Bitmap bg = ShadowBitmapSurfaceView.holderOf((ViewGroup) activity.findViewById(R.id.bg_container)).getBitmap();
        Bitmap fg = ShadowBitmapSurfaceView.holderOf((ViewGroup) activity.findViewById(R.id.lock_container)).getBitmap();
        // The bg bitmap is copied as a mutable ARGB_8888 bitmap so fg can be drawn over it without
        // touching the surface's own bitmap. fg is drawn unscaled from the top-left corner, so any
        // part beyond bg's size is cut off.
        Bitmap screen = bg.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(screen).drawBitmap(fg, 0, 0, null);
        return screen;
    }

    /** A finger put down at (x, y), held for 300 ms and lifted, as the screen would send it. */
    static void touch(View view, int x, int y) {
        // Both events share the down time, and their event times differ by 300 ms, the same amount
        // the clock is advanced between them. The last 100 ms advance lets work after the lift run
        // before the caller checks the result.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowBitmapSurfaceView.advance(300);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, y, 0));
        ShadowBitmapSurfaceView.advance(100);
    }

    private void lock() throws Exception {
        // Only the presence of the property matters: any value, even an empty one, turns autolock
        // on.
        if (System.getProperty("autolock") != null) {
            Settings.Secure.putInt(app.getContentResolver(), "lock_pattern_autolock", 1);
        }
        // a device's battery service keeps a sticky battery broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The listener is added before startLock, so commands sent while the lock screen loads are
        // printed too.
        Layer.addCommandListener(new Layer.CommandListener() {
            public void onCommandReceive(String command, Object[] params) {
                System.out.println("command: " + command + " " + Arrays.toString(params));
            }
        });
        LockAppMainActivity activity = startLock().get();
        // The first frame is saved before any touch. After each touch the after-touch file is
        // overwritten, so only the state after the last touch remains.
        save(screen(activity), "lock-frame.png");
        String touches = System.getProperty("touch", "");
        // Points are separated by ';' and coordinates by ','. Empty pieces, such as the default ""
        // or a trailing ';', are skipped, and spaces around the numbers are trimmed.
        for (String point : touches.split(";")) {
            if (point.length() > 0) {
                String[] xy = point.split(",");
                System.out.println("touch at " + point);
                touch(activity.findViewById(R.id.lock_container), Integer.parseInt(xy[0].trim()),
                        Integer.parseInt(xy[1].trim()));
                save(screen(activity), "lock-frame-after-touch.png");
            }
        }
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // stops at null.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
            System.out.println("started: " + started);
        }
        System.out.println("finished: " + activity.isFinishing());
    }

    private void guide() throws Exception {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // getLatestDialog can be null or an already dismissed dialog, so the shot and the OK click
        // happen only when a dialog is actually showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            // A decor view that has not been laid out has zero size, and createBitmap throws on a
            // zero width or height.
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            save(shot, "guide-dialog.png");
            System.out.println("dialog showing; clicking OK");
            dialog.findViewById(R.id.id_setting_custdlg_ok).performClick();
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
            System.out.println("started: " + started + " theme=" + started.getStringExtra("theme"));
        }
        System.out.println("finished: " + activity.isFinishing());
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        // Writes into the target folder under the working directory, which must already exist
        // because nothing here creates it. PNG is lossless, so the quality of 100 has no effect.
        File file = new File("target", name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
