/*
 * Routes ad commands from the Cocos side to the ad SDK and reports the results back through
 * SdkDispatcher. One lazily created instance holds the bound Activity, the init flags and the
 * DirichletAdNative. handleCommand parses the JSON payload and either runs init or forwards load
 * and show to a RewardVideoAdMgr that is created on first use. attach must run before ad_init,
 * because init refuses to start without an Activity. After init succeeds the SDK stays
 * initialized: onActivityDestroy drops only the per-Activity objects, and the next attach
 * recreates adNative.
 */
package com.cocos.game.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.SdkDispatcher;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletSdk;

import org.json.JSONObject;

/**
 * Dirichlet 广告 SDK 管理器（Java 侧）
 *
 * 职责：
 *   1. 接收 Cocos 侧的指令（init / 各广告 load / show）
 *   2. 驱动 DirichletSdk 初始化
 *   3. 实际广告逻辑委托给各广告管理器（目前仅激励视频）
 *   4. 把回调结果通过 SdkDispatcher 回传给 Cocos
 */
public class DirichletAdMgr {

    private static final String TAG = "DirichletAdMgr";

    /**
     * Public because RewardVideoAdMgr puts this value into every reward video request as the space
     * id.
     */
    public static final long SPACE_ID_REWARD_VIDEO = 1070676;
    /**
     * These values feed the DirichletAdConfig built in init.
     */
    private static final long MEDIA_ID = 1110681;
    private static final String MEDIA_NAME = "沐沐风海岛";
    private static final String MEDIA_KEY = "YOUR_MEDIA_KEY";
    private static final String GAME_CHANNEL = "domestic";
    private static final String TAP_CLIENT_ID = "YOUR_TAP_CLIENT_ID";

    // ---- 对外指令与事件名 ----
    public static final String CMD_INIT = "ad_init";

    /**
     * Matched by the switch in handleCommand; any other command name is only logged as unknown.
     */
    public static final String CMD_REWARD_LOAD = "ad_reward_load";
    public static final String CMD_REWARD_SHOW = "ad_reward_show";

    /**
     * The show-failure event goes out under the name ad_reward_show_result, while
     * EVENT_REWARD_SHOW is sent when the ad actually appears.
     */
    public static final String EVENT_INIT = "ad_init_result";
    public static final String EVENT_REWARD_LOAD = "ad_reward_load_result";
    public static final String EVENT_REWARD_SHOW = "ad_reward_show";
    public static final String EVENT_REWARD_SHOW_FAILED = "ad_reward_show_result";
    public static final String EVENT_REWARD_CLICK = "ad_reward_click";
    public static final String EVENT_REWARD_CLOSE = "ad_reward_close";

    /**
     * Only the creation step is synchronized in getInstance; the fields below have no locking of
     * their own.
     */
    private static DirichletAdMgr instance;

    public static synchronized DirichletAdMgr getInstance() {
        if (instance == null) {
            instance = new DirichletAdMgr();
        }
        return instance;
    }

    private Activity activity;
    /**
     * Main-looper handler shared with RewardVideoAdMgr, which posts its load, show and release
     * work and its load and close callbacks here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until init succeeds and again after onActivityDestroy; isReady needs it non-null, so
     * ads cannot load or show without it.
     */
    private DirichletAdNative adNative;
    private boolean initialized = false;
    /**
     * Set while a DirichletSdk.init call is pending; it makes a second ad_init wait for that
     * call's result instead of starting another.
     */
    private boolean initializing = false;
    // Cocos 侧隐私协议结果，决定 SDK 能否使用 Android ID / OAID / 传感器 / WiFi 状态。
    private boolean privacyAccepted = false;
    /**
     * Stays empty until an ad_init carries a non-empty openId; a later ad_init with an empty
     * openId keeps the previous value.
     */
    private String userId = "";
    /**
     * Created by ensureRewardVideoMgr and set back to null by onActivityDestroy, so the next
     * command after that gets a fresh manager.
     */
    private RewardVideoAdMgr rewardVideoMgr;

