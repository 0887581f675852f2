package com.cocos.game;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cocos.lib.JsbBridge;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles TapTap SDK init, login, login status, logout and compliance startup for taptap_*
 * commands from Cocos. State flags change inside runOnMainThread blocks or in InitCallback and
 * LoginCallback, and every reply to Cocos goes out through a main-thread post.
 */
public class TaptapLoginMgr {

    private static final String TAG = "TaptapLoginMgr";

    private static TaptapLoginMgr instance;

    private Activity activity;

    // Cocos -> Native
    public static final String CMD_INIT = "taptap_init";
    public static final String CMD_LOGIN = "taptap_login";
    public static final String CMD_CHECK_LOGIN = "taptap_check_login";
    public static final String CMD_LOGOUT = "taptap_logout";

    // Native -> Cocos
    public static final String EVENT_INIT = "taptap_init_result";
    public static final String EVENT_LOGIN = "taptap_login_result";
    public static final String EVENT_LOGIN_STATUS = "taptap_login_status";
    public static final String EVENT_LOGOUT = "taptap_logout_result";

    // result 统一约定
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_CANCEL = 2;

    /**
     * Package-private so InitCallback and LoginCallback can set them. initializing stays true
     * until InitCallback reports, and until then every taptap_init is answered with
     * sdk_initializing.
     */
    boolean initialized = false;
    boolean initializing = false;
    boolean loggingIn = false;

    private boolean isLogin = false;

    private boolean complianceRegistered = false;

    // 主线程 Handler
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private TaptapLoginMgr() {

    }

    public static synchronized TaptapLoginMgr getInstance() {
        if (instance == null) {
            instance = new TaptapLoginMgr();
        }
        return instance;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    // =========================================================
    // Cocos -> Native 统一命令入口
    // =========================================================
    public void handleCommand(String command, String data) {
        if (TextUtils.isEmpty(command)) {
            return;
        }

        Log.d(TAG, "Cocos command: " + command + ", data: " + data);

        switch (command) {
            case CMD_INIT:
                // Uses the Activity stored by attach(); if none was attached, init only logs and
                // Cocos receives no taptap_init_result.
                init(activity);
                break;
            case CMD_LOGIN:
                login();
                break;
            case CMD_CHECK_LOGIN:
                checkLogin();
                break;
            case CMD_LOGOUT:
                logout();
                break;
            default:
                Log.w(TAG, "Unknown command: " + command);
                break;
        }
    }

    // =========================================================
    // 初始化 SDK
    // =========================================================
    public void init(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "init failed: activity == null");
            return;
        }

        this.activity = activity;

