package com.taptap.sdk.kit.internal.callback;

import androidx.annotation.NonNull;

import com.taptap.sdk.kit.internal.exception.TapTapException;

/**
 * Stand-in for the TapTap SDK's result callback (the TapTap SDK is not available here).
 */
public interface TapTapCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onFail(@NonNull TapTapException exception);
}
