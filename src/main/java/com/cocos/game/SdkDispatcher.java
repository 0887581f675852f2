package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cocos.game.ad.DirichletAdMgr;
import com.cocos.game.cloud.TapTapCloudSaveMgr;
import com.cocos.lib.JsbBridge;

import org.json.JSONObject;

/**
 * Cocos 双向通信中枢（Native 侧）
 *
 * 负责：
 * 1. 注册 JsbBridge.ICallback 接收 Cocos 发来的所有 command
 * 2. 按 command 前缀分发给对应的 Mgr
 * 3. 提供静态 sendToCocos 供各 Mgr 主动通知 Cocos
 *
 * 使用方式：
 * - 调用 SdkDispatcher.getInstance().init(activity)
 * - 各 Mgr 通过 SdkDispatcher.sendToCocos(event, data) 通知 Cocos
 */
public class SdkDispatcher {
    private static final String TAG = "SdkDispatcher";

    /**
     * Set on first getInstance(); sendToCocos reads it without locking and, while it is still
     * null, sends on the calling thread.
     */
    private static SdkDispatcher instance;
    // ---- 低频基础设施指令 ----
    public static final String CMD_APP_EXIT            = "app_exit";
    public static final String CMD_APP_SET_ORIENTATION = "app_set_orientation";
    public static final String CMD_APP_OPEN_URL        = "app_open_url";   // 打开外部浏览器

    private Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean registered = false;

    private SdkDispatcher() {}

    /** 单例获取 */
    public static synchronized SdkDispatcher getInstance() {
        if (instance == null) {
            instance = new SdkDispatcher();
        }
        return instance;
    }

    /**
     * 保存 Activity 引用并初始化所有 Mgr。
     */
    public void init(Activity activity) {
        this.activity = activity;
        // 初始化 Tapsdk Manager
        TaptapLoginMgr.getInstance().attach(activity);
        // 初始化 DirichletAdMgr 单例并注入 Activity
        DirichletAdMgr.getInstance().attach(activity);
        // 初始化 TapTap 云存档 Mgr
        TapTapCloudSaveMgr.getInstance().attach(activity);
        // 初始化应用内更新 Mgr
        TapUpdateMgr.getInstance().attach(activity);
        // Runs after every manager is attached, so a command arriving over the bridge finds each
        // of them holding this Activity.
        registerBridge();
        Log.d(TAG, "SdkDispatcher init");
    }

    /** 注册 JsbBridge 回调，接收 Cocos 发来的所有 command */
    private void registerBridge() {
        // A repeated init re-attaches the managers but never replaces the bridge callback, which
        // always dispatches through this singleton.
        if (registered) return;
        registered = true;
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String command, String data) {
                dispatch(command, data);
            }
        });
        Log.d(TAG, "JsbBridge callback registered");
    }

    /** 按 command 前缀分发到对应 Mgr */
    private void dispatch(String command, String data) {
        // Null or empty commands are dropped without a log entry. Prefixes are tested before the
        // exact app_ commands, so a new exact command must not start with taptap_, ad_, cloud_ or
        // update_ or it goes to a manager instead.
        if (command == null || command.isEmpty()) return;
        if (command.startsWith("taptap_")) {
            TaptapLoginMgr.getInstance().handleCommand(command, data);
        } else if (command.startsWith("ad_")) {
            DirichletAdMgr.getInstance().handleCommand(command, data);
        } else if (command.startsWith("cloud_")) {
            TapTapCloudSaveMgr.getInstance().handleCommand(command, data);
        } else if (command.startsWith("update_")) {
            TapUpdateMgr.getInstance().handleCommand(command, data);
        } else if (CMD_APP_EXIT.equals(command)) {
            exitApp();
        } else if (CMD_APP_OPEN_URL.equals(command)) {
            openUrl(data);
        } else if (CMD_APP_SET_ORIENTATION.equals(command)) {
            setOrientation(data);
        } else {
            Log.w(TAG, "Unknown command: " + command);
        }
    }

    /** 发送事件到 Cocos（供各 Mgr 调用） */
    public static void sendToCocos(final String event, final String data) {
        // Only the log is shortened: a 2000-char payload logs its first 512 chars plus "...(2000
        // chars)", and the full data is still sent.
        Log.d(TAG, "Native -> Cocos  " + event + "  " +
                (data != null && data.length() > 512 ? data.substring(0, 512) + "...(" + data.length() + " chars)" : data));
        SdkDispatcher d = SdkDispatcher.instance;
        Handler h = (d != null) ? d.mainHandler : null;
        // Off the main thread the send is posted to the main looper; on the main thread, or before
        // any instance exists, it runs at once on the caller's thread.
        if (h != null && Looper.myLooper() != Looper.getMainLooper()) {
            h.post(() -> sendDirect(event, data));
        } else {
            sendDirect(event, data);
        }
    }

    /** 直接发送到 Cocos */
    private static void sendDirect(String event, String data) {
        try {
            JsbBridge.sendToScript(event, data);
        } catch (Exception e) {
            Log.e(TAG, "sendToCocos failed: " + event, e);
        }
    }

    /** 直接关闭应用 */
    public void exitApp() {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // finish() is tried first, and the process is then ended by System.exit(0)
                    // whether or not finish() threw.
                    activity.finish();
                } catch (Exception e) {
                    Log.e(TAG, "finish activity failed", e);
                }
                // 兜底：彻底退出进程
                System.exit(0);
            }
        });
    }

    public void setOrientation(String data) {
        if (activity == null) {
            Log.w(TAG, "setOrientation: activity is null");
            return;
        }
        // Null data, unparseable JSON, a missing "value" key or any value other than "landscape"
        // all give sensor portrait.
        String value = "portrait";
        try {
            JSONObject json = new JSONObject(data == null ? "{}" : data);
            value = json.optString("value", "portrait");
        } catch (Exception e) {
            Log.w(TAG, "setOrientation parse failed", e);
        }
        final int orientation = "landscape".equals(value)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        Log.d(TAG, "setOrientation -> " + value);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.setRequestedOrientation(orientation);
                } catch (Exception e) {
                    Log.e(TAG, "setRequestedOrientation failed", e);
                }
            }
        });
    }

    public void openUrl(String data) {
        if (activity == null) return;
        String url = "";
        try {
            // Unlike setOrientation, a parse failure aborts here instead of falling back; a
            // missing "url" key leaves the empty default, which is rejected below.
            JSONObject json = new JSONObject(data == null ? "{}" : data);
            url = json.optString("url", "");
        } catch (Exception e) {
            Log.e(TAG, "openUrl parse failed", e);
            return;
        }
        if (url.isEmpty()) {
            Log.w(TAG, "openUrl: empty url");
            return;
        }
        final String target = url;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    // NEW_TASK opens the viewer as its own task; a URL no app can handle throws
                    // inside this try and is only logged.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    Log.d(TAG, "openUrl: " + target);
                } catch (Exception e) {
                    Log.e(TAG, "openUrl failed: " + target, e);
                }
            }
        });
    }

    /** 获取 Activity 引用 */
    public Activity getActivity() {
        return activity;
    }
}
