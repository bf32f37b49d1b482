/*
 * Stand-in for the market licensing client's callback (com.android.vending.licensing), which no
 * registry serves: only what AuthenticationService uses.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    /**
     * No constants here, unlike the real callback's error codes.
     */
    public enum ApplicationErrorCode {
    }

    public void allow();

    public void dontAllow();

    public void applicationError(ApplicationErrorCode errorCode);
}
