/*
 * Stand-in for the maker's key library (net.elrivo.liblicensing), which can't be had here. It
 * holds no key.
 */
package net.elrivo.liblicensing;

public final class KeyManager {

    private KeyManager() {
    }

    public static String getLsKey(int index) {
        return null;
    }
}
