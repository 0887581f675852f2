package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OaidSource;

/**
 * Stand-in for the MSA (Mobile Security Alliance) OAID SDK (not available here).
 * The service is not on this device, so every fetch answers "" and nothing is cached.
 */
public final class MsaOaidSource implements OaidSource {

    @Override
    public String getName() {
        return "MSA";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        if (callback != null) {
            callback.onComplete("");
        }
    }

    @Override
    public String getCached() {
        return "";
    }
}
