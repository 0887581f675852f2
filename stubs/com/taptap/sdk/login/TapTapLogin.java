package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.UUID;

/**
 * Stand-in for the TapTap SDK's sign-in (the TapTap SDK is not available here).
 * Sign-in makes a new local account with fresh ids and answers on a later turn of the main
 * looper; before the SDK is initialised it fails.
 */
public class TapTapLogin {

    private static final String TAG = "TapTapLogin";

    private static volatile TapTapAccount currentAccount;

    /** The signed-in account, or null when signed out. */
    public static TapTapAccount getCurrentTapAccount() {
        return currentAccount;
    }

    public static void loginWithScopes(Activity activity, String[] scopes,
                                       final TapTapCallback<TapTapAccount> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!TapTapSdk.isInitialized()) {
                Log.w(TAG, "login before init");
                callback.onFail(new TapTapException("sdk not initialized"));
                return;
            }
            String openId = UUID.randomUUID().toString();
            TapTapAccount account = new TapTapAccount(openId, UUID.randomUUID().toString(),
                    "TapUser-" + openId.substring(0, 8), "avatar://" + openId);
            currentAccount = account;
            Log.d(TAG, "signed in " + openId);
            callback.onSuccess(account);
        });
    }

    public static void logout() {
        currentAccount = null;
        Log.d(TAG, "signed out");
    }
}
