package com.taptap.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TapTap SDK's entry point (the TapTap SDK is not available here).
 * init answers every added callback once, on a later turn of the main looper, as the SDK
 * answers after its own start-up: success for a non-empty client id and token, else a failure.
 */
public class TapTapSdk {

    private static final String TAG = "TapTapSdk";

    private static final List<TapInitCallback> callbacks = new ArrayList<>();

    private static volatile boolean initialized = false;

    public static synchronized void addInitCallback(TapInitCallback callback) {
        callbacks.add(callback);
    }

    public static void init(Context context, TapTapSdkOptions sdkOptions,
                            TapTapComplianceOptions complianceOptions) {
        final List<TapInitCallback> pending;
        synchronized (TapTapSdk.class) {
            pending = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        final boolean ok = !TextUtils.isEmpty(sdkOptions.clientId)
                && !TextUtils.isEmpty(sdkOptions.clientToken);
        Log.d(TAG, "init, region=" + sdkOptions.region + ", ok=" + ok);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) {
                initialized = true;
            }
            for (TapInitCallback callback : pending) {
                if (ok) {
                    callback.onInitSuccess();
                } else {
                    callback.onInitFail(400, "clientId or clientToken is empty");
                }
            }
        });
    }

    /** Whether init has succeeded; read by the sign-in stand-in. */
    public static boolean isInitialized() {
        return initialized;
    }
}
