package com.tapsdk.tapad.group.adapter.tap;

import android.content.Context;
import android.util.Log;

import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;

/**
 * Stand-in for the Tap ad network's adapter (the network's SDK is not available here).
 * Initialising always succeeds; global settings are logged under the tag "TapAdapter".
 */
public class TapAdapterInitializer implements AdapterInitializer {

    public static final String PARTNER_VERSION = "5.3.0.4";

    private static final String TAG = "TapAdapter";

    public TapAdapterInitializer() {
    }

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
        Log.d(TAG, "initialize mediaId=" + config.getMediaId());
        callback.onSuccess();
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String appKey, String appId) {
        Log.d(TAG, "updateGlobalSettings " + appKey + "=" + appId);
    }
}
