/*
 * Stores the application context given to initialize, in a volatile field so that other threads
 * see it.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;

/**
 * Holds the application context that the user agent is read from.
 */
public final class AndroidUserAgent {

    private static volatile Context appContext;

    private AndroidUserAgent() {
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