    private DirichletAdMgr() {
    }

    /**
     * 构造隐私合规控制器。
     * 依赖隐私结果的开关透传 privacyAccepted，其余采集项一律关闭。
     */
    private DirichletAdCustomController buildPrivacyController() {
        // The four privacy-dependent answers read the field at call time rather than holding a
        // copy, so a later ad_init that changes privacyAccepted changes what they return from then
        // on.
        return new DirichletAdCustomController() {
            @Override
            public boolean isCanUseAndroidId() {
                return privacyAccepted;
            }

            @Override
            public boolean isCanUseOaid() {
                // 透传 Cocos 侧隐私协议结果
                return privacyAccepted;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public String getDevImei() {
                return null;
            }

            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public boolean isCanUseSensor() {
                return privacyAccepted;
            }

            @Override
            public boolean isCanUseWifiState() {
                return privacyAccepted;
            }

            @Override
            public boolean isCanUsePhoneMacAddress() {
                return false;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return false;
            }

            @Override
            public boolean isCanUseBssid() {
                return false;
            }

            @Override
            public boolean isCanUseSsid() {
                return false;
            }

            @Override
            public boolean alist() {
                return false;
            }
        };
    }

    /**
     * Lazy creation: the manager is first built by the first reward command or by the preload
     * after a successful init.
     */
    private RewardVideoAdMgr ensureRewardVideoMgr() {
        if (rewardVideoMgr == null) {
            rewardVideoMgr = new RewardVideoAdMgr(this, mainHandler);
        }
        return rewardVideoMgr;
    }

    // ==================== 绑定 Activity ====================

    /**
     * 绑定当前 Activity；SDK 已初始化但 adNative 为空时重新创建。
     */
    public void attach(Activity activity) {
        this.activity = activity;
        // An existing reward manager destroys its cached ad here, since that ad was loaded through
        // the adNative of the earlier Activity.
        if (rewardVideoMgr != null) {
            rewardVideoMgr.attach(activity);
        }
        // Before init finishes, onInitSuccess creates adNative instead; this branch covers an
        // Activity attached after onActivityDestroy has cleared it.
        if (initialized && adNative == null) {
            adNative = DirichletAdManager.get().createAdNative(activity);
            Log.d(TAG, "recreate adNative for new activity");
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public DirichletAdNative getAdNative() {
        return adNative;
    }

    public String getUserId() {
        return userId;
    }

    // ==================== 生命周期 ====================

    /**
     * Activity 销毁时调用。只释放当前 Activity 相关的广告资源，
     * 不调用 DirichletSdk.release()，SDK 保持已初始化状态。
     */
    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy, release ad resources");
        // release posts its reset to the handler, so it runs later; dropping the reference now
        // means commands issued after this create a new manager.
        if (rewardVideoMgr != null) {
            rewardVideoMgr.release();
            rewardVideoMgr = null;
        }
        adNative = null;
        activity = null;
    }

    // ==================== 指令入口 ====================

    /**
     * 统一指令入口，处理 Cocos 侧发来的广告指令。
     */
    public void handleCommand(String cmd, String jsonData) {
        // An empty command is dropped without any result event.
        if (TextUtils.isEmpty(cmd)) return;
        Log.d(TAG, "Cocos command: " + cmd + ", data: " + jsonData);
        // An empty or malformed payload becomes an empty object, so init falls back to its
        // defaults: privacy accepted and no openId.
        JSONObject data = parseJson(jsonData);

        switch (cmd) {
            case CMD_INIT:
                init(data);
                break;

            case CMD_REWARD_LOAD:
                // Before init these still create the manager, which answers with a not-ready load
                // or show failure.
                ensureRewardVideoMgr().load();
                break;
            case CMD_REWARD_SHOW:
                ensureRewardVideoMgr().show();
                break;
            default:
                Log.w(TAG, "Unknown ad command: " + cmd);
                break;
        }
    }

    // ==================== 初始化 ====================

    private void init(JSONObject data) {
        // 同步 Cocos 侧隐私授权结果，未传时视为已同意。
        privacyAccepted = data.optBoolean("privacyAccepted", true);
        // Privacy and openId are updated on every ad_init, before the state checks below, so they
        // apply even when the SDK is already initialized.
        String openId = data.optString("openId", "");
        if (!TextUtils.isEmpty(openId)) {
            userId = openId;
        }

        // A repeated ad_init after success reports success again, with message
        // already_initialized.
        if (initialized) {
            sendInitResult(true, 0, "already_initialized");
            return;
        }
        // No event is sent here; the caller receives the result of the init already under way.
        if (initializing) {
            Log.d(TAG, "init is already in progress, wait for result");
            return;
        }
        if (activity == null) {
            sendInitResult(false, -1, "activity is null");
            return;
        }

        initializing = true;
        // The SDK receives the application context, not the Activity itself.
        final Context appContext = activity.getApplicationContext();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Debug mode follows the app's debuggable flag, so a debuggable build passes
                    // true to enableDebug.
                    boolean debug = (appContext.getApplicationInfo().flags &
                            ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    DirichletAdConfig config = new DirichletAdConfig.Builder()
                            .withMediaId(MEDIA_ID)
                            .withMediaName(MEDIA_NAME)
                            .withMediaKey(MEDIA_KEY)
                            .withGameChannel(GAME_CHANNEL)
                            .withTapClientId(TAP_CLIENT_ID)
                            .enableDebug(debug)
                            .withCustomController(buildPrivacyController())
                            .build();
                    Log.d(TAG, "DirichletSdk.init start, mediaId=" + MEDIA_ID + ", debug=" + debug);
                    DirichletSdk.init(appContext, config, new DirichletSdk.InitListener() {
                        @Override
                        public void onInitSuccess() {
                            initializing = false;
                            initialized = true;
                            // The native ad object is created from whichever Activity is bound
                            // when the callback runs.
                            adNative = DirichletAdManager.get().createAdNative(activity);
                            Log.d(TAG, "DirichletSdk init success, version=" + DirichletSdk.getVersionName());
                            sendInitResult(true, 0, "");
                            // Preloads a reward video right after success; load posts its work, so
                            // it runs after this callback returns.
                            ensureRewardVideoMgr().load();
                        }

                        @Override
                        public void onInitFail(int code, String message) {
                            initializing = false;
                            initialized = false;
                            Log.e(TAG, "DirichletSdk init failed: " + code + ", " + message);
                            sendInitResult(false, code, safeString(message));
                        }
                    });
                } catch (Throwable t) {
                    // A failure while building the config or calling init clears both flags, so a
                    // later ad_init can try again.
                    initializing = false;
                    initialized = false;
                    Log.e(TAG, "DirichletSdk init exception", t);
                    sendInitResult(false, -1, safeString(t.getMessage()));
                }
            }
        });
    }

    /**
     * Checked by RewardVideoAdMgr before every load and show.
     */
    public boolean isReady() {
        return initialized && adNative != null;
    }

    // ==================== 工具方法 ====================

    private JSONObject parseJson(String jsonStr) {
        // Both empty input and a parse error give an empty object, never null, so callers can use
        // opt methods freely.
        if (TextUtils.isEmpty(jsonStr)) return new JSONObject();
        try {
            return new JSONObject(jsonStr);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Sends a payload such as {"success":false,"code":-1,"message":"activity is null"}; a JSON
     * error is logged and not passed on.
     */
    private void sendInitResult(boolean success, int code, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("success", success);
            o.put("code", code);
            o.put("message", safeString(message));
            SdkDispatcher.sendToCocos(EVENT_INIT, o.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendInitResult failed", e);
        }
    }

    /**
     * Package-private so RewardVideoAdMgr uses the same null-to-empty mapping for messages.
     */
    static String safeString(String s) {
        return s == null ? "" : s;
    }
}
