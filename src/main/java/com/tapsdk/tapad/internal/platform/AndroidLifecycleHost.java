/*
 * Process-wide singleton that stores the application context given to init, in a volatile field so
 * that other threads see it.
 */
package com.tapsdk.tapad.internal.platform;

import android.content.Context;

/**
 * Holds the application context that platform lifecycle work runs against.
 */
public final class AndroidLifecycleHost {

    private static final AndroidLifecycleHost INSTANCE = new AndroidLifecycleHost();

    private volatile Context appContext;

    private AndroidLifecycleHost() {
    }

    public static AndroidLifecycleHost getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // It keeps the application context, not the context passed in, so an Activity passed here
        // is not held.
        appContext = context.getApplicationContext();
    }
}
