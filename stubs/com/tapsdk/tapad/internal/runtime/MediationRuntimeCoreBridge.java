package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the shared Rust mediation core (the native library is not available here).
 * Projects publisher settings, resolves the adapter registry's terminal counts and hands out the
 * deferred (third-party) adapters once per epoch; this build has no third-party networks.
 */
public final class MediationRuntimeCoreBridge {

    private static final String TAG = "MediationRuntimeCore";
    private static final int STATUS_OK = 0, STATUS_INVALID_INPUT = -9601;
    private static final int CODE_NO_ADAPTER_READY = -9500;

    private static JSONObject originSettings = new JSONObject();
    private static final Set<Long> claimedEpochs = new HashSet<>();

    private MediationRuntimeCoreBridge() {
    }

    public static final class Result {
        public final int status;
        public final JSONObject output;

        Result(int status, JSONObject output) {
            this.status = status;
            this.output = output;
        }

        public boolean isSuccess() {
            return status == STATUS_OK;
        }
    }

    /** Remembers data as the origin settings and answers them merged with the global settings. */
    public static synchronized Result projectPublisherSettings(JSONObject data) {
        try {
            originSettings = new JSONObject(data.toString());
            return new Result(STATUS_OK, merged());
        } catch (JSONException e) {
            return new Result(STATUS_INVALID_INPUT, new JSONObject());
        }
    }

    public static synchronized Result projectCurrentPublisherSettings() {
        try {
            return new Result(STATUS_OK, merged());
        } catch (JSONException e) {
            return new Result(STATUS_INVALID_INPUT, new JSONObject());
        }
    }

    /** Succeeds when some adapter is ready, or when no adapter failed or was unavailable. */
    public static Result resolveAdapterRegistryTerminal(int ready, int failed, int unavailable) {
        boolean succeeded = ready > 0 || failed + unavailable == 0;
        try {
            return new Result(STATUS_OK, new JSONObject()
                    .put("succeeded", succeeded)
                    .put("code", succeeded ? 0 : CODE_NO_ADAPTER_READY)
                    .put("message", succeeded ? "" : "no ad network adapter is ready (failed="
                            + failed + ", unavailable=" + unavailable + ")"));
        } catch (JSONException e) {
            return new Result(STATUS_INVALID_INPUT, new JSONObject());
        }
    }

    /** claimed is true only for the first claim of an epoch. */
    public static Result claimDeferredAdapters(long epoch) {
        boolean claimed;
        synchronized (claimedEpochs) {
            claimed = claimedEpochs.add(epoch);
        }
        Log.d(TAG, "claimDeferredAdapters epoch=" + epoch + ", claimed=" + claimed);
        try {
            return new Result(STATUS_OK, new JSONObject()
                    .put("claimed", claimed)
                    .put("initialize_direct", false)
                    .put("adapter_commands", new JSONArray()));
        } catch (JSONException e) {
            return new Result(STATUS_INVALID_INPUT, new JSONObject());
        }
    }

    public static Result updateDeferredAdapterFacts(long epoch, JSONArray facts, JSONObject sdkInfo) {
        Log.d(TAG, "updateDeferredAdapterFacts epoch=" + epoch + ", facts=" + facts + ", sdkInfo=" + sdkInfo);
        return new Result(STATUS_OK, new JSONObject());
    }

    private static JSONObject merged() throws JSONException {
        JSONObject result = new JSONObject(originSettings.toString());
        for (Map.Entry<String, String> entry : PublisherSettingsBridge.snapshot().entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
