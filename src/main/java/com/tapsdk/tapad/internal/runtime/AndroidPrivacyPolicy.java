/*
 * Static privacy state shared across the SDK: the current controller, a generation counter moved
 * on every controller change, and the interval for which privacy facts may be cached.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.TapAdCustomController;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The privacy switches the SDK reads, from the custom controller given at init. Each new
 * controller starts a new OAID generation, so results fetched under an older one are dropped.
 */
public final class AndroidPrivacyPolicy {

    /**
     * Five minutes: 300000 ms.
     */
    private static final long COLLECTION_INTERVAL_MS = 5 * 60 * 1000L;

    private static final AtomicLong generation = new AtomicLong();
    private static volatile TapAdCustomController controller;

    private AndroidPrivacyPolicy() {
    }

    public static void setCustomController(TapAdCustomController customController) {
        controller = customController;
        // The controller is stored before the generation moves, so a thread that sees the new
        // generation also reads the new controller.
        generation.incrementAndGet();
    }

    /** The controller given at init, which each ad load hands to the OAID refresh. */
    public static TapAdCustomController getCustomController() {
        return controller;
    }

    /** With no controller given, the defaults of TapAdCustomController apply. */
    public static boolean allowsOaid() {
        TapAdCustomController current = controller;
        return current == null || current.isCanUseOaid();
    }

    public static long oaidGeneration() {
        return generation.get();
    }

    public static boolean allowsOaidResult(long oaidGeneration) {
        // A result is kept only if no controller was set since its request began and OAID use is
        // still allowed; a request made at generation 1 is dropped once init moves the count to 2.
        return generation.get() == oaidGeneration && allowsOaid();
    }

    public static long collectionIntervalMs() {
        return COLLECTION_INTERVAL_MS;
    }
}
