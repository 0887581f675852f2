/*
 * Loads ads for one Activity. Each reward video load first refreshes the OAID under the controller
 * given at SDK init. It then asks the mediation composition root to prepare the load, and turns
 * the resulting JSON ad into a DirichletRewardVideoAd for the caller's listener.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;

import org.json.JSONObject;

/**
 * 广告加载入口，绑定创建它的 Activity。
 */
public final class DirichletAdNative {

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);

        void onError(int code, String message);
    }

    private final Activity activity;

    DirichletAdNative(Activity activity) {
        this.activity = activity;
    }

    /**
     * Refreshes the OAID with the controller given at init, then asks mediation for an ad. The
     * listener is answered on the thread mediation answers on.
     */
    public void loadRewardVideoAd(DirichletAdRequest request, final RewardVideoAdListener listener) {
        // The controller comes from AndroidPrivacyPolicy, so a load made before DirichletSdk.init
        // passes null here.
        OaidHelper.getInstance().refreshForAdRequest(activity, AndroidPrivacyPolicy.getCustomController());
        MediationCompositionRoot.getInstance().prepareLoad(activity, request, AdType.REWARD_VIDEO,
                new MediationControlBridge.Callback() {
                    @Override
                    public void onReady(JSONObject ad) {
                        listener.onRewardVideoAdLoad(new DirichletRewardVideoAd(ad));
                    }

                    @Override
                    public void onError(int code, String safeMessage, Throwable throwable) {
                        // Only the code and the safe message reach the listener; the throwable
                        // stops here.
                        listener.onError(code, safeMessage);
                    }
                });
    }
}
