package com.cocos.game;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taptap.sdk.update.TapTapUpdate;

import org.json.JSONObject;

/**
 * TapTap 应用内更新管理。
 *
 * 功能：
 * 1. TapTap SDK 初始化成功后自动触发一次强制更新检查（checkForceUpdate）。
 * 2. 主动检测更新（update_check），允许 Cocos 在游戏运行时手动触发检测。
 * 3. 更新结果通过 update_check_result 回传 Cocos。
 */
public class TapUpdateMgr {

    private static final String TAG = "TapUpdateMgr";

    // ---- 协议字段 ----
    public static final String CMD_CHECK   = "update_check";   // Cocos → Native
    public static final String EVENT_CHECK = "update_check_result"; // Native → Cocos

    private static TapUpdateMgr instance;

    private Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 是否已执行过自动检查（防止重复触发） */
    private boolean autoChecked = false;

    private TapUpdateMgr() {}

    public static synchronized TapUpdateMgr getInstance() {
        if (instance == null) instance = new TapUpdateMgr();
        return instance;
    }

    // ================================================================
    // 注入
    // ================================================================

    public void attach(Activity activity) {
        this.activity = activity;
    }

    // ================================================================
    // 指令入口（由 SdkDispatcher 调用）
    // ================================================================

    public void handleCommand(String command, String data) {
        if (CMD_CHECK.equals(command)) {
            Log.d(TAG, "收到手动检查更新指令");
            check(true, "js");
        }
    }

    // ================================================================
    // 自动检查（由 TaptapLoginMgr 在 init 成功后调用）
    // ================================================================

    /**
     * 自动触发一次强制更新检查（整个生命周期只执行一次）。
     */
    public void checkForceUpdate() {
        check(false, "init");
    }

    // ================================================================
    // 核心检查逻辑
    // ================================================================

    private void check(boolean force, String from) {
        // 自动检查只执行一次
        if (!force && autoChecked) {
            return;
        }
        // Only the automatic check marks itself done, so a manual update_check before SDK init
        // leaves the automatic check to run. Manual checks pass force=true and are never gated.
        if (!force) autoChecked = true;

        runOnMainThread(() -> {
            // With no Activity attached the request is dropped and no update_check_result is sent,
            // so Cocos gets no reply.
            if (activity == null) {
                Log.w(TAG, "activity 为空，跳过检查更新");
                return;
            }
            try {
                TapTapUpdate.checkForceUpdate();
                Log.d(TAG, "已发起强制更新检查 from=" + from);
                // success=true only means checkForceUpdate() was issued without throwing, not that
                // an update was found or installed.
                sendResult(true, "", from);
            } catch (Throwable t) { // 同时捕获 Error（如 NoClassDefFoundError / UnsatisfiedLinkError）
                Log.e(TAG, "检查更新失败 from=" + from, t);
                sendResult(false, safeString(t.getMessage()), from);
            }
        });
    }

    // ================================================================
    // 内部工具
    // ================================================================

    private void sendResult(boolean success, String errorMessage, String from) {
        try {
            JSONObject data = new JSONObject();
            data.put("success", success);
            data.put("from", safeString(from));
            // message is empty on success and never null, because safeString maps null to "".
            data.put("message", safeString(errorMessage));
            SdkDispatcher.sendToCocos(EVENT_CHECK, data.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendResult failed", e);
        }
    }

    private String safeString(String s) {
        return s == null ? "" : s;
    }

    private void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            // Posted work runs on a later main-loop turn; on the main thread the check runs inline
            // before check() returns.
            mainHandler.post(r);
        }
    }
}
