/*
 * Drives adapter initialization from command batches produced by a native registry session, with
 * all registry work done on one runtime queue. replace() raises a revision counter and posts a
 * task that checks the bindings, begins a session with their facts and consumes its commands to
 * initialize, publish, remove or skip networks. Each initializer is built by reflection on the IO
 * executor, and its single result is posted back, applied to the session and checked before the
 * reply is consumed. A Run is acted on only while it is current and its revision matches the
 * counter, so cancel() or a newer replace() makes pending work from older runs fall away. Ready
 * network ids are exposed through a volatile snapshot, and a terminal batch is resolved into one
 * Completion call; an inconsistent batch or registry error aborts the run instead.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.os.SystemClock;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.group.config.AdapterRegistryNativeBridge.CommandBatch;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics.Event;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class AdapterRegistryCoordinator {
    /**
     * Stage codes written under "stage" in observation evidence.
     */
    private static final int OBSERVATION_INITIALIZE_START = 1, OBSERVATION_INITIALIZE_RESULT = 2, OBSERVATION_PUBLISH = 3, OBSERVATION_SKIP = 4;
    /**
     * Statuses reported through Completion when the runtime queue or the IO executor refuses work;
     * -9501 (bad bindings) and -9504 (inconsistent batch) are used inline.
     */
    static final int RUNTIME_UNAVAILABLE = -9502, INIT_EXECUTOR_REJECTED = -9505;
    /**
     * apply feeds one initialization result back to the session by its lifecycle token; close ends
     * a session normally, abort ends it after a failure.
     */
    public interface Session { CommandBatch initialCommands(); CommandBatch apply(int token, boolean success) throws AdapterRegistryNativeBridge.RegistryException; CommandBatch close() throws AdapterRegistryNativeBridge.RegistryException; void abort(); }
    /**
     * Default operations delegate to static bridges; the three-argument constructor lets another
     * Operations be supplied.
     */
    public static class Operations {
        public Session begin(List<AdapterRegistryNativeBridge.Fact> facts) throws AdapterRegistryNativeBridge.RegistryException { final AdapterRegistryNativeBridge.Session s = AdapterRegistryNativeBridge.begin(facts); return new Session() { public CommandBatch initialCommands() { return s.initialCommands; } public CommandBatch apply(int token, boolean ok) throws AdapterRegistryNativeBridge.RegistryException { return s.apply(token, ok); } public CommandBatch close() throws AdapterRegistryNativeBridge.RegistryException { return s.close(); } public void abort() { s.abort(); } }; }
        /**
         * Only the three counts reach the resolver; a non-success status becomes a
         * RegistryException, which callers turn into failClosed.
         */
        public JSONObject resolveTerminal(CommandBatch batch) throws AdapterRegistryNativeBridge.RegistryException { final MediationRuntimeCoreBridge.Result result = MediationRuntimeCoreBridge.resolveAdapterRegistryTerminal(batch.readyCount, batch.failedCount, batch.unavailableCount); if (!result.isSuccess()) throw new AdapterRegistryNativeBridge.RegistryException(result.status); return result.output; }
        /**
         * Needs a no-argument constructor; an instance of the wrong type throws
         * IllegalStateException, which initialize catches and reports as code -1.
         */
        public AdapterInitializer createInitializer(String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException { final Object instance = Class.forName(name).getDeclaredConstructor().newInstance(); if (!(instance instanceof AdapterInitializer)) throw new IllegalStateException(name + " does not implement AdapterInitializer"); return (AdapterInitializer) instance; }
        /**
         * False means the executor refused the task, which initialize reports as
         * INIT_EXECUTOR_REJECTED.
         */
        public boolean executeIO(Runnable r) { return AsyncExecutor.tryExecuteIO(r); }
        public void observe(JSONObject evidence) { MediationControlBridge.submitAdapterRegistryObservation(evidence); }
        /**
         * False means the runtime queue did not accept the task.
         */
        public boolean post(Runnable r) { return DirichletRuntime.getInstance().runOnRuntimeQueue(r); }
    }
    public static final class Binding {
        /**
         * The network type's value keys every map in a Run; fact is what the session receives.
         */
        final AdNetworkType networkType; final AdapterInitConfig adapterConfig; final String managerHolderClassName; final AdapterRegistryNativeBridge.Fact fact;
        final boolean showAdnVersionMismatchToast;
        public Binding(AdNetworkType networkType, AdapterInitConfig adapterConfig, String managerHolderClassName, AdapterRegistryNativeBridge.Fact fact, boolean showAdnVersionMismatchToast) { this.networkType = networkType; this.adapterConfig = adapterConfig; this.managerHolderClassName = managerHolderClassName; this.fact = fact; this.showAdnVersionMismatchToast = showAdnVersionMismatchToast; }
    }
    public static final class ReadyAdapters {
        /**
         * Epoch 0 marks the empty snapshot, so isEmpty treats any epoch of 0 or less as empty.
         */
        static final ReadyAdapters EMPTY = new ReadyAdapters(0L, Collections.emptyList());
        final long registryEpoch; final List<Integer> networkIds;
        private ReadyAdapters(long epoch, List<Integer> ids) { registryEpoch = epoch; networkIds = ids; }
        public boolean isEmpty() { return registryEpoch <= 0L || networkIds.isEmpty(); }
        /**
         * Ids are unioned only when both share an epoch: retained epoch 7 [3,5] with supplement
         * epoch 7 [5,9] gives epoch 7 [3,5,9], sorted and deduplicated by the TreeSet; a
         * supplement from epoch 8 leaves retained unchanged; a retained epoch of 0 yields the
         * supplement or EMPTY.
         */
        public static ReadyAdapters merge(ReadyAdapters retained, ReadyAdapters supplement) { if (retained == null || retained.registryEpoch <= 0L) return supplement == null ? EMPTY : supplement; if (supplement == null || supplement.isEmpty() || retained.registryEpoch != supplement.registryEpoch) return retained; if (retained.isEmpty()) return supplement; final TreeSet<Integer> ids = new TreeSet<>(retained.networkIds); ids.addAll(supplement.networkIds); return new ReadyAdapters(retained.registryEpoch, Collections.unmodifiableList(new ArrayList<>(ids))); }
    }
    /**
     * Receives the request epoch, success flag, status and message for terminal results and for
     * failures alike.
     */
    public interface Completion { void onComplete(long epoch, boolean success, int status, String message); }
    public static final class Run {
        final long requestEpoch, revision; final Map<Integer, Binding> bindings;
        /**
         * instances holds initializers created for this run; published holds those the session has
         * promoted to ready. Both are changed only inside tasks on the runtime queue.
         */
        final Map<Integer, AdapterInitializer> instances = new LinkedHashMap<>(), published = new LinkedHashMap<>();
        /**
         * terminalDelivered keeps a repeated terminal batch from completing twice.
         */
        Session session; boolean terminalDelivered;
        public Run(long epoch, long revision, Map<Integer, Binding> bindings) { this.requestEpoch = epoch; this.revision = revision; this.bindings = bindings; }
    }

    private final Context context;
    private final Completion completion;
    private final Operations operations;
    /**
     * Raised by replace and cancel; each Run keeps the value it was created under, so older runs
     * stop being current once it moves.
     */
    private final AtomicLong revision = new AtomicLong();
    private volatile Run current;
    private volatile ReadyAdapters readyAdapters = ReadyAdapters.EMPTY;

    public AdapterRegistryCoordinator(Context context, Completion completion) { this(context, completion, new Operations()); }
    public AdapterRegistryCoordinator(Context context, Completion completion, Operations operations) { this.context = context.getApplicationContext(); this.completion = completion; this.operations = operations; }
    /**
     * The snapshot is emptied at once so readers see nothing before the queued close; the close is
     * skipped if a later replace or cancel moved the revision again.
     */
    public void cancel() { final long expected = revision.incrementAndGet(); readyAdapters = ReadyAdapters.EMPTY; post(() -> { if (revision.get() == expected) closeCurrent(); }); }
    /**
     * Returns EMPTY for a stale run even if the snapshot has not been reset yet.
     */
    public ReadyAdapters readyAdapters() { final Run run = current; return run == null || !isCurrent(run) ? ReadyAdapters.EMPTY : readyAdapters; }

    public void replace(final long epoch, List<Binding> values) {
        final long expected = revision.incrementAndGet();
        readyAdapters = ReadyAdapters.EMPTY;
        // Copied so changes the caller makes to its list after this call do not reach the queued
        // task.
        final List<Binding> copy = values == null ? new ArrayList<>() : new ArrayList<>(values);
        // When the queue refuses the task, the failure is reported synchronously on the caller's
        // thread.
        if (!post(() -> replaceOnQueue(epoch, expected, copy))) completion.onComplete(epoch, false, RUNTIME_UNAVAILABLE, "共享 Rust AdapterRegistry 不可用");
    }

    private void replaceOnQueue(long epoch, long expected, List<Binding> values) {
        // A newer replace or cancel has superseded this one; it exits without closing anything.
        if (revision.get() != expected) return;
        closeCurrent();
        final Map<Integer, Binding> bindings = new LinkedHashMap<>();
        // A null binding, missing type, negative id or duplicate id fails the whole replace with
        // -9501; two bindings with id 4 fail because the second put returns the first. The
        // previous run is already closed and no new Run is created.
        for (Binding b : values) { if (b == null || b.networkType == null || b.networkType.getValue() < 0 || bindings.put(b.networkType.getValue(), b) != null) { completion.onComplete(epoch, false, -9501, "共享 Rust AdapterRegistry 不可用"); return; } }
        // current is set before begin because begin checks isCurrent.
        current = new Run(epoch, expected, bindings); begin(current);
    }

    public void updatePublisherSettings(JSONObject settings, String appKey, String appId) {
        if (settings == null) return;
        // Serialized on the caller's thread, and the revision captured now, so a replace in
        // between makes the queued update drop.
        final String json = settings.toString(); final long expected = revision.get();
        post(() -> updatePublisherSettingsOnQueue(expected, json, appKey, appId));
    }

    private void updatePublisherSettingsOnQueue(long expected, String json, String appKey, String appId) {
        final Run run = current; if (run == null || run.revision != expected || !isCurrent(run)) return;
        final JSONObject settings; try { settings = new JSONObject(json); } catch (Exception e) { return; }
        for (Binding binding : run.bindings.values()) {
            try {
                // Every binding's config is refreshed, but only published initializers get
                // updateGlobalSettings; per-binding errors are swallowed so one adapter cannot
                // stop the rest.
                AdapterInitConfigFactory.refreshPublisherSettings(binding.adapterConfig, settings);
                AdapterInitializer initializer = run.published.get(binding.networkType.getValue());
                if (initializer != null) initializer.updateGlobalSettings(binding.adapterConfig, appKey, appId);
            } catch (Throwable ignored) {}
        }
    }

    private void begin(Run run) {
        if (!isCurrent(run)) return;
        // Facts follow binding insertion order.
        final List<AdapterRegistryNativeBridge.Fact> facts = new ArrayList<>(run.bindings.size());
        for (Binding b : run.bindings.values()) facts.add(b.fact);
        // Errors from starting the session or consuming its first batch both fail the run with the
        // exception's status.
        try { run.session = operations.begin(facts); consume(run, run.session.initialCommands()); }
        catch (AdapterRegistryNativeBridge.RegistryException e) { failClosed(run, e.status); }
    }

    private void consume(Run run, CommandBatch batch) {
        if (!isCurrent(run)) return; final int terminal=batch.readyCount+batch.failedCount+batch.unavailableCount;
        // The three counts may not exceed the binding count, and terminal must be set exactly when
        // they reach it: with 3 bindings, 1+1+1 requires terminal true, while 2 with terminal true
        // fails with -9504.
        if (terminal > run.bindings.size() || batch.terminal != (terminal == run.bindings.size())) { failClosed(run, -9504); return; }
        for (AdapterRegistryNativeBridge.Command c : batch.commands) {
            Binding binding=run.bindings.get(c.networkId);
            // Every command must name a bound network.
            if (binding == null) {
                failClosed(run, -9504); return;
            }
            switch (c.command) {
                case 1 -> {
                    // A partner version advisory emits a mismatch diagnostic and notifies before
                    // initialization starts.
                    if (c.hasPartnerVersionAdvisory()) {
                        SdkDiagnostics.emit(Event.ADAPTER_VERSION_MISMATCH, run.requestEpoch, c.networkId, 0L, 0L, 0);
                        AdnVersionMismatchNotifier.notify(
                                context, binding.networkType, binding.fact.pinnedPartnerVersion,
                                binding.fact.actualPartnerVersion, binding.showAdnVersionMismatchToast);
                    }
                    initialize(run, binding, c.lifecycleToken);
                }
                case 2 -> {
                    final AdapterInitializer instance=run.instances.get(c.networkId);
                    // Publishing needs the instance recorded by the queued task in initialize;
                    // without it the run fails.
                    if (instance == null) { failClosed(run, -9504); return; }
                    run.published.put(c.networkId, instance);
                    publishReadyNetworkIds(run);
                    observe(run, binding, OBSERVATION_PUBLISH, c.reason, false, 0, "", 0L);
                }
                // Both maps drop the network and the ready snapshot is rebuilt.
                case 3, 5 -> {
                    run.published.remove(c.networkId);
                    run.instances.remove(c.networkId);
                    publishReadyNetworkIds(run);
                }
                // Command 4 is only observed; any unknown command fails the run.
                case 4 -> observe(run, binding, OBSERVATION_SKIP, c.reason, false, 0, "", 0L); default -> { failClosed(run, -9504); return; }
            }
        }
        // completeTerminal may itself fail the run if resolving the batch fails.
        if (batch.terminal && !run.terminalDelivered) completeTerminal(run, batch);
    }

    private void initialize(Run run, Binding binding, int token) {
        final long queued = SystemClock.elapsedRealtime();
        // Only the first result is posted, even if an adapter calls back twice or reports both
        // success and failure.
        final AtomicBoolean delivered = new AtomicBoolean();
        SdkDiagnostics.emit(Event.ADAPTER_INIT_QUEUED, run.requestEpoch, binding.networkType.getValue(), 0L, 0L, 0);
        observe(run, binding, OBSERVATION_INITIALIZE_START, 0, false, 0, "", 0L);
        // Currency is checked at task start, after creation and before initialize so stale work
        // stops early.
        final boolean submitted = operations.executeIO(() -> { if (!isCurrent(run)) return; final long started = SystemClock.elapsedRealtime();
            SdkDiagnostics.emit(Event.ADAPTER_INIT_START, run.requestEpoch, binding.networkType.getValue(), started - queued, 0L, 0);
            // The instance is recorded through the queue because the Run maps are changed only
            // there.
            try { final AdapterInitializer instance = operations.createInitializer(binding.managerHolderClassName); if (!isCurrent(run)) return; post(() -> { if (isCurrent(run)) run.instances.put(binding.networkType.getValue(), instance); });
                if (!isCurrent(run)) return;
                instance.initialize(context, binding.adapterConfig, new AdapterInitCallback() {
                    @Override public void onFailure(int code, String msg) {
                        SdkDiagnostics.emit(Event.ADAPTER_INIT_FAILURE, run.requestEpoch, binding.networkType.getValue(), SystemClock.elapsedRealtime() - queued, 0L, code);
                        postResult(run, binding, token, delivered, false, code, msg, SystemClock.elapsedRealtime() - started);
                    }
                    @Override public void onSuccess() {
                        SdkDiagnostics.emit(Event.ADAPTER_INIT_SUCCESS, run.requestEpoch, binding.networkType.getValue(), SystemClock.elapsedRealtime() - queued, 0L, 0);
                        postResult(run, binding, token, delivered, true, 0, "", SystemClock.elapsedRealtime() - started);
                    }
                });
            } catch (Throwable t) { reportReflectionFailure(binding,t);
                postResult(run, binding, token, delivered, false, -1, t.toString(), SystemClock.elapsedRealtime()-started);
            } });
        // A refused submission still goes through postResult so the session receives a result for
        // this token.
        if (!submitted) postResult(run, binding, token, delivered, false, INIT_EXECUTOR_REJECTED, "adapter init executor is saturated", 0L);
    }

    /**
     * Called for any Throwable from creation or initialize, not only reflection errors;
     * String.valueOf turns a null message into text.
     */
    private static void reportReflectionFailure(Binding binding, Throwable error) {
        final Map<String, Object> extend = new LinkedHashMap<>();
        extend.put("ad_network_type", binding.networkType.getValue());
        extend.put("ad_network_media_id", binding.adapterConfig.getMediaId());
        extend.put("error_code", 3001);
        extend.put("error_msg", String.valueOf(error.getMessage()));
        MediationTelemetryHost.report(63, extend);
    }

    private void observe(Run run, Binding binding, int step, int reason, boolean success,
                         int code, String message, long elapsed) {
        // Stale runs are not observed; JSON or delivery errors are swallowed, and elapsed is
        // clamped to at least 0.
        if (!isCurrent(run) || binding == null) return;
        try { operations.observe(new JSONObject()
                .put("origin_id", run.requestEpoch).put("stage", step)
                .put("network_id", binding.networkType.getValue())
                .put("reason", reason).put("succeeded", success)
                .put("code", code).put("message", message == null ? "" : message)
                .put("elapsed_ms", Math.max(0L, elapsed))); } catch (Throwable ignored) {}
    }

    private boolean post(Runnable action) {
        return operations.post(action);
    }

    /**
     * The identity check catches runs ended by failClosed or closeCurrent; the revision check
     * catches a replace or cancel whose new Run is not yet assigned.
     */
    private boolean isCurrent(Run run) { return current == run && revision.get() == run.revision; }

    final void postResult(Run run, Binding b, int token, AtomicBoolean delivered, boolean ok, int code, String msg, long elapsed) {
        // Results for a stale or aborted run only emit a late-result diagnostic.
        if (!delivered.compareAndSet(false, true)) return; final long queuedAt = SystemClock.elapsedRealtime(); post(() -> { if (!isCurrent(run) || run.session == null) { SdkDiagnostics.emit(Event.ADAPTER_INIT_LATE_RESULT, run.requestEpoch, b.networkType.getValue(), SystemClock.elapsedRealtime() - queuedAt, 0L, code); return; }
            SdkDiagnostics.emit(Event.ADAPTER_INIT_APPLIED, run.requestEpoch, b.networkType.getValue(), SystemClock.elapsedRealtime() - queuedAt, 0L, code);
            // The session must answer with exactly one command for the same network: success needs
            // command 2 with reason 0, failure command 3 with reason 10; anything else fails with
            // -9504. The reply is then consumed, which may publish, remove or complete the run.
            try { final CommandBatch result = run.session.apply(token, ok); if (result.commands.size() != 1) { failClosed(run, -9504); return; } final AdapterRegistryNativeBridge.Command c = result.commands.get(0); if (c.networkId != b.networkType.getValue() || ok && (c.command != 2 || c.reason != 0) || !ok && (c.command != 3 || c.reason != 10)) { failClosed(run, -9504); return; } observe(run, b, OBSERVATION_INITIALIZE_RESULT, c.reason, ok, code, msg == null ? "" : msg, elapsed); consume(run, result); }
            catch (AdapterRegistryNativeBridge.RegistryException e) { failClosed(run, e.status); } }); }

    private void completeTerminal(Run run, CommandBatch batch) {
        final JSONObject result; try { result = operations.resolveTerminal(batch); } catch (AdapterRegistryNativeBridge.RegistryException e) { failClosed(run, e.status); return; }
        // Missing keys default to false, -1 and an empty message.
        run.terminalDelivered = true; completion.onComplete(run.requestEpoch, result.optBoolean("succeeded", false), result.optInt("code", -1), result.optString("message", ""));
    }

    private void failClosed(Run run, int status) {
        // Only the current run can fail; clearing current first makes its later callbacks stale.
        if (!isCurrent(run)) return; current = null; readyAdapters = ReadyAdapters.EMPTY;
        final Session session = run.session; if (session != null) { session.abort(); run.session = null; } run.published.clear(); run.instances.clear();
        completion.onComplete(run.requestEpoch, false, status, "共享 Rust AdapterRegistry 不可用");
    }

    /**
     * Ids are sorted and tagged with the request epoch: published {7,2} gives [2,7].
     */
    private void publishReadyNetworkIds(Run run) {
        if (!isCurrent(run)) return;
        final List<Integer> networkIds = new ArrayList<>(run.published.keySet());
        Collections.sort(networkIds);
        readyAdapters = new ReadyAdapters(run.requestEpoch, Collections.unmodifiableList(networkIds));
    }

    private void closeCurrent() {
        // Closes the session normally and reports nothing to Completion; close errors are ignored
        // and both maps are cleared either way.
        final Run run=current; current=null; readyAdapters=ReadyAdapters.EMPTY; if(run==null) return; try { final Session session=run.session; if(session!=null) { final CommandBatch batch=session.close(); for(AdapterRegistryNativeBridge.Command command:batch.commands) run.instances.remove(command.networkId); } }
        catch(AdapterRegistryNativeBridge.RegistryException ignored){} run.published.clear(); run.instances.clear();
    }
}
