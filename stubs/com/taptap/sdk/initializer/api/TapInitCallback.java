package com.taptap.sdk.initializer.api;

/**
 * Stand-in for the TapTap SDK's init callback (the TapTap SDK is not available here).
 */
public interface TapInitCallback {

    void onInitSuccess();

    void onInitFail(int errorCode, String errorMessage);
}
