/*
 * Asks the host app for an OAID through ExpOAIDClient in two asynchronous steps, init and then
 * fetchOAID, and treats response code 0 as success at each step. The privacy generation captured
 * at the start of fetchAsync is rechecked before the cache read and in both callbacks. Any
 * rejection or failure reaches the callback as empty. A non-empty sanitized OAID is kept in a
 * volatile field of this instance, and after that fetchAsync answers from the field without
 * contacting the client.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.ExpOAIDClient;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

/**
 * HostAppSource - 通过 ExpOAIDClient 从宿主应用获取 OAID
 * <p>
 * <b>特点:</b>
 * <ol>
 *   <li>先初始化客户端，成功后再拉取 OAID</li>
 *   <li>缓存存储在字段中</li>
 * </ol>
 */
public final class HostAppOaidSource implements OaidSource {

    private static final String TAG = "HostAppOaidSource";

    private final ExpOAIDClient client = new ExpOAIDClient();
    /**
     * Only ever set to non-empty values, so a later failed fetch never clears it once it is
     * filled.
     */
    private volatile String cachedValue = "";

    @Override
    public String getName() {
        return "HostApp";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        long generation = AndroidPrivacyPolicy.oaidGeneration();
        if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
            notifyCallback(callback, "");
            return;
        }
        if (!TextUtils.isEmpty(cachedValue)) {
            notifyCallback(callback, cachedValue);
            return;
        }
        client.init(result -> {
            if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                notifyCallback(callback, "");
                return;
            }
            if (result.getResponseCode() != 0) {
                notifyCallback(callback, "");
                return;
            }
            client.fetchOAID((fetchResult, oaid) -> {
                if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                    notifyCallback(callback, "");
                    return;
                }
                if (fetchResult.getResponseCode() == 0) {
                    // An empty sanitized value is still passed to the callback but is not cached.
                    String sanitized = OaidValidator.sanitize(oaid);
                    if (!TextUtils.isEmpty(sanitized)) {
                        cachedValue = sanitized;
                    }
                    notifyCallback(callback, sanitized);
                } else {
                    notifyCallback(callback, "");
                }
            }, context);
        }, context);
    }

    @Override
    public String getCached() {
        // Gated like fetchAsync, so a kept id is not read after consent is withdrawn.
        return AndroidPrivacyPolicy.allowsOaid() ? cachedValue : "";
    }

    private void notifyCallback(OaidFetchCallback callback, String result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
