package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.util.Log;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.config.AdNetworkCapabilityDetector;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the shared Rust mediation control and the ad server behind it (neither is
 * available here). Answers on the runtime queue: origin start-up with a projection that starts
 * the Tap adapter directly and defers the rest, and an ad load with an ad built from the request
 * for the first ready network.
 */
public final class MediationControlBridge {

    private static final String TAG = "MediationControl";
    private static final int RUNTIME_UNAVAILABLE = -9502;
    private static final int NO_READY_NETWORK = -1;

    private MediationControlBridge() {
    }

    public interface Callback {
        void onReady(JSONObject result);

        void onError(int code, String safeMessage, Throwable throwable);
    }

    public static void initializeOrigin(Context context, long epoch, DirichletAdConfig config,
                                        final Callback callback) {
        answer(callback, () -> {
            Log.d(TAG, "initializeOrigin epoch=" + epoch + ", mediaId=" + config.mMediaId);
            try {
                callback.onReady(new JSONObject()
                        .put("deferred_adapter_start_version", 1)
                        .put("initialize_direct", true)
                        .put("adapter_commands", new JSONArray())
                        .put("show_adn_version_mismatch_toast", true));
            } catch (JSONException e) {
                callback.onError(-9606, "invalid projection", e);
            }
        });
    }

    public static void prepareLoad(Context context, DirichletAdRequest request, AdType adType,
                                   long registryEpoch, List<Integer> networkIds,
                                   final Callback callback) {
        answer(callback, () -> {
            if (networkIds.isEmpty()) {
                callback.onError(NO_READY_NETWORK, "no_ready_network", null);
                return;
            }
            try {
                JSONObject ad = new JSONObject()
                        .put("ad_type", adType.name())
                        .put("network_id", networkIds.get(0))
                        .put("space_id", request.spaceId)
                        .put("reward_name", request.rewardName)
                        .put("reward_amount", request.rewardAmount)
                        .put("user_id", request.userId);
                Log.d(TAG, "prepareLoad epoch=" + registryEpoch + ", ad=" + ad);
                callback.onReady(ad);
            } catch (JSONException e) {
                callback.onError(-9606, "invalid ad", e);
            }
        });
    }

    public static void submitAdapterRegistryObservation(JSONObject evidence) {
        Log.d(TAG, "adapter registry observation " + evidence);
    }

    public static JSONArray collectAdapterCapabilityFacts(
            Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities) throws JSONException {
        JSONArray facts = new JSONArray();
        for (AdNetworkCapabilityDetector.Capability capability : capabilities.values()) {
            facts.put(new JSONObject()
                    .put("network_type", capability.network.getValue())
                    .put("available", capability.available)
                    .put("partner_version", capability.partnerVersion));
        }
        return facts;
    }

    /** Partner SDK versions by network type value. */
    public static JSONObject collectDeferredSdkInfo(
            Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities) throws JSONException {
        JSONObject info = new JSONObject();
        for (AdNetworkCapabilityDetector.Capability capability : capabilities.values()) {
            info.put(String.valueOf(capability.network.getValue()), capability.partnerVersion);
        }
        return info;
    }

    private static void answer(Callback callback, Runnable action) {
        if (!DirichletRuntime.getInstance().runOnRuntimeQueue(action)) {
            callback.onError(RUNTIME_UNAVAILABLE, "runtime queue unavailable", null);
        }
    }
}
