package com.tapsdk.tapad.internal.runtime;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the shared Rust core's store of publisher global settings (the native library is
 * not available here). Keeps each key's latest value; MediationRuntimeCoreBridge merges them into
 * its projections.
 */
public final class PublisherSettingsBridge {

    private static final Map<String, String> settings = new LinkedHashMap<>();

    private PublisherSettingsBridge() {
    }

    /** False for an empty key, which is not kept. */
    public static synchronized boolean put(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        settings.put(key, value);
        return true;
    }

    static synchronized Map<String, String> snapshot() {
        return new LinkedHashMap<>(settings);
    }
}
