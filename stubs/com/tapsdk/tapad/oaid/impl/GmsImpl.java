package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;
import com.tapsdk.tapad.oaid.IOAID;

import java.util.UUID;

/**
 * Stand-in for the Google Play services advertising-id client (not available here).
 * Supported when the Play services package is installed; it then answers one id per process.
 */
public final class GmsImpl implements IOAID {

    private static final String GMS_PACKAGE = "com.google.android.gms";
    /**
     * A random id made once per process, unlike the Google advertising id, which stays the same
     * across app starts until reset.
     */
    private static final String PROCESS_ID = UUID.randomUUID().toString();

    private final Context context;

    public GmsImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean supported() {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void doGet(OaidRequestCallback callback) {
        if (supported()) {
            callback.onOAIDGetComplete(PROCESS_ID);
        } else {
            callback.onOAIDGetError(new Exception("Google Play services is not installed"));
        }
    }
}
