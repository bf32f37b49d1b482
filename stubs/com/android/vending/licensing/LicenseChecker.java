/*
 * Stand-in for the market licensing client's checker (com.android.vending.licensing) and the
 * licence server behind it, which can't be had here: every check is refused, whatever the key,
 * policy or device.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // Refuses at once; the real checker asks the market's licensing service and calls back
        // later.
        callback.dontAllow();
    }
}
