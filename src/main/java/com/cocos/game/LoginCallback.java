package com.cocos.game;

import android.util.Log;

import androidx.annotation.NonNull;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;

class LoginCallback implements TapTapCallback<TapTapAccount> {

    private static final String TAG = "TaptapLoginMgr";

    final TaptapLoginMgr mgr;

    LoginCallback(TaptapLoginMgr mgr) {
        this.mgr = mgr;
    }

    @Override
    public void onSuccess(TapTapAccount account) {
        // Each outcome clears loggingIn before replying, so a new taptap_login is accepted
        // afterwards.
        mgr.loggingIn = false;
        Log.d(TAG, "TapTap login success");
        mgr.sendLoginSuccess(account);
        // A null account gives a failed login event followed by a network_error compliance result.
        mgr.startCompliance(account);
    }

    @Override
    public void onCancel() {
        mgr.loggingIn = false;
        Log.d(TAG, "TapTap login cancelled");
        mgr.sendLoginCancel();
    }

    @Override
    public void onFail(@NonNull TapTapException exception) {
        mgr.loggingIn = false;
        String errorMessage = exception.getMessage();
        Log.e(TAG, "TapTap login failed: " + errorMessage);
        mgr.sendLoginFailed(errorMessage);
    }
}
