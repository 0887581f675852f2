package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

/**
 * Stand-in for the binding of the shared Rust core's platform effects (the native library is not
 * available here); binding only logs.
 */
public final class MediationPlatformEffects {

    private MediationPlatformEffects() {
    }

    public static void bind() {
        Log.d("MediationPlatformEffects", "bind");
    }
}
