/*
 * Loads, caches and shows one reward video ad at a time for DirichletAdMgr, and reports each step
 * to Cocos as JSON events. The public load, show and release methods post their work to the shared
 * main-thread Handler, and the load and close callbacks are posted back to it as well. A show with
 * no valid cached ad sets pendingShow and starts a load; the load callback then either shows the
 * ad or reports failure for both the load and the show. A shown ad is taken out of the cache
 * first, and it is destroyed once it closes or fails, after which a fresh load starts.
 */
package com.cocos.game.ad;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.SdkDispatcher;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import org.json.JSONObject;

/**
 * 激励视频广告管理器（Java 侧）
 *
 *   - 所有公共方法统一切换到 mainHandler 主线程执行，SDK 回调也转回主线程处理。
 *   - 广告关闭时立即 destroy + load，保证下次播放有新素材。
 */
public class RewardVideoAdMgr {

    private static final String TAG = "RewardVideoAdMgr";

    private final DirichletAdMgr owner;
    private final Handler mainHandler;

    /**
     * True from doLoad until the load callback or exception, so that only one request is in flight
     * at a time.
     */
    private boolean loading = false;
    /**
     * True from the start of display until onAdClose or a show exception, so a second show during
     * playback is ignored.
     */
    private boolean showing = false;
    /**
     * Set by show when nothing valid is cached and cleared by the load outcome, which either shows
     * the ad or sends a show failure.
     */
    private boolean pendingShow = false;
    /**
     * At most one cached ad; each replacement goes through releaseLoadedAd, so the old object is
     * destroyed.
     */
    private DirichletRewardVideoAd loadedAd;

    /**
     * Reset at each show and filled by onRewardVerify; if no verify callback arrives, close
     * reports false, 0 and an empty name.
     */
    private boolean rewardVerified = false;
    private int rewardAmount = 0;
    private String rewardName = "";

    public RewardVideoAdMgr(DirichletAdMgr owner, Handler mainHandler) {
        this.owner = owner;
        this.mainHandler = mainHandler;
    }

    /**
     * 由 DirichletAdMgr 在新 Activity attach 时调用，释放已加载的广告。
     */
    public void attach(Activity activity) {
        // Runs directly on the caller's thread, not through the handler.
        releaseLoadedAd();
    }

