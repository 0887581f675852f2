/*
 * Ad networks known to mediation, each tied to the integer id that the registry and Core use; a
 * lookup by an unknown id falls back to AD_UNKOWN instead of failing.
 */
package com.tapsdk.tapad.group;

/**
 * 广告网络；value 是注册表与 Core 使用的网络 id。
 */
public enum AdNetworkType {
    AD_UNKOWN(-1),
    AD_TAP(1);

    private final int value;

    AdNetworkType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Unknown values give AD_UNKOWN. */
    public static AdNetworkType getAdNetworkForValue(int value) {
        // A linear scan of the constants: 1 gives AD_TAP, while -1 or 7 gives AD_UNKOWN.
        for (AdNetworkType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return AD_UNKOWN;
    }
}
