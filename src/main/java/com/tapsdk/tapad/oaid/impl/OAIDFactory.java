/*
 * Keeps one process-wide GAID value, which is written only while a static switch allows
 * collection, and logs failed OAID requests at debug level.
 */
package com.tapsdk.tapad.oaid.impl;

import com.tapsdk.tapad.log.TapADLogger;

/**
 * OAIDFactory - 持有进程内缓存的 GAID，由 OaidSourceHelper.getFactory 提供实例
 */
public final class OAIDFactory {

    public static volatile String gaid;

    /**
     * This starts false, so every setGaid call is dropped until setGaidCollectionAllowed(true)
     * runs.
     */
    private static volatile boolean gaidCollectionAllowed = false;

    public static void setGaidCollectionAllowed(boolean allowed) {
        gaidCollectionAllowed = allowed;
    }

    /**
     * 缓存 GAID；GAID 采集未被允许时忽略。
     */
    public void setGaid(String value) {
        if (gaidCollectionAllowed) {
            gaid = value;
        }
    }

    public void reportOAIDException(Exception e) {
        TapADLogger.d("OAID request failed: " + e);
    }
}
