package net.elrivo.keyguard.DLTO_1333674027383;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import net.elrivo.liblicensing.KeyManager;

public class AuthenticationService extends Service {
    
    // Salt for the license obfuscator (placeholder value).
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0 };
    
    /**
     * setPackage with this name limits delivery of every result broadcast to receivers inside the
     * manager package.
     */
    private static final String MANAGER_PACKAGE = "net.elrivo.keyguard.manager";
    private static final String ACTION_AUTHENTICATION_RESULT = "net.elrivo.keyguard.manager.action.authenticate";
    /**
     * Extra keys of the result broadcast: the sending app's package name and the integer outcome
     * code.
     */
    private static final String EXTRA_AUTHENTICATION_PKG = "package"; 
    private static final String EXTRA_AUTHENTICATION_RESULT = "result";
    
    /**
     * Passed to LicenseChecker as its key argument; the value comes from KeyManager when the class
     * loads.
     */
    private static final String ID = KeyManager.getLsKey(4);
    
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("Test", "[AuthenticationService.onStart]");
        super.onStart(intent, startId);
        
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        MyLicenseCheckerCallback licenseCheckerCallback = new MyLicenseCheckerCallback(this);
        
        // The check is asynchronous: onStart returns at once, and a callback method reports the
        // result later.
        LicenseChecker checker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT,
                getPackageName(), deviceId)), ID);
        checker.checkAccess(licenseCheckerCallback);
    }
    
    /**
     * Holds the service as its context so it can still send the broadcast after onStart has
     * returned.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        
        private Context mContext;
        
        public MyLicenseCheckerCallback(Context context) {
            this.mContext = context;
        }
        
        @Override
        public void allow() {
            Log.i("Test", "[MyLicenseCheckerCallback]allow");
            Intent authenticationResult = new Intent(ACTION_AUTHENTICATION_RESULT);
            authenticationResult.setPackage(MANAGER_PACKAGE);
            authenticationResult.putExtra(EXTRA_AUTHENTICATION_PKG, mContext.getPackageName());
            authenticationResult
                    .putExtra(EXTRA_AUTHENTICATION_RESULT, 1);
            mContext.sendBroadcast(authenticationResult);
        }
        
        @Override
        public void dontAllow() {
            Log.i("Test", "[MyLicenseCheckerCallback]dontallow");
            Intent authenticationResult = new Intent(ACTION_AUTHENTICATION_RESULT);
            authenticationResult.setPackage(MANAGER_PACKAGE);
            authenticationResult.putExtra(EXTRA_AUTHENTICATION_PKG, mContext.getPackageName());
            // 0 marks a license that was refused.
            authenticationResult.putExtra(EXTRA_AUTHENTICATION_RESULT, 0);
            mContext.sendBroadcast(authenticationResult);
        }
        
        @Override
        public void applicationError(ApplicationErrorCode errorCode) {
            Log.i("Test", "[MyLicenseCheckerCallback]applicationError=" + errorCode);
            Intent authenticationResult = new Intent(ACTION_AUTHENTICATION_RESULT);
            authenticationResult.setPackage(MANAGER_PACKAGE);
            authenticationResult.putExtra(EXTRA_AUTHENTICATION_PKG, mContext.getPackageName());
            // -1 marks a check that failed with an error code rather than a verdict; the code
            // itself is only logged, not sent.
            authenticationResult.putExtra(EXTRA_AUTHENTICATION_RESULT, -1);
            mContext.sendBroadcast(authenticationResult);
        }
        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind request.
        return null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