    public void release() {
        // Posting queues the reset behind tasks already waiting on the handler.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pendingShow = false;
                loading = false;
                showing = false;
                releaseLoadedAd();
            }
        });
    }

    // ==================== load ====================

    public void load() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A not-ready SDK is reported as a load failure with code -1.
                if (!owner.isReady()) {
                    Log.w(TAG, "load skipped: sdk not ready");
                    sendLoadResult(false, -1, "广告SDK未初始化");
                    return;
                }
                // A duplicate load is dropped with no event; the request already in flight sends
                // the result.
                if (loading) {
                    Log.d(TAG, "load skipped: already loading");
                    return;
                }
                // A valid cached ad answers success with message cached and sends no new request.
                if (loadedAd != null && loadedAd.isValid()) {
                    sendLoadResult(true, 0, "cached");
                    return;
                }
                doLoad();
            }
        });
    }

    private void doLoad() {
        loading = true;
        Log.d(TAG, "load reward video start, spaceId=" + DirichletAdMgr.SPACE_ID_REWARD_VIDEO);

        // Every request asks for the same reward name and an amount of 1.
        DirichletAdRequest.Builder builder = new DirichletAdRequest.Builder()
                .withSpaceId(DirichletAdMgr.SPACE_ID_REWARD_VIDEO)
                .withRewardName("奖励")
                .withRewardAmount(1);
        // 外部传入的 openId 非空时作为 userId 放入广告请求
        String uid = owner.getUserId();
        if (!TextUtils.isEmpty(uid)) {
            builder.withUserId(uid);
        }

        try {
            owner.getAdNative().loadRewardVideoAd(builder.build(), new DirichletAdNative.RewardVideoAdListener() {
                @Override
                public void onRewardVideoAdLoad(final DirichletRewardVideoAd ad) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            // A null ad counts as a load failure with code -1, which also fails
                            // any pending show.
                            if (ad == null) {
                                handleLoadFailed(-1, "广告对象为空");
                                return;
                            }
                            // An expired or stale ad still held is destroyed before it is replaced.
                            releaseLoadedAd();
                            loadedAd = ad;
                            Log.d(TAG, "load reward video success");
                            sendLoadResult(true, 0, "");
                            // A show requested while this load was running is carried out now.
                            if (pendingShow) {
                                pendingShow = false;
                                doShow();
                            }
                        }
                    });
                }

                @Override
                public void onError(final int code, final String message) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            handleLoadFailed(code, message);
                        }
                    });
                }
            });
        } catch (Throwable t) {
            // A synchronous exception from the request is reported at once on the current thread,
            // with code -1.
            loading = false;
            handleLoadFailed(-1, DirichletAdMgr.safeString(t.getMessage()));
        }
    }

    private void handleLoadFailed(int code, String message) {
        Log.e(TAG, "load reward video failed: " + code + ", " + message);
        sendLoadResult(false, code, message);
        // load 失败后，如果之前有 pending 的 show，一起通知失败
        if (pendingShow) {
            pendingShow = false;
            sendShowFailed(code, message);
        }
    }

    // ==================== show ====================

    public void show() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!owner.isReady()) {
                    sendShowFailed(-1, "广告SDK未初始化");
                    return;
                }
                // Returns with no event, so the caller only hears back from the ad already on
                // screen.
                if (showing) {
                    Log.d(TAG, "show ignored: ad is showing");
                    return;
                }
                if (loadedAd != null && loadedAd.isValid()) {
                    doShow();
                } else {
                    // 没有缓存广告，先 load 再 show
                    Log.d(TAG, "no cached ad, load then show");
                    pendingShow = true;
                    // If a load is already running, its callback will see pendingShow and show the
                    // ad.
                    if (!loading) {
                        doLoad();
                    }
                }
            }
        });
    }

    private void doShow() {
        // The cache is emptied before display, so the same ad is never shown twice and a load
        // started after close cannot answer cached with it.
        final DirichletRewardVideoAd ad = loadedAd;
        // 取出后立即置空
        loadedAd = null;

        if (ad != null && ad.isValid()) {
            // Without an Activity the ad is destroyed and the show fails, but no reload is started
            // on this path.
            if (owner.getActivity() == null) {
                destroyAd(ad);
                sendShowFailed(-1, "activity is null");
                return;
            }

            showing = true;
            rewardVerified = false;
            rewardAmount = 0;
            rewardName = "";

            ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d(TAG, "reward video onAdShow");
                    sendEvent(DirichletAdMgr.EVENT_REWARD_SHOW, "{}");
                }

                @Override
                public void onAdClick() {
                    Log.d(TAG, "reward video onAdClick");
                    sendEvent(DirichletAdMgr.EVENT_REWARD_CLICK, "{}");
                }

                @Override
                public void onRewardVerify(boolean result, int amount, String name, int errorCode, String errorMsg) {
                    // These values are stored directly in the SDK callback and read later by the
                    // close handler.
                    rewardVerified = result;
                    rewardAmount = amount;
                    rewardName = DirichletAdMgr.safeString(name);
                    Log.d(TAG, "reward verify: " + result + ", amount=" + amount + ", name=" + name
                            + ", code=" + errorCode + ", msg=" + errorMsg);
                }

                @Override
                public void onAdClose() {
                    // The close event is sent before the reload; load posts its work, so Cocos
                    // receives the close before the next load result.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "reward video onAdClose, verified=" + rewardVerified);
                            showing = false;
                            sendCloseResult();
                            // 广告关闭立即释放旧对象，并重新 load 下一条
                            destroyAd(ad);
                            load();
                        }
                    });
                }
            });

            try {
                Log.d(TAG, "showRewardVideoAd");
                ad.showRewardVideoAd(owner.getActivity());
            } catch (Throwable t) {
                Log.e(TAG, "showRewardVideoAd exception", t);
                // An exception gets the same cleanup as a close, but it sends a show failure
                // instead of a close event.
                showing = false;
                destroyAd(ad);
                sendShowFailed(-1, DirichletAdMgr.safeString(t.getMessage()));
                load();
            }
        } else {
            // destroyAd ignores a null ad, so this branch covers both an empty cache and an
            // expired ad, each followed by a reload.
            destroyAd(ad);
            sendShowFailed(-1, "广告已失效，请重试");
            // 广告失效也触发一次重新 load
            load();
        }
    }

    // ==================== 内部工具 ====================

    private void releaseLoadedAd() {
        DirichletRewardVideoAd ad = loadedAd;
        // The field is cleared before destroying, so the cache never refers to a destroyed ad.
        loadedAd = null;
        destroyAd(ad);
    }

    /**
     * Null is ignored, and destroy exceptions are only logged so that cleanup paths carry on.
     */
    private void destroyAd(DirichletRewardVideoAd ad) {
        if (ad == null) return;
        try {
            ad.destroy();
        } catch (Throwable e) {
            Log.w(TAG, "destroy ad failed", e);
        }
    }

    private void sendEvent(String eventName, String data) {
        SdkDispatcher.sendToCocos(eventName, data);
    }

    // ==================== 事件投递 ====================

    private void sendLoadResult(boolean success, int code, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("success", success);
            o.put("code", code);
            o.put("message", DirichletAdMgr.safeString(message));
            sendEvent(DirichletAdMgr.EVENT_REWARD_LOAD, o.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendLoadResult failed", e);
        }
    }

    private void sendShowFailed(int code, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("success", false);
            o.put("code", code);
            o.put("message", DirichletAdMgr.safeString(message));
            sendEvent(DirichletAdMgr.EVENT_REWARD_SHOW_FAILED, o.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendShowFailed failed", e);
        }
    }

    /**
     * For example, after onRewardVerify(true, 1, name, ...) this sends
     * {"rewardVerify":true,"rewardAmount":1,"rewardName":name}.
     */
    private void sendCloseResult() {
        try {
            JSONObject o = new JSONObject();
            o.put("rewardVerify", rewardVerified);
            o.put("rewardAmount", rewardAmount);
            o.put("rewardName", rewardName);
            sendEvent(DirichletAdMgr.EVENT_REWARD_CLOSE, o.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendCloseResult failed", e);
        }
    }
}
