/*
 * Keeps one process-wide object that answers OAID queries from memory and fills that memory in the
 * background. An immutable OaidSnapshot in an AtomicReference holds the developer OAID and the two
 * provider values, and compare-and-set loops replace it. getOaid returns the developer value when
 * one is set, and otherwise asks a chain of six sources. refreshForAdRequest reads any developer
 * OAID from the custom controller and copies the provider caches into the snapshot. It then starts
 * one background prefetch of the two provider sources and, while nothing resolves yet, one of the
 * four fallback sources. Reads and refreshes are gated by AndroidPrivacyPolicy, and background
 * work captures the policy generation first and drops results once allowsOaidResult rejects it.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.oaid.sources.GaidSource;
import com.tapsdk.tapad.internal.oaid.sources.HostAppOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.LegacyCacheOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.ManufacturerOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.MsaOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.TapDbOaidSource;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.runtime.PrivacyFactCache;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.oaid.impl.OAIDCrypto;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * OaidHelper - OAID 统一门面
 * <p>
 * <b>设计原则:</b>
 * <ul>
 *   <li>快速返回 - getOaid() 不阻塞，优先返回已缓存值</li>
 *   <li>异步填充 - 后台线程采集，内存缓存供快速读取</li>
 *   <li>优先级链 - 开发者 OAID > MsaSource > ManufacturerSource > GaidSource > TapDbSource > HostAppSource > LegacyCacheSource</li>
 * </ul>
 */
public final class OaidHelper {

    /**
     * Result cache for refreshForAdRequest. Its read is given the policy gate, the collection
     * interval and a loader that yields true only after the refresh steps were started, and false
     * when the captured generation no longer allows results.
     */
    private final PrivacyFactCache<Boolean> refreshAttempts = new PrivacyFactCache<>();
    /**
     * Each flag lets at most one prefetch of its chain run at a time. It is taken by compareAndSet
     * and cleared on every exit: rejected scheduling, a rejected generation, a thrown error, or
     * the chain's completion callback.
     */
    private final AtomicBoolean providerFetchInProgress = new AtomicBoolean(false);
    private final AtomicBoolean fallbackFetchInProgress = new AtomicBoolean(false);

    // ==================== 缓存 ====================
    /**
     * OAID 快照缓存 - 线程安全，支持细粒度更新
     */
    private final AtomicReference<OaidSnapshot> snapshot = new AtomicReference<>(new OaidSnapshot("", "", ""));

    /**
     * GAID 采集允许状态
     * 由 setGaidCollectionAllowed() 设置，控制是否允许采集 GAID
     */
    private volatile boolean gaidCollectionAllowed = false;

    // ==================== OAID 源实例 ====================

    /**
     * OAID 源链（按优先级排序）:
     * MsaSource > ManufacturerSource > GaidSource > TapDbSource > HostAppSource > LegacyCacheSource
     */
    private final MsaOaidSource msaSource;
    private final ManufacturerOaidSource manufacturerSource;
    private final GaidSource gaidSource;
    private final TapDbOaidSource tapDbSource;
    private final HostAppOaidSource hostAppSource;
    private final LegacyCacheOaidSource legacyCacheSource;
    /**
     * The three chains share the same source objects, so a value fetched through
     * providerSourceChain or fallbackSourceChain is what sourceChain and the getters read back
     * from those sources' caches.
     */
    private final OaidSourceChain sourceChain;
    private final OaidSourceChain providerSourceChain;
    private final OaidSourceChain fallbackSourceChain;

    // ==================== 初始化 ====================

    private OaidHelper() {
        msaSource = new MsaOaidSource();
        manufacturerSource = new ManufacturerOaidSource();
        gaidSource = new GaidSource();
        tapDbSource = new TapDbOaidSource();
        hostAppSource = new HostAppOaidSource();
        legacyCacheSource = new LegacyCacheOaidSource();
        sourceChain = new OaidSourceChain.Builder()
                .addSource(msaSource)
                .addSource(manufacturerSource)
                .addSource(gaidSource)
                .addSource(tapDbSource)
                .addSource(hostAppSource)
                .addSource(legacyCacheSource)
                .build();
        // providerSourceChain takes the first two sources and fallbackSourceChain the remaining
        // four, in the same relative order as sourceChain.
        providerSourceChain = new OaidSourceChain.Builder()
                .addSource(msaSource)
                .addSource(manufacturerSource)
                .build();
        fallbackSourceChain = new OaidSourceChain.Builder()
                .addSource(gaidSource)
                .addSource(tapDbSource)
                .addSource(hostAppSource)
                .addSource(legacyCacheSource)
                .build();
    }

    /**
     * 单例持有者
     */
    public static final class Holder {
        /**
         * Built on first access to Holder, which the JVM initializes only once even under
         * concurrent getInstance calls.
         */
        static final OaidHelper INSTANCE = new OaidHelper();

        private Holder() {}
    }

    /**
     * 获取单例实例
     *
     * @return OaidHelper 实例
     */
    public static OaidHelper getInstance() {
        return Holder.INSTANCE;
    }

