package com.taptap.sdk.core;

/**
 * Stand-in for the TapTap SDK's init options (the TapTap SDK is not available here).
 */
public class TapTapSdkOptions {

    final String clientId;
    final String clientToken;
    final int region;
    int screenOrientation;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }
}
