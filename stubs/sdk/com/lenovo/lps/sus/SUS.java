/*
 * Starting only sets the flag that isVersionUpdateStarted reports; finish clears it.
 */
package com.lenovo.lps.sus;

import android.content.Context;

/**
 * Stand-in for the Lenovo app store's update service (SUS): the store can't be had here, so the
 * service starts, finds no update and shows nothing.
 */
public final class SUS {
    private static boolean started;

    public static boolean isVersionUpdateStarted() {
        return started;
    }

    public static void AsyncStartVersionUpdate(Context context) {
        started = true;
    }

    public static void finish() {
        started = false;
    }
}
