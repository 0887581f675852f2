package com.taptap.sdk.compliance;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TapTap SDK's anti-addiction service (the TapTap SDK is not available here).
 * startup lets the player in (code 500); every result, that one and the ones the service sends
 * later (exit, switch account, time limits ...), goes out through report.
 */
public class TapTapCompliance {

    private static final String TAG = "TapTapCompliance";

    private static final List<TapTapComplianceCallback> callbacks = new ArrayList<>();

    public static synchronized void registerComplianceCallback(TapTapComplianceCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Sends 500 at once with no check, while the TapTap anti-addiction service first runs its
     * real-name and age verification.
     */
    public static void startup(Activity activity, String openId) {
        Log.d(TAG, "startup " + openId);
        report(500, Collections.<String, Object>emptyMap());
    }

    /** Reports a result code to every registered callback, as the service does. */
    public static void report(int code, Map<String, ?> extra) {
        List<TapTapComplianceCallback> targets;
        synchronized (TapTapCompliance.class) {
            targets = new ArrayList<>(callbacks);
        }
        Log.d(TAG, "report " + code);
        for (TapTapComplianceCallback callback : targets) {
            callback.onComplianceResult(code, extra);
        }
    }
}
