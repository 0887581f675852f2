package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for the ad network's reward video player (the network is not available here). Showing
 * plays the ad straight through: shown, reward verified with the request's reward, closed.
 */
public class DirichletRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                            int errorCode, String errorMsg);

        void onAdClose();
    }

    private final JSONObject ad;
    private RewardAdInteractionListener listener;
    private boolean shown;
    private boolean destroyed;

    public DirichletRewardVideoAd(JSONObject ad) {
        this.ad = ad;
    }

    /** Valid until shown or destroyed. */
    public boolean isValid() {
        return !shown && !destroyed;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        shown = true;
        RewardAdInteractionListener current = listener;
        if (current == null) {
            return;
        }
        current.onAdShow();
        current.onRewardVerify(true, ad.optInt("reward_amount"), ad.optString("reward_name"), 0, "");
        current.onAdClose();
    }
}
