/*
 * Full-screen lock screen that shows over the keyguard and draws two animated liveback layers: a
 * translucent foreground from the "default" theme's fg part and an optional background from its bg
 * part. Foreground settings live in shared preferences inside the manager package, named after
 * this package; they are loaded on a worker thread in onCreate and re-fetched on each resume. The
 * foreground layer sends its commands to onCommand, which closes the screen or opens the dialer,
 * call log, messaging or camera. While autolock is on, each resume holds a screen-bright wake lock
 * for the system screen-off timeout, and onPause releases it.
 */
package net.elrivo.keyguard.DLTO_1333674027383;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.prinedex.theme.liveback2d.LivebackCommandListener;
import com.prinedex.theme.liveback2d.LivebackManager;
import com.prinedex.theme.liveback2d.setting.LivebackSettingManager;
import com.prinedex.theme.themepackage.ThemeManager;

import net.elrivo.keyguard.widget.LivebackFrameLayout;

public class LockAppMainActivity extends Activity implements LivebackCommandListener {
    
    /**
     * The foreground manager is always created in onCreate; the background manager stays null when
     * the bg theme part fails to open, so lifecycle methods check it first.
     */
    private FrameLayout mBgContainer = null;
    private LivebackManager mBgLivebackManager = null;
    private LivebackFrameLayout mLockContainer = null;
    private LivebackManager mLockLivebackManager = null;
    
    private ThemeManager mBgThemeManager = null;
    private ThemeManager mLockThemeManager = null;
    
    private SharedPreferences mPrefs;
    private LivebackSettingManager mSettingManager;
    
    private ContentResolver mContentResolver;
    private KeyguardManager mKeyguardManager;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private Handler mHandler = new Handler();
    /**
     * False until the first onResume finishes; lets onResume tell the first showing apart from a
     * later return.
     */
    private boolean mHasResumed = false;
    /**
     * Stays null when the fg theme fails to open or the manager is not installed; used only to
     * reach the manager's preferences.
     */
    private Context mManagerContext;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Shows this window above the keyguard and asks the system to dismiss the keyguard when it
        // is not secure.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        View v = LayoutInflater.from(this).inflate(R.layout.main, null);
        setContentView(v);
        
        mLockContainer = (LivebackFrameLayout) v.findViewById(R.id.lock_container);
        
        mLockLivebackManager = new LivebackManager(this, mLockContainer);
        mLockLivebackManager.enable(true);
        mLockLivebackManager.setTranslucent();
        mLockLivebackManager.onChangeWorkspaceCount(1);
        mLockLivebackManager.setCommandListener(this);
        mLockContainer.setLivebackManager(mLockLivebackManager);
        
