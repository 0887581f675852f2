package com.taptap.sdk.update;

import android.util.Log;

/**
 * Stand-in for the TapTap store's update check (the TapTap SDK is not available here).
 * The store has no forced update for this build, so the check only logs.
 */
public class TapTapUpdate {

    private static final String TAG = "TapTapUpdate";

    public static void checkForceUpdate() {
        Log.d(TAG, "checkForceUpdate: no forced update");
    }
}
