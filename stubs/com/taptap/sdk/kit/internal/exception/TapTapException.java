package com.taptap.sdk.kit.internal.exception;

/**
 * Stand-in for the TapTap SDK's error type (the TapTap SDK is not available here).
 */
public class TapTapException extends Exception {

    public TapTapException(String message) {
        super(message);
    }
}
