package com.cocos.game;

import android.util.Log;

import com.taptap.sdk.initializer.api.TapInitCallback;

class InitCallback implements TapInitCallback {

    private static final String TAG = "TaptapLoginMgr";

    final TaptapLoginMgr mgr;

    InitCallback(TaptapLoginMgr mgr) {
        this.mgr = mgr;
    }

    @Override
    public void onInitSuccess() {
        // Flags are set first and the compliance callback is registered before Cocos hears of
        // success; the update check only runs on the first automatic call.
        mgr.initialized = true;
        mgr.initializing = false;

        Log.d(TAG, "TapTap SDK init success");

        mgr.registerComplianceCallback();
        mgr.sendInitResult(true, 0, "");

        // 初始化成功后立即触发强制更新检查（整个生命周期只执行一次）
        TapUpdateMgr.getInstance().checkForceUpdate();
    }

    @Override
    public void onInitFail(int errorCode, String errorMessage) {
        // Clearing initializing lets a later taptap_init retry.
        mgr.initialized = false;
        mgr.initializing = false;

        Log.e(TAG, "TapTap SDK init failed: " + errorCode + ", " + errorMessage);
        mgr.sendInitResult(false, errorCode, errorMessage);
    }
}
