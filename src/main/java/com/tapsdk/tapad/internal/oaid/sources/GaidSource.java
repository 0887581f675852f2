/*
 * Fetches the GAID through an IOAID provider, GmsImpl by default, and stores a non-empty sanitized
 * result on the OAIDFactory instance returned by OaidSourceHelper; getCached reads the static
 * OAIDFactory.gaid. Each step is gated by OaidHelper's GAID switch and by the privacy generation
 * captured when fetchAsync starts, and a rejected result reaches the callback as empty. An attempt
 * flag allows one real fetch. It is reset only when the policy or the GAID switch rejects a
 * result, so a later call can try again; success, an error callback or a thrown exception leave it
 * set.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.GmsImpl;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GaidSource - 通过 Google Play Services 获取 GAID
 * <p>
 * <b>特点:</b>
 * <ul>
 *   <li>受 OaidHelper 的 GAID 采集开关控制</li>
 *   <li>缓存存储在 OAIDFactory 中</li>
 * </ul>
 */
public final class GaidSource implements OaidSource {
    private static final String TAG = "GaidSource";
    /**
     * Shared by every instance built with the no-argument constructor, so those instances make at
     * most one real GAID fetch per process until a rejection resets the flag.
     */
    private static final AtomicBoolean PROCESS_FETCH_ATTEMPTED = new AtomicBoolean(false);

    public interface GmsProviderFactory {
        IOAID create(Context context);
    }

    private final GmsProviderFactory providerFactory;
    private final AtomicBoolean fetchAttempted;

    public GaidSource() {
        this(GmsImpl::new, PROCESS_FETCH_ATTEMPTED);
    }

    /**
     * This constructor gives the instance its own fresh flag, independent of the process-wide one.
     */
    public GaidSource(GmsProviderFactory providerFactory) {
        this(providerFactory, new AtomicBoolean(false));
    }

    public GaidSource(GmsProviderFactory providerFactory, AtomicBoolean fetchAttempted) {
        this.providerFactory = providerFactory;
        this.fetchAttempted = fetchAttempted;
    }

    @Override
    public String getName() {
        return "GAID";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        long generation = AndroidPrivacyPolicy.oaidGeneration();
        if (!OaidHelper.getInstance().isGaidCollectionAllowed()) {
            notifyCallback(callback, "");
            return;
        }
        // 检查缓存
        String cached = getCached();
        if (!isEmpty(cached)) {
            notifyCallback(callback, cached);
            return;
        }

        // Only the first caller past this point fetches. Others get the current cache, which is
        // empty while the first fetch is still running.
        if (!fetchAttempted.compareAndSet(false, true)) {
            notifyCallback(callback, getCached());
            return;
        }

        try {
            IOAID ioaid = providerFactory.create(context);

            ioaid.supported();

            // Rechecked after the provider is created. The flag is reset so that a call made once
            // consent returns can fetch again.
            if (!AndroidPrivacyPolicy.allowsOaidResult(generation)
                    || !OaidHelper.getInstance().isGaidCollectionAllowed()) {
                fetchAttempted.set(false);
                notifyCallback(callback, "");
                return;
            }

            ioaid.doGet(new OaidRequestCallback(generation) {
                @Override
                public void onOAIDGetComplete(String gaid) {
                    // If the checks below reject the value, it is discarded. An accepted empty
                    // value is reported as empty and never written to the factory.
                    String sanitized = OaidValidator.sanitize(gaid);
                    if (!OaidHelper.getInstance().isGaidCollectionAllowed()
                            || !AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                        fetchAttempted.set(false);
                        notifyCallback(callback, "");
                        return;
                    }
                    // 缓存到 OAIDFactory
                    if (!isEmpty(sanitized)) {
                        OAIDFactory oaidFactory = OaidSourceHelper.getFactory(context);
                        if (oaidFactory != null) {
                            oaidFactory.setGaid(sanitized);
                        }
                    }
                    notifyCallback(callback, sanitized);
                }

                @Override
                public void onOAIDGetError(Exception e) {
                    if (!AndroidPrivacyPolicy.allowsOaidResult(generation)
                            || !OaidHelper.getInstance().isGaidCollectionAllowed()) {
                        fetchAttempted.set(false);
                        notifyCallback(callback, "");
                        return;
                    }
                    // Errors are reported to the factory only while collection is still allowed.
                    // The attempt flag stays set, so later calls return the cache instead of
                    // retrying.
                    OAIDFactory oaidFactory = OaidSourceHelper.getFactory(context);
                    if (oaidFactory != null) {
                        oaidFactory.reportOAIDException(e);
                    }
                    notifyCallback(callback, "");
                }
            });
        } catch (Exception e) {
            // A failure while creating or calling the provider ends as empty, with the attempt
            // flag still set.
            notifyCallback(callback, "");
        }
    }

    @Override
    public String getCached() {
        if (!OaidHelper.getInstance().isGaidCollectionAllowed()) {
            return "";
        }
        // Reads the static field, so any value stored there is visible to every instance; null
        // becomes empty.
        String cached = OAIDFactory.gaid;
        return cached != null ? cached : "";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private void notifyCallback(OaidFetchCallback callback, String result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
