/*
 * Stand-in for the market licensing client's policy (com.android.vending.licensing): the
 * stand-in checker refuses without asking it anything.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
