package com.tapsdk.tapad.internal.observability;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the SDK's telemetry upload (its server is not available here); every report is
 * logged.
 */
public final class MediationTelemetryHost {

    private static final String TAG = "MediationTelemetry";

    private MediationTelemetryHost() {
    }

    public static void initialize(Context context, long mediaId) {
        Log.d(TAG, "initialize mediaId=" + mediaId);
    }

    public static void onOriginReady() {
        Log.d(TAG, "origin ready");
    }

    public static void report(int eventId, Map<String, Object> extend) {
        Log.d(TAG, "report " + eventId + " " + extend);
    }
}
