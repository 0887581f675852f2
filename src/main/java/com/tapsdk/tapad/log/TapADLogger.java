/*
 * Debug-only logging: d writes under one tag after setIsDebug(true) and drops messages otherwise.
 * The flag is volatile, so a change reaches all threads.
 */
package com.tapsdk.tapad.log;

import android.util.Log;

/**
 * SDK logging, written only while debug is on.
 */
public final class TapADLogger {

    private static final String TAG = "TapAD";

    private static volatile boolean isDebug = false;

    private TapADLogger() {
    }

    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    public static void d(String message) {
        if (isDebug) {
            Log.d(TAG, message);
        }
    }
}
