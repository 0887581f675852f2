/*
 * Thin wrapper over private SharedPreferences files, opened from a stored application context.
 * Writes go through apply, which updates memory at once and reaches disk later in the background.
 */
package com.tapsdk.tapad.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences wrapper; getSP answers null until initialize has given a context.
 */
public final class SafeSP {

    private static volatile Context appContext;

    private final SharedPreferences preferences;

    private SafeSP(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static SafeSP getSP(String name) {
        Context context = appContext;
        // Each call wraps a new lookup by name, and Android keeps one SharedPreferences instance
        // per name, so wrappers for the same name share data.
        return context == null ? null : new SafeSP(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public void putString(String key, String value) {
        // Because apply updates memory first, a getString that follows sees the new value even
        // before it is on disk.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