        runOnMainThread(() -> {
            if (initialized) {
                Log.d(TAG, "TapTap SDK already initialized");
                sendInitResult(true, 0, "already_initialized");
                return;
            }

            // A second init while one is in flight is answered with success=false, errorCode 0 and
            // sdk_initializing, and starts no new init.
            if (initializing) {
                Log.d(TAG, "TapTap SDK is initializing");
                sendInitResult(false, 0, "sdk_initializing");
                return;
            }

            if (TextUtils.isEmpty(CLIENT_ID)) {
                sendInitResult(false, 1000, "clientId is empty");
                return;
            }

            if (TextUtils.isEmpty(CLIENT_TOKEN)) {
                sendInitResult(false, 1000, "clientToken is empty");
                return;
            }

            initializing = true;

            // The callback is added before TapTapSdk.init starts; it is the only place that sets
            // initialized and clears initializing.
            TapTapSdk.addInitCallback(new InitCallback(TaptapLoginMgr.this));

            TapTapSdkOptions sdkOptions = new TapTapSdkOptions(CLIENT_ID, CLIENT_TOKEN, 0);
            sdkOptions.setScreenOrientation(0);

            TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(true, false);
            TapTapSdk.init(activity, sdkOptions, complianceOptions);
        });
    }

    // =========================================================
    // 登录
    // =========================================================
    public void login() {
        runOnMainThread(() -> {
            if (!initialized) {
                sendLoginFailed("sdk_not_initialized");
                return;
            }

            // A second login while one is running gets no reply; only the first flow sends a
            // result. LoginCallback clears this flag on success, cancel and failure.
            if (loggingIn) {
                Log.d(TAG, "login already running");
                return;
            }

            TapTapAccount currentTapAccount = TapTapLogin.getCurrentTapAccount();
            // An existing session skips authorization: success is reported and compliance starts
            // just as after a fresh login.
            if (currentTapAccount != null) {
                Log.d(TAG, "already logged in, skip authorize and start compliance");
                sendLoginSuccess(currentTapAccount);
                startCompliance(currentTapAccount);
                return;
            }

            // Set only once authorization really starts, so the early returns above never leave
            // the flag stuck.
            loggingIn = true;

            String[] scopeList = new String[]{"public_profile"};
            Log.d(TAG, "start TapTap login");
            TapTapLogin.loginWithScopes(activity, scopeList, new LoginCallback(this));
        });
    }

    // =========================================================
    // 检查是否登录
    // ====================================================
    public void checkLogin() {
        runOnMainThread(() -> {
            if (!initialized) {
                sendLoginStatus(false, "sdk_not_initialized");
                return;
            }

            try {
                TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                // A missing account is reported as login=false with an empty errorMessage; only an
                // exception fills errorMessage.
                if (account == null) {
                    Log.d(TAG, "TapTap current account = null");
                    sendLoginStatus(false, "");
                    return;
                }
                Log.d(TAG, "TapTap current account exists");
                sendLoginStatus(true, "");
            } catch (Exception e) {
                Log.e(TAG, "checkLogin exception", e);
                sendLoginStatus(false, e.getMessage());
            }
        });
    }

    // =========================================================
    // 退出
    // ====================================================
    public void logout() {
        runOnMainThread(() -> {
            if (!initialized) {
                sendLogoutResult(false, "sdk_not_initialized");
                return;
            }

            try {
                TapTapLogin.logout();
                Log.d(TAG, "TapTap logout success");
                sendLogoutResult(true, "");
            } catch (Exception e) {
                Log.e(TAG, "logout failed", e);
                sendLogoutResult(false, e.getMessage());
            }
        });
    }

    // =========================================================
    // 防沉迷
    // ====================================================

    // 注册防沉迷回调
    final void registerComplianceCallback() {
        // Registered at most once, so a repeated init success never adds a second compliance
        // callback.
        if (complianceRegistered) {
            return;
        }
        complianceRegistered = true;

        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ?> extra) {
                handleComplianceResult(code, extra);
            }
        });
    }

    private void handleComplianceResult(int code, Map<String, ?> extra) {
        Log.d(TAG, "防沉迷结果,CODE: " + code);

        // Only 500 reports success; every other code is passed through in "code" with the reason
        // below, and unlisted codes get "unknown".
        switch (code) {
            case 500:
                sendComplianceResult(true, code, "login_success");
                break;
            case 1000:
                isLogin = false;
                sendComplianceResult(false, code, "exited");
                break;
            case 1001:
                isLogin = false;
                sendComplianceResult(false, code, "switch_account");
                break;
            case 9002:
                sendComplianceResult(false, code, "real_name_stop");
                break;
            case 1030:
                sendComplianceResult(false, code, "period_restrict");
                break;
            case 1050:
                sendComplianceResult(false, code, "duration_limit");
                break;
            case 1100:
                sendComplianceResult(false, code, "age_limit");
                break;
            case 1200:
                sendComplianceResult(false, code, "network_error");
                break;
            default:
                sendComplianceResult(false, code, "unknown");
                break;
        }
    }

    // 启动防沉迷系统
    final void startCompliance(TapTapAccount currentTapAccount) {
        // A null account is reported exactly like code 1200 (network_error), and compliance is not
        // started.
        if (currentTapAccount == null) {
            sendComplianceResult(false, 1200, "network_error");
            return;
        }

        Log.d(TAG, "开始防沉迷流程");

        TapTapCompliance.startup(activity, currentTapAccount.getOpenId());
    }

    // =========================================================
    // 内部回调处理
    // =========================================================

    final void sendInitResult(boolean success, int errorCode, String errorMessage) {
        try {
            JSONObject json = new JSONObject();
            json.put("success", success);
            json.put("errorCode", errorCode);
            json.put("errorMessage", safeString(errorMessage));

            sendToCocos(EVENT_INIT, json.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendInitResult failed", e);
        }
    }

    final void sendLoginSuccess(TapTapAccount account) {
        if (account == null) {
            sendLoginFailed("account_is_null");
            return;
        }

        try {
            // Success events carry openId, unionId, name and avatar plus result, success, cancel
            // and errorMessage; failure and cancel events have the same four status keys without
            // account fields.
            JSONObject json = createAccountJson(account);
            json.put("result", RESULT_SUCCESS);
            json.put("success", true);
            json.put("cancel", false);
            json.put("errorMessage", "");
            sendToCocos(EVENT_LOGIN, json.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendLoginSuccess failed", e);
            // If building the success JSON throws, a failure event is sent instead, so Cocos still
            // gets one taptap_login_result.
            sendLoginFailed(e.getMessage());
        }
    }

    final void sendLoginFailed(String errorMessage) {
        try {
            JSONObject json = new JSONObject();
            json.put("result", RESULT_FAILED);
            json.put("success", false);
            json.put("cancel", false);
            json.put("errorMessage", safeString(errorMessage));

            sendToCocos(EVENT_LOGIN, json.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendLoginFailed failed", e);
        }
    }

    final void sendLoginCancel() {
        try {
            JSONObject json = new JSONObject();
            json.put("result", RESULT_CANCEL);
            json.put("success", false);
            json.put("cancel", true);
            json.put("errorMessage", "");

            sendToCocos(EVENT_LOGIN, json.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendLoginCancel failed", e);
        }
    }

    private void sendComplianceResult(boolean success, int code, String reason) {
        try {
            JSONObject json = new JSONObject();
            json.put("success", success);
            json.put("code", code);
            json.put("reason", reason);
            // The event name is a literal here, not one of the EVENT_ constants.
            sendToCocos("taptap_compliance_result", json.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendComplianceResult failed", e);
        }
    }

    private void sendLoginStatus(boolean login, String errorMessage) {
        try {
            JSONObject json = new JSONObject();
            json.put("login", login);
            json.put("errorMessage", safeString(errorMessage));

            if (login) {
                // The account is read again here; if it is gone by now, login=true is sent without
                // openId and unionId.
                TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                if (account != null) {
                    json.put("openId", safeString(account.getOpenId()));
                    json.put("unionId", safeString(account.getUnionId()));
                }
            }

            sendToCocos(EVENT_LOGIN_STATUS, json.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendLoginStatus failed", e);
        }
    }

    private JSONObject createAccountJson(TapTapAccount account) throws JSONException {
        JSONObject accountJson = new JSONObject();
        accountJson.put("openId", safeString(account.getOpenId()));
        accountJson.put("unionId", safeString(account.getUnionId()));
        accountJson.put("name", safeString(account.getName()));
        accountJson.put("avatar", safeString(account.getAvatar()));
        return accountJson;
    }

    private void sendLogoutResult(boolean success, String errorMessage) {
        try {
            JSONObject json = new JSONObject();
            json.put("success", success);
            json.put("errorMessage", safeString(errorMessage));

            sendToCocos(EVENT_LOGOUT, json.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendLogoutResult failed", e);
        }
    }

    // =========================================================
    // JsbBridge 发送事件给 Cocos
    // =========================================================
    private void sendToCocos(String event, String data) {
        Log.d(TAG, event + "  数据：" + data);
        // Always posts, even on the main thread, so events arrive after the current task. In
        // login() the success event is queued first but reaches Cocos after startCompliance has
        // run. Unlike SdkDispatcher.sendToCocos, the full payload is logged.
        mainHandler.post(() -> {
            try {
                JsbBridge.sendToScript(event, data);
                Log.d(TAG, "Native -> Cocos\nEvent: " + event + "\nData: " + data);
            } catch (Exception e) {
                Log.e(TAG, "sendToCocos failed", e);
            }
        });
    }


    // =========================================================
    // 工具
    // =========================================================
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private String safeString(String value) {
        return value == null ? "" : value;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * init rejects an empty value with errorCode 1000 and "clientId is empty"; CLIENT_TOKEN is
     * checked the same way.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String CLIENT_TOKEN = "YOUR_CLIENT_TOKEN";

}