    // ==================== SDK内部API ====================

    /**
     * 预获取 OAID
     * <p>
     * 等同于不带自定义控制器的 {@link #refreshForAdRequest(Context, TapAdCustomController)}，
     * 在后台异步预热各采集源。
     *
     * @param context 上下文
     */
    public void prefetchAllOaids(Context context) {
        refreshForAdRequest(context, null);
    }

    /**
     * Entry point before an ad request. It does nothing without a usable context; otherwise it
     * gives refreshAttempts the privacy gate and the collection interval along with the loader
     * below.
     */
    public void refreshForAdRequest(Context context, TapAdCustomController customController) {
        final Context safeContext = safeContext(context);
        if (safeContext == null) {
            return;
        }

        refreshAttempts.read(
                AndroidPrivacyPolicy::allowsOaid,
                AndroidPrivacyPolicy.collectionIntervalMs(),
                () -> {
                    // Captured before calling developer code, so a policy change during getDevOaid
                    // makes the later allowsOaidResult checks fail.
                    long generation = AndroidPrivacyPolicy.oaidGeneration();
                    if (customController != null) {
                        String customOaid;
                        // A controller that throws counts as an empty developer OAID.
                        try {
                            customOaid = customController.getDevOaid();
                        } catch (Throwable ignored) {
                            customOaid = "";
                        }
                        // The developer value is cached only if the generation captured above
                        // still permits results.
                        if (AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                            cacheCustomOaid(customOaid);
                        }
                    }
                    if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                        return false;
                    }

                    // Order matters: provider values already cached are copied into the snapshot
                    // first, then the provider fetch starts. The fallback fetch runs only if
                    // getOaid still yields nothing at that moment, and a developer OAID cached
                    // just above counts.
                    refreshProviderOaids();
                    prefetchProviderOaids(safeContext);
                    prefetchFallbackOaids(safeContext);
                    return true;
                });
    }

    /**
     * 缓存自定义 OAID（从 TapAdCustomController 设置）
     * <p>
     * 自定义 OAID 优先级高于所有自动获取的 OAID，非空时加密持久化。
     *
     * @param oaid 自定义 OAID 值
     */
    public void cacheCustomOaid(String oaid) {
        if (!AndroidPrivacyPolicy.allowsOaid()) {
            return;
        }
        String developerOaid = OaidValidator.sanitize(oaid);
        // The in-memory developer OAID is replaced even when the sanitized value is empty, which
        // clears an earlier one; values are persisted below only when non-empty.
        updateDeveloperOaid(developerOaid);
        if (TextUtils.isEmpty(developerOaid)) {
            return;
        }
        SafeSP sp = SafeSP.getSP("tap_cache");
        Context ctx = AppContextHolder.get();
        if (sp == null || ctx == null) {
            return;
        }
        // The key is derived from the package name. If encryption returns null, nothing is written
        // or removed and the stored entries stay as they were.
        byte[] key = OAIDCrypto.deriveKey(ctx.getPackageName());
        String encrypted = OAIDCrypto.encrypt(developerOaid, key);
        if (encrypted == null) {
            return;
        }
        sp.putString("td_c7", encrypted);
        sp.remove("oaid");
    }

    // ==================== 对外API ====================

    /**
     * 获取 OAID
     * <p>
     * 优先级链:
     * 开发者 OAID > MsaSource > ManufacturerSource > GaidSource > TapDbSource > HostAppSource > LegacyCacheSource
     *
     * @return OAID 值，如果不可用则返回空字符串
     */
    public String getOaid() {
        // Non-blocking: nothing is fetched here. The result is the snapshot's developer OAID when
        // non-empty, otherwise whatever sourceChain reports from its sources' current state, and
        // empty while the policy disallows OAID.
        if (!AndroidPrivacyPolicy.allowsOaid()) {
            return "";
        }
        String developerOaid = snapshot.get().getDeveloperOaid();
        if (!developerOaid.isEmpty()) {
            return developerOaid;
        }
        return sourceChain.getBestAvailable();
    }

    /**
     * 获取缓存的 Manufacturer OAID
     *
     * @return Manufacturer OAID，如果未缓存则返回空字符串
     */
    public String getOaidManufacturer() {
        if (!AndroidPrivacyPolicy.allowsOaid()) {
            return "";
        }
        // Returns only what an earlier fetch cached; no fetch is started here.
        return manufacturerSource.getCached();
    }

    /**
     * 获取缓存的 GAID
     *
     * @return GAID，如果未缓存则返回空字符串
     */
    public String getGaid() {
        if (!AndroidPrivacyPolicy.allowsOaid()) {
            return "";
        }
        // GaidSource also returns empty here while GAID collection is disallowed.
        return gaidSource.getCached();
    }

    /**
     * 获取 OAID 快照
     *
     * @return OAID 快照，包含各字段
     */
    public OaidSnapshot getSnapshot() {
        if (!AndroidPrivacyPolicy.allowsOaid()) {
            return new OaidSnapshot("", "", "");
        }
        // Copies the latest provider caches into the snapshot first, so callers see provider
        // values fetched since the last refresh, not only those present at the last ad request.
        refreshProviderOaids();
        return snapshot.get();
    }

    public boolean isGaidCollectionAllowed() {
        // True only when both the flag set by setGaidCollectionAllowed and the privacy policy
        // allow it. GaidSource checks this before fetching, after creating its provider, and in
        // each callback.
        return gaidCollectionAllowed && AndroidPrivacyPolicy.allowsOaid();
    }

    /**
     * 设置 GAID 采集允许状态，并同步到 OAIDFactory
     *
     * @param allowed 是否允许 GAID 采集
     */
    public void setGaidCollectionAllowed(boolean allowed) {
        // The value is kept here for isGaidCollectionAllowed and also passed to OAIDFactory. The
        // field starts false, so GAID stays off until this is called with true.
        gaidCollectionAllowed = allowed;
        OAIDFactory.setGaidCollectionAllowed(allowed);
    }

    /**
     * 设置开发者 OAID
     * <p>
     * 开发者 OAID 优先级最高。
     *
     * @param oaid 开发者 OAID 值
     */
    public void setDeveloperOaid(String oaid) {
        // Unlike cacheCustomOaid, this neither checks the privacy policy nor persists anything. It
        // only replaces the snapshot value, and an empty sanitized value clears it.
        String developerOaid = OaidValidator.sanitize(oaid);
        updateDeveloperOaid(developerOaid);
    }

    // ==================== 内部方法 ====================

    private void prefetchProviderOaids(Context context) {
        if (!AndroidPrivacyPolicy.allowsOaid()) {
            return;
        }
        // Returns if a provider prefetch is already in flight. Otherwise this call owns the flag
        // and must clear it on every path below.
        if (!providerFetchInProgress.compareAndSet(false, true)) {
            return;
        }
        // Captured on the calling thread so the background task can tell whether the policy
        // changed before it ran.
        long generation = AndroidPrivacyPolicy.oaidGeneration();
        // When tryExecuteIO returns false the task was not scheduled, so the flag is cleared at
        // once instead of waiting for a task that will not run.
        if (!AsyncExecutor.tryExecuteIO(() -> {
            try {
                if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                    providerFetchInProgress.set(false);
                    return;
                }
                // The flag stays set until the chain's completion callback. That callback copies
                // the newly cached provider values into the snapshot if the generation still
                // allows, then clears the flag even if the copy throws.
                providerSourceChain.prefetchAll(context, () -> {
                    try {
                        if (AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                            refreshProviderOaids();
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        providerFetchInProgress.set(false);
                    }
                });
            } catch (Throwable ignored) {
                providerFetchInProgress.set(false);
            }
        })) {
            providerFetchInProgress.set(false);
        }
    }

    private void prefetchFallbackOaids(Context context) {
        // Fallback sources are skipped whenever getOaid already returns a value, whether that is
        // the developer OAID or any source cache.
        if (!AndroidPrivacyPolicy.allowsOaid() || !TextUtils.isEmpty(getOaid())) {
            return;
        }
        if (!fallbackFetchInProgress.compareAndSet(false, true)) {
            return;
        }
        long generation = AndroidPrivacyPolicy.oaidGeneration();
        if (!AsyncExecutor.tryExecuteIO(() -> {
            try {
                if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                    fallbackFetchInProgress.set(false);
                    return;
                }
                // Fallback results are not copied into the snapshot, because getOaid reads them
                // back through the sources' caches; the callback only clears the flag.
                fallbackSourceChain.prefetchAll(context, () -> fallbackFetchInProgress.set(false));
            } catch (Throwable ignored) {
                fallbackFetchInProgress.set(false);
            }
        })) {
            fallbackFetchInProgress.set(false);
        }
    }

    /**
     * Provider caches are read once, outside the loop. The loop rebuilds from the latest snapshot
     * and retries compareAndSet, so a concurrent developer OAID update is kept rather than
     * overwritten.
     */
    private void refreshProviderOaids() {
        String manufacturerOaid = manufacturerSource.getCached();
        String msaOaid = msaSource.getCached();
        OaidSnapshot current;
        OaidSnapshot updated;
        do {
            current = snapshot.get();
            updated = current.withProviderOaids(msaOaid, manufacturerOaid);
        } while (!snapshot.compareAndSet(current, updated));
    }

    /**
     * Prefers the application context of the argument and falls back to
     * AppContextHolder.appContext. A null result makes refreshForAdRequest return without doing
     * anything.
     */
    private Context safeContext(Context context) {
        if (context != null) {
            return context.getApplicationContext();
        }
        if (AppContextHolder.appContext != null) {
            return AppContextHolder.appContext;
        }
        return null;
    }

    /**
     * Same retry loop as refreshProviderOaids, changing only the developer field so that
     * concurrent provider updates survive.
     */
    private void updateDeveloperOaid(String oaid) {
        OaidSnapshot current;
        OaidSnapshot updated;
        do {
            current = snapshot.get();
            updated = current.withDeveloperOaid(oaid);
        } while (!snapshot.compareAndSet(current, updated));
    }
}
