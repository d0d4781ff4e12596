/*
 * Stand-in for the plug-in container's log helper (the container is served by no registry).
 */
package com.garvalio.fm.core;

import android.util.Log;

public final class FmLog {
    private static final String TAG = "FmLog";

    private FmLog() {
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