        mLockThemeManager = new ThemeManager(this);
        // mManagerContext is only set inside this branch, and onResume touches mSettingManager
        // only when mManagerContext is non-null, so the two are always set together.
        boolean success = mLockThemeManager.openTheme("default", "fg");
        if (success) {
            mLockLivebackManager.onThemeChanged(mLockThemeManager.getThemePackage());
            PackageManager packageManager = getPackageManager();
            
            try {
                PackageInfo pi = packageManager.getPackageInfo("net.elrivo.keyguard.manager", 0);
                if (pi != null) {
                    // only the manager's preferences are read: none of its code is loaded
                    mManagerContext = createPackageContext(pi.packageName, 0);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            
            if (mManagerContext != null) {
                // The file is named after this app's package, so each lock app gets its own
                // settings file inside the manager.
                mPrefs = mManagerContext.getSharedPreferences(getPackageName(), Context.MODE_WORLD_READABLE
                        + Context.MODE_WORLD_WRITEABLE);
                mSettingManager = new LivebackSettingManager(this, mPrefs);
                // Loading runs off the UI thread; the setting manager is attached to the
                // foreground layer only if the "default" set loads, which may happen after
                // onResume has already run.
                Thread th = new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mSettingManager.loadSetting("default")) {
                            mLockLivebackManager.setSettingManager(mSettingManager);
                        }
                    }
                });
                th.start();
            }
        }
        
        mBgThemeManager = new ThemeManager(this);
        
        if (mBgThemeManager.openTheme("default", "bg")) {
            mBgContainer = (FrameLayout) v.findViewById(R.id.bg_container);
            mBgLivebackManager = new LivebackManager(this, mBgContainer);
            mBgLivebackManager.enable(true);
            mBgLivebackManager.onChangeWorkspaceCount(1);
            mBgLivebackManager.setProgressView(v.findViewById(R.id.progress));
            mBgLivebackManager.onThemeChanged(mBgThemeManager.getThemePackage());
        }
        mContentResolver = getContentResolver();
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired only in setScreenOn and released only in clearScreenOn.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "keyguard");
    }
    
    @Override
    protected void onDestroy() {
        // Each theme is closed right after its layer is terminated; the background pair is skipped
        // when its theme never opened.
        if (mLockLivebackManager != null) {
            mLockLivebackManager.onTerminate();
            mLockThemeManager.closeTheme();
        }
        if (mBgLivebackManager != null) {
            mBgLivebackManager.onTerminate();
            mBgThemeManager.closeTheme();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // Cancels the pending timeout and releases the wake lock at once, so the screen is not
        // held while paused.
        mHandler.removeCallbacks(mClearScreenOnRunnable);
        clearScreenOn();
        if (mLockLivebackManager != null) {
            mLockLivebackManager.onPause();
        }
        if (mBgLivebackManager != null) {
            mBgLivebackManager.onPause();
        }
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        // to block back key.
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A missing key throws SettingNotFoundException, which skips the wake-lock logic but
            // still resumes the layers below.
            int lockPatternEnable = Settings.Secure.getInt(mContentResolver, "lock_pattern_autolock");
            boolean inputMode = mKeyguardManager.inKeyguardRestrictedInputMode();
            if (lockPatternEnable != 0) {
                // Example: on the first resume mHasResumed is false, so the wake lock is taken
                // even if input is not restricted; on a later resume with input unrestricted the
                // screen closes instead.
                if (!inputMode && mHasResumed) {
                    // keyguard no longer restricts input on a later resume: close the lock screen.
                    finish();
                    return;
                } else {
                    setScreenOn();
                    mHandler.removeCallbacks(mClearScreenOnRunnable);
                    // Delay is the system screen_off_timeout in milliseconds, e.g. 30000 holds the
                    // screen for 30 s after this resume; the earlier removeCallbacks makes this
                    // replace any pending release instead of adding one.
                    mHandler.postDelayed(mClearScreenOnRunnable,
                            Settings.System.getInt(mContentResolver, "screen_off_timeout"));
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (mLockLivebackManager != null) {
            
            if (mManagerContext != null) {
                mPrefs = mManagerContext.getSharedPreferences(getPackageName(), Context.MODE_WORLD_READABLE
                        + Context.MODE_WORLD_WRITEABLE);
                // Hands the setting manager a fresh preferences object from the manager's context
                // on every resume.
                mSettingManager.setPreferences(mPrefs);
            }
            
            mLockLivebackManager.onResume();
        }
        if (mBgLivebackManager != null) {
            mBgLivebackManager.onResume();
        }
        mHasResumed = true;
    }
    
    private void setScreenOn() {
        if (!mWakeLock.isHeld()) {
            // Acquired only while the screen is already on, and never twice, since isHeld is
            // checked first.
            if (mPowerManager.isScreenOn()) {
                mWakeLock.acquire();
            }
        }
    }
    
    private void clearScreenOn() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
    
    private Runnable mClearScreenOnRunnable = new Runnable() {
        
        @Override
        public void run() {
            clearScreenOn();
        }
    };
    
    @Override
    public void onCommand(String cmd, Object[] data) {
        // "terminate" pauses both layers before finishing; a command matching no branch does
        // nothing.
        if (cmd.equals("terminate")) {
            mLockLivebackManager.onPause();
            if (mBgLivebackManager != null) {
                mBgLivebackManager.onPause();
            }
            finish();
            return;
        } else if (cmd.equals("call")) {
            // data[0] must be a String naming the sub-action; a value matching neither branch
            // returns without launching anything.
            String action = (String) data[0];
            Intent intent = new Intent();
            if (action.equals("dial")) {
                intent.setAction(Intent.ACTION_DIAL);
            } else if (action.equals("log")) {
                intent.setAction(Intent.ACTION_VIEW);
                // MIME type of the call log list.
                intent.setType("vnd.android.cursor.dir/calls");
            } else {
                return;
            }
            // NEW_TASK starts the target in its own task, apart from this lock screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (cmd.equals("message")) {
            String action = (String) data[0];
            Intent intent = new Intent();
            if (action.equals("read")) {
                intent.setAction(Intent.ACTION_MAIN);
                // "read" and "write" share the mms-sms type and differ only in action, MAIN versus
                // VIEW.
                intent.setType("vnd.android-dir/mms-sms");
            } else if (action.equals("write")) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");
            } else {
                return;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (cmd.equals("camera")) {
            String action = (String) data[0];
            Intent intent = new Intent();
            // "image" and "video" map to the still and video capture actions of MediaStore.
            if (action.equals("image")) {
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            } else if (action.equals("video")) {
                intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
