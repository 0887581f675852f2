/*
 * Detects ad networks at runtime through reflection. detect maps a network to its holder class
 * name, loads that class and reads its PARTNER_VERSION, and Capability then pairs the result with
 * the caller's version policy to make a registry Fact. A missing name, class or version never
 * throws; it yields "unavailable" or an empty version instead.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.AdNetworkType;

/**
 * Finds which ad networks are built into the app: a network is available when its manager holder
 * class loads, and its partner version is that class's public static PARTNER_VERSION.
 */
public final class AdNetworkCapabilityDetector {

    private static final String TAP_MANAGER_HOLDER =
            "com.tapsdk.tapad.group.adapter.tap.TapAdapterInitializer";

    private AdNetworkCapabilityDetector() {
    }

    public static final class Capability {
        public final AdNetworkType network;
        public final boolean available;
        /** "" when the class is missing or declares no version. */
        public final String partnerVersion;

        Capability(AdNetworkType network, boolean available, String partnerVersion) {
            this.network = network;
            this.available = available;
            this.partnerVersion = partnerVersion;
        }

        public AdapterRegistryNativeBridge.Fact toRegistryFact(boolean noVersionLimit, String sdkVersion) {
            return new AdapterRegistryNativeBridge.Fact(network.getValue(), available, noVersionLimit,
                    sdkVersion, partnerVersion);
        }
    }

    public static Capability detect(AdNetworkType network) {
        String name = getManagerHolderClassName(network);
        // A network with no holder class, such as AD_UNKOWN, is reported unavailable without any
        // class loading.
        if (name == null) {
            return new Capability(network, false, "");
        }
        final Class<?> holder;
        try {
            holder = Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return new Capability(network, false, "");
        }
        String version = "";
        try {
            // getField finds only public fields and get(null) needs a static one; a value that is
            // not a String leaves the version as "".
            Object value = holder.getField("PARTNER_VERSION").get(null);
            if (value instanceof String) {
                version = (String) value;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // No readable PARTNER_VERSION: the version stays "".
        }
        // Reached whenever the class loads, so a network can be available with version "".
        return new Capability(network, true, version);
    }

    public static String getManagerHolderClassName(AdNetworkType network) {
        return network == AdNetworkType.AD_TAP ? TAP_MANAGER_HOLDER : null;
    }
}
