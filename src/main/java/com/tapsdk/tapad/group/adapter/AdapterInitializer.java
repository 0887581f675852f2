/*
 * Contract of an ad network adapter: initialize reports its outcome through the callback, and
 * updateGlobalSettings applies an app key and an app id against an existing config.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/**
 * An ad network's adapter. The registry creates it by class name through a no-argument
 * constructor.
 */
public interface AdapterInitializer {
    void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback);

    void updateGlobalSettings(AdapterInitConfig config, String appKey, String appId);
}
