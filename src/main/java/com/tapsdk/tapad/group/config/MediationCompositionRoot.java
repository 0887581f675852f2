/*
 * Wires the mediation SDK together as one process-wide instance. init sets up platform services,
 * then asks the control bridge for an origin projection tagged with a fresh epoch. When that
 * projection supports deferred start, the AD_TAP binding goes into the primary adapter registry,
 * whose completion reports to the caller's init listener. Each prepareLoad then requires that
 * registry to be ready for the current epoch, adds the third-party registry's ready adapters, and
 * triggers deferred third-party setup. Every asynchronous step re-checks the epoch, so results
 * from an earlier init are dropped, and publisher setting changes are pushed into both registries
 * on the runtime queue.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationPlatformEffects;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.PublisherSettingsBridge;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.internal.utils.AndroidUserAgent;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.log.TapADLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediationCompositionRoot {
    /**
     * Projection key read in buildBindings; when the key is absent the toast flag defaults to
     * true.
     */
    private static final String SHOW_ADN_VERSION_MISMATCH_TOAST = "show_adn_version_mismatch_toast";

    /**
     * Incremented once per init; every asynchronous callback compares its captured epoch against
     * this value, and zero never counts as current.
     */
    private final AtomicLong originEpoch = new AtomicLong();
    private volatile AdapterRegistryCoordinator adapterRegistryCoordinator;
    private volatile AdapterRegistryCoordinator thirdPartyRegistryCoordinator;
    private volatile DirichletAdConfig originConfig;
    /**
     * Set to the origin epoch only once bindings reach the primary registry, and reset to 0 on
     * failure, which makes isCurrentAdapterRegistry false until the next init.
     */
    private volatile long adapterRegistryEpoch;
    /**
     * Held until the primary registry completes, then cleared before it is called, so it fires at
     * most once per epoch.
     */
    private volatile DirichletSdk.InitListener adapterRegistryInitListener;

    /**
     * Lazy holder: INSTANCE is built when this class is first loaded, and JVM class initialization
     * guarantees a single construction.
     */
    public static final class Holder {
        private static final MediationCompositionRoot INSTANCE = new MediationCompositionRoot();

        private Holder() {
        }
    }

    private MediationCompositionRoot() {
    }

    public static MediationCompositionRoot getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Double-checked lazy creation; the volatile field publishes the coordinator to other threads,
     * and only the first caller's context is captured, later contexts are ignored.
     */
    private AdapterRegistryCoordinator ensureAdapterRegistry(Context context) {
        AdapterRegistryCoordinator coordinator = adapterRegistryCoordinator;
        if (coordinator != null) {
            return coordinator;
        }
        synchronized (this) {
            coordinator = adapterRegistryCoordinator;
            if (coordinator != null) {
                return coordinator;
            }
            coordinator = new AdapterRegistryCoordinator(context,
                    this::onAdapterRegistryComplete);
            adapterRegistryCoordinator = coordinator;
            return coordinator;
        }
    }

    private AdapterRegistryCoordinator ensureThirdPartyRegistry(Context context) {
        AdapterRegistryCoordinator coordinator = thirdPartyRegistryCoordinator;
        if (coordinator != null) {
            return coordinator;
        }
        synchronized (this) {
            coordinator = thirdPartyRegistryCoordinator;
            if (coordinator != null) {
                return coordinator;
            }
            // Third-party completion never reaches the init listener: a failure for the current
            // registry epoch only emits a diagnostic event, and success is silent.
            coordinator = new AdapterRegistryCoordinator(context,
                    (epoch, success, code, message) -> {
                        if (isCurrentAdapterRegistry(epoch) && !success) {
                            deferredFailure(epoch, code);
                        }
                    });
            thirdPartyRegistryCoordinator = coordinator;
            return coordinator;
        }
    }

    /**
     * Synchronized so concurrent inits run one at a time; each call starts a new epoch that makes
     * any earlier in-flight init stale. Debug logging is only switched on here, never off.
     */
    public synchronized void init(Context context,
                                  DirichletAdConfig config,
                                  DirichletSdk.InitListener initListener) {
        if (config.mIsDebug) {
            TapADLogger.setIsDebug(true);
        }
        SafeSP.initialize(context);
        AndroidUserAgent.initialize(context);
        MediationTelemetryHost.initialize(context, config.mMediaId);
        AndroidLifecycleHost.getInstance().init(context);
        MediationPlatformEffects.bind();
        // Platform services above are set up before the origin request, so the bridge callbacks
        // can rely on them.
        initializeOrigin(context, config, initListener);
    }

    /**
     * Reports every outcome through the callback; with a null callback there is nobody to tell, so
     * the call does nothing.
     */
    public void prepareLoad(Context context,
                            DirichletAdRequest request,
                            AdType adType,
                            MediationControlBridge.Callback callback) {
        if (callback == null) {
            return;
        }
        // spaceId must be positive; for example a request with spaceId 0 gets code -9661 with
        // "invalid_input".
        if (context == null || request == null || request.spaceId <= 0
                || adType == null) {
            callback.onError(-9661, "invalid_input", null);
            return;
        }
        // Reads the field without creating a registry, so before any init it is null, the set is
        // EMPTY, and the load fails with sdk_not_initialized.
        AdapterRegistryCoordinator coordinator = adapterRegistryCoordinator;
        AdapterRegistryCoordinator.ReadyAdapters ready =
                coordinator == null ? AdapterRegistryCoordinator.ReadyAdapters.EMPTY
                        : coordinator.readyAdapters();
        // Also rejects adapters left from an earlier epoch, or from one whose registry failed and
        // reset adapterRegistryEpoch to 0.
        if (ready.isEmpty() || !isCurrentAdapterRegistry(ready.registryEpoch)) {
            callback.onError(-1, "sdk_not_initialized", null);
            return;
        }
        AdapterRegistryCoordinator thirdParty = thirdPartyRegistryCoordinator;
        // Third-party adapters are added to the ready set; a missing or empty third-party registry
        // does not block the load.
        ready = AdapterRegistryCoordinator.ReadyAdapters.merge(ready,
                thirdParty == null ? AdapterRegistryCoordinator.ReadyAdapters.EMPTY
                        : thirdParty.readyAdapters());
        // Each load asks for the deferred claim again; only a claim reporting claimed true goes on
        // to capability detection.
        startDeferredAdapters(context, ready.registryEpoch);
        MediationControlBridge.prepareLoad(context, request, adType,
                ready.registryEpoch, ready.networkIds, callback);
    }

    public void putMediaGlobalSettings(String key,
                                       String value) {
        // When the settings bridge refuses the pair, nothing is projected or pushed.
        if (!PublisherSettingsBridge.put(key, value)) {
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Projects the full current settings and hands them to both registries together with the
        // changed key and value; a failed projection leaves the registries unchanged.
        Runnable action = () -> {
            MediationRuntimeCoreBridge.Result result =
                    MediationRuntimeCoreBridge.projectCurrentPublisherSettings();
            if (result.isSuccess()) {
                AdapterRegistryCoordinator coordinator = adapterRegistryCoordinator;
                if (coordinator != null) {
                    coordinator.updatePublisherSettings(result.output, key, value);
                }
                AdapterRegistryCoordinator thirdParty = thirdPartyRegistryCoordinator;
                if (thirdParty != null) {
                    thirdParty.updatePublisherSettings(result.output, key, value);
                }
            }
        };
        // Runs inline when already on the runtime queue instead of queuing behind itself.
        if (runtime.isOnRuntimeQueue()) {
            action.run();
        } else {
            runtime.runOnRuntimeQueue(action);
        }
    }

    private void initializeOrigin(Context context,
                                  DirichletAdConfig config,
                                  DirichletSdk.InitListener listener) {
        // Fresh epoch first, then state reset, so any callback still running for the old epoch
        // fails its checks.
        long epoch = originEpoch.incrementAndGet();
        adapterRegistryEpoch = 0L;
        adapterRegistryInitListener = null;
        originConfig = null;
        // Creates the registries on first init and cancels work from the previous epoch on later
        // ones.
        ensureAdapterRegistry(context).cancel();
        ensureThirdPartyRegistry(context).cancel();
        MediationControlBridge.initializeOrigin(context, epoch, config,
                new MediationControlBridge.Callback() {
                    @Override
                    public void onReady(JSONObject projection) {
                        if (!isCurrentOrigin(epoch)) {
                            return;
                        }
                        // Routes through this callback's onError, so the mismatch ends in
                        // failInitialization with code -9606.
                        if (!supportsDeferredInitialization(projection)) {
                            onError(-9606,
                                    "deferred initialization requires matching Core",
                                    null);
                            return;
                        }
                        MediationTelemetryHost.onOriginReady();
                        final List<AdapterRegistryCoordinator.Binding> bindings;
                        try {
                            // A failed settings projection is turned into an exception so it
                            // shares the catch below and reports -9606. Capabilities are null
                            // here, which works because supportsDeferredInitialization already
                            // required an empty adapter_commands list, leaving only the AD_TAP
                            // binding.
                            MediationRuntimeCoreBridge.Result result =
                                    MediationRuntimeCoreBridge.projectPublisherSettings(config.data);
                            if (!result.isSuccess()) {
                                throw new IllegalStateException(
                                        "shared Rust publisher settings projection unavailable");
                            }
                            bindings = buildBindings(projection, config, result.output, null);
                        } catch (Exception error) {
                            onError(-9606, "invalid adapter init command", error);
                            return;
                        }
                        // Epoch is checked again under the lock, since another init may have
                        // started during the projection.
                        initializeAdapterRegistry(epoch, context, config, bindings, listener);
                    }

                    @Override
                    public void onError(int code,
                                        String safeMessage,
                                        Throwable throwable) {
                        // Every origin error, including the two raised above, ends in
                        // failInitialization.
                        failInitialization(epoch, listener, code, safeMessage);
                    }
                });
    }

    /**
     * Synchronized with onAdapterRegistryComplete and failInitialization so their state updates
     * cannot interleave.
     */
    private synchronized void initializeAdapterRegistry(
            long epoch,
            Context context,
            DirichletAdConfig config,
            List<AdapterRegistryCoordinator.Binding> bindings,
            DirichletSdk.InitListener listener) {
        if (!isCurrentOrigin(epoch)) {
            return;
        }
        originConfig = config;
        // Copies the list so the caller's list is not reordered, then sorts by ascending network
        // type value; for example values 3 and 1 become 1, 3.
        ArrayList<AdapterRegistryCoordinator.Binding> sorted = new ArrayList<>(bindings);
        Collections.sort(sorted, new Comparator<AdapterRegistryCoordinator.Binding>() {
            @Override
            public int compare(AdapterRegistryCoordinator.Binding left,
                               AdapterRegistryCoordinator.Binding right) {
                return Integer.compare(left.networkType.getValue(), right.networkType.getValue());
            }
        });
        // Listener and epoch are stored before replace, so a completion fired during or after
        // replace finds them already set.
        adapterRegistryInitListener = listener;
        adapterRegistryEpoch = epoch;
        ensureAdapterRegistry(context).replace(epoch, sorted);
    }

    private boolean isCurrentOrigin(long epoch) {
        // Example: with originEpoch at 3, epoch 2 is stale and 0 is never current.
        return epoch > 0L && originEpoch.get() == epoch;
    }

    private boolean isCurrentAdapterRegistry(long epoch) {
        // Needs both the registry epoch match and a still-current origin; after a failure the
        // registry epoch is 0, so every check fails until the next init.
        return epoch > 0L && adapterRegistryEpoch == epoch && isCurrentOrigin(epoch);
    }

    /**
     * On failure the registry epoch is cleared so later loads report sdk_not_initialized; on
     * success it stays set and loads may proceed.
     */
    private synchronized void onAdapterRegistryComplete(long epoch,
                                                        boolean success,
                                                        int code,
                                                        String safeMessage) {
        if (!isCurrentAdapterRegistry(epoch)) {
            return;
        }
        DirichletSdk.InitListener listener = adapterRegistryInitListener;
        adapterRegistryInitListener = null;
        if (!success) {
            adapterRegistryEpoch = 0L;
        }
        if (listener != null) {
            if (success) {
                listener.onInitSuccess();
            } else {
                listener.onInitFail(code, safeMessage);
            }
        }
    }

    // Claims deferred adapters on the runtime queue, detects their capabilities on the IO
    // executor, then builds and registers the third-party bindings back on the runtime queue.
    private void startDeferredAdapters(Context context, long epoch) {
        // Prefers the application context for the long-lived third-party registry, falling back to
        // the given context when it is null.
        Context owner = context.getApplicationContext();
        final Context privateContext = owner == null ? context : owner;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        boolean queued = runtime.runOnRuntimeQueue(() -> {
            if (!isCurrentAdapterRegistry(epoch)) {
                return;
            }
            // Config is read once here and reused when bindings are built later on another queue.
            DirichletAdConfig config = originConfig;
            if (config == null) {
                return;
            }
            MediationRuntimeCoreBridge.Result claim =
                    MediationRuntimeCoreBridge.claimDeferredAdapters(epoch);
            // A failed claim emits a diagnostic with the claim status; a successful claim with
            // claimed false means there is nothing to start.
            if (!claim.isSuccess()) {
                deferredFailure(epoch, claim.status);
                return;
            }
            if (!claim.output.optBoolean("claimed", false)) {
                return;
            }
            // Capability detection runs on the IO executor, checking the epoch before each command
            // so a new init aborts it midway.
            boolean accepted = AsyncExecutor.tryExecuteIO(() -> {
                if (!isCurrentAdapterRegistry(epoch)) {
                    return;
                }
                final Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities =
                        new EnumMap<>(AdNetworkType.class);
                try {
                    JSONArray commands = claim.output.getJSONArray("adapter_commands");
                    for (int index = 0; index < commands.length(); index++) {
                        if (!isCurrentAdapterRegistry(epoch)) {
                            return;
                        }
                        AdNetworkType network = AdNetworkType.getAdNetworkForValue(
                                commands.getJSONObject(index).getInt("network_type"));
                        // Unknown and AD_TAP networks are rejected here; any throw in this loop
                        // emits -9606 and registers nothing.
                        if (network == AdNetworkType.AD_UNKOWN
                                || network == AdNetworkType.AD_TAP) {
                            throw new IllegalArgumentException("invalid deferred network");
                        }
                        capabilities.put(network,
                                AdNetworkCapabilityDetector.detect(network));
                    }
                } catch (Throwable error) {
                    deferredFailure(epoch, -9606);
                    return;
                }
                // Back on the runtime queue: capability facts and SDK info go into the core, then
                // the merged publisher settings are projected again.
                boolean runtimeAccepted = runtime.runOnRuntimeQueue(() -> {
                    if (!isCurrentAdapterRegistry(epoch)) {
                        return;
                    }
                    try {
                        MediationRuntimeCoreBridge.Result updated =
                                MediationRuntimeCoreBridge.updateDeferredAdapterFacts(
                                        epoch,
                                        MediationControlBridge.collectAdapterCapabilityFacts(
                                                capabilities),
                                        MediationControlBridge.collectDeferredSdkInfo(
                                                capabilities));
                        MediationRuntimeCoreBridge.Result merged =
                                MediationRuntimeCoreBridge.projectCurrentPublisherSettings();
                        // Reports the status of the first failing step, preferring the facts
                        // update over the projection.
                        if (!updated.isSuccess() || !merged.isSuccess()) {
                            deferredFailure(epoch,
                                    !updated.isSuccess() ? updated.status : merged.status);
                            return;
                        }
                        // The capabilities map is now non-null, so each claimed command finds the
                        // capability detected for it.
                        List<AdapterRegistryCoordinator.Binding> bindings = buildBindings(
                                claim.output, config, merged.output, capabilities);
                        // Lock plus re-check so an init or failure cannot slip in between the
                        // epoch test and the replace.
                        synchronized (this) {
                            if (isCurrentAdapterRegistry(epoch)) {
                                ensureThirdPartyRegistry(privateContext)
                                        .replace(epoch, bindings);
                            }
                        }
                    } catch (Throwable ignored) {
                        deferredFailure(epoch, -9606);
                    }
                });
                // A rejected runtime hop is reported as RUNTIME_UNAVAILABLE, as the outer queue
                // rejection below is.
                if (!runtimeAccepted) {
                    deferredFailure(epoch, AdapterRegistryCoordinator.RUNTIME_UNAVAILABLE);
                }
            });
            if (!accepted) {
                // The IO executor refused the detection task, so nothing was started for this
                // claim.
                deferredFailure(epoch, AdapterRegistryCoordinator.INIT_EXECUTOR_REJECTED);
            }
        });
        if (!queued) {
            deferredFailure(epoch, AdapterRegistryCoordinator.RUNTIME_UNAVAILABLE);
        }
    }

    /**
     * True only for version exactly 1, initialize_direct true, and a present but empty
     * adapter_commands array; for example version 1, direct true, commands [] gives true, while
     * any non-empty array gives false.
     */
    public static boolean supportsDeferredInitialization(
            JSONObject projection) {
        return projection != null
                && projection.optInt("deferred_adapter_start_version", 0) == 1
                && projection.optBoolean("initialize_direct", false)
                && projection.optJSONArray("adapter_commands") != null
                && projection.optJSONArray("adapter_commands").length() == 0;
    }

    /**
     * The AD_TAP binding comes first when initialize_direct is true, then one binding per command;
     * getBoolean, getInt and getJSONArray throw JSONException when their key is missing.
     */
    private List<AdapterRegistryCoordinator.Binding> buildBindings(
            JSONObject projection,
            DirichletAdConfig config,
            JSONObject publisherSettings,
            Map<AdNetworkType, AdNetworkCapabilityDetector.Capability>
                    cachedCapabilities) throws JSONException {
        ArrayList<AdapterRegistryCoordinator.Binding> bindings = new ArrayList<>();
        boolean showMismatchToast = projection.optBoolean(
                SHOW_ADN_VERSION_MISMATCH_TOAST, true);
        if (projection.getBoolean("initialize_direct")) {
            bindings.add(createBinding(AdNetworkType.AD_TAP,
                    AdapterInitConfigFactory.direct(config, publisherSettings),
                    false,
                    showMismatchToast,
                    AdNetworkCapabilityDetector.detect(AdNetworkType.AD_TAP)));
        }
        JSONArray commands = projection.getJSONArray("adapter_commands");
        for (int index = 0; index < commands.length(); index++) {
            JSONObject command = commands.getJSONObject(index);
            AdNetworkType network = AdNetworkType.getAdNetworkForValue(
                    command.getInt("network_type"));
            // A null capability, from an unknown or AD_TAP network, a null map, or a network
            // absent from the map, aborts the whole build.
            AdNetworkCapabilityDetector.Capability capability =
                    network == AdNetworkType.AD_UNKOWN || network == AdNetworkType.AD_TAP
                            || cachedCapabilities == null
                            ? null : cachedCapabilities.get(network);
            if (capability == null) {
                throw new IllegalArgumentException("unsupported adapter network");
            }
            bindings.add(createBinding(
                    network,
                    AdapterInitConfigFactory.fromCoreProjection(
                            command, config, publisherSettings),
                    command.getBoolean("sdk_version_no_limited"),
                    showMismatchToast,
                    capability));
        }
        return bindings;
    }

    /**
     * The registry fact combines the detected capability with the no-version-limit flag and the
     * SDK version name; AD_TAP always passes false for that flag.
     */
    private AdapterRegistryCoordinator.Binding createBinding(
            AdNetworkType network,
            AdapterInitConfig config,
            boolean noVersionLimit,
            boolean showMismatchToast,
            AdNetworkCapabilityDetector.Capability capability) {
        return new AdapterRegistryCoordinator.Binding(
                network,
                config,
                AdNetworkCapabilityDetector.getManagerHolderClassName(network),
                capability.toRegistryFact(noVersionLimit, DirichletSdk.getVersionName()),
                showMismatchToast);
    }

    /**
     * Only emits a diagnostic carrying the epoch and status, with the other fields zero; it
     * neither notifies the init listener nor resets any state.
     */
    private static void deferredFailure(long epoch, int status) {
        SdkDiagnostics.emit(
                SdkDiagnostics.Event.ADAPTER_INIT_FAILURE,
                epoch, 0, 0, 0, status);
    }

    /**
     * Clears all epoch-linked state and cancels both registries, so prepareLoad reports
     * sdk_not_initialized until a later init succeeds.
     */
    private synchronized void failInitialization(
            long epoch,
            DirichletSdk.InitListener listener,
            int code,
            String safeMessage) {
        if (!isCurrentOrigin(epoch)) {
            return;
        }
        adapterRegistryEpoch = 0L;
        adapterRegistryInitListener = null;
        originConfig = null;
        AdapterRegistryCoordinator registry = adapterRegistryCoordinator;
        if (registry != null) {
            registry.cancel();
        }
        AdapterRegistryCoordinator thirdParty = thirdPartyRegistryCoordinator;
        if (thirdParty != null) {
            thirdParty.cancel();
        }
        // An empty or null message is replaced by a fixed fallback text before it reaches the
        // listener.
        if (listener != null) {
            listener.onInitFail(code,
                    TextUtils.isEmpty(safeMessage)
                            ? "共享 Rust mediation control 不可用"
                            : safeMessage);
        }
    }
}
