/*
 * Writes adapter registry events to the debug log under one tag. Each line carries the event name,
 * epoch, network id, elapsed time, an extra value and a status.
 */
package com.tapsdk.tapad.internal.observability;

import android.util.Log;

/**
 * Diagnostic events of the adapter registry, written to the log.
 */
public final class SdkDiagnostics {

    private static final String TAG = "SdkDiagnostics";

    public enum Event {
        ADAPTER_INIT_QUEUED,
        ADAPTER_INIT_START,
        ADAPTER_INIT_SUCCESS,
        ADAPTER_INIT_FAILURE,
        ADAPTER_INIT_APPLIED,
        ADAPTER_INIT_LATE_RESULT,
        ADAPTER_VERSION_MISMATCH
    }

    private SdkDiagnostics() {
    }

    /**
     * Unlike TapADLogger, this writes whatever the debug flag is.
     */
    public static void emit(Event event, long epoch, int networkId, long elapsedMs, long extra, int status) {
        Log.d(TAG, event + " epoch=" + epoch + ", network=" + networkId + ", elapsedMs=" + elapsedMs
                + ", extra=" + extra + ", status=" + status);
    }
}
