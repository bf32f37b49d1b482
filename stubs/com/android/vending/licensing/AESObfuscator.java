/*
 * Stand-in for the market licensing client's obfuscator (com.android.vending.licensing): the
 * stand-in policy stores nothing, so there is nothing to obfuscate.
 */
package com.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
