/*
 * Thread-safe, time-bounded memo for one privacy-gated value; every read checks permission first,
 * then reuses or reloads.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.SystemClock;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Keeps the last value a privacy-gated loader gave, for a collection interval. Nothing is read
 * or loaded while the privacy check refuses.
 */
public final class PrivacyFactCache<T> {

    private T value;
    private long loadedAt;
    private boolean loaded;

    public synchronized T read(BooleanSupplier allowed, long intervalMs, Supplier<T> loader) {
        if (!allowed.getAsBoolean()) {
            return null;
        }
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is not changed by wall-clock changes. With a 300000 ms interval, a load
        // at 1000 is reused by reads up to 300999 and reloaded at 301000.
        if (loaded && now - loadedAt < intervalMs) {
            return value;
        }
        // A null from the loader is cached like any other value; the loaded flag, not the value,
        // tells whether a load happened.
        value = loader.get();
        loadedAt = now;
        loaded = true;
        return value;
    }
}
