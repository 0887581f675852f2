/*
 * Gives every OAID source the same OAIDFactory, which is created once when this class loads.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.oaid.impl.OAIDFactory;

/**
 * OaidSourceHelper - 为各采集源提供共用的 OAIDFactory
 */
public final class OaidSourceHelper {

    private static final OAIDFactory FACTORY = new OAIDFactory();

    private OaidSourceHelper() {
    }

    public static OAIDFactory getFactory(Context context) {
        return FACTORY;
    }
}
