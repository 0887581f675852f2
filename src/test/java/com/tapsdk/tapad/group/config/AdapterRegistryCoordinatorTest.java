/*
 * Drives AdapterRegistryCoordinator one step at a time by swapping its asynchronous hooks for
 * test-controlled ones. Posted work waits in a queue until the test drains it, IO work runs
 * inline, and each adapter's initializer only records its callback, so the test decides when an
 * adapter succeeds. RecordingSession wraps every registry session; it counts apply calls, records
 * aborts, or starts from a forced batch. Completions are kept as "epoch success status" strings.
 * The replace helper always drains after calling the coordinator, so each step settles before the
 * assertions that follow it.
 */
package com.tapsdk.tapad.group.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.group.config.AdapterRegistryCoordinator.ReadyAdapters;
import com.tapsdk.tapad.group.config.AdapterRegistryCoordinator.Session;
import com.tapsdk.tapad.group.config.AdapterRegistryNativeBridge.CommandBatch;
import com.tapsdk.tapad.group.config.AdapterRegistryNativeBridge.RegistryException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The registry driven step by step: the test runs its queue and answers its adapters. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRegistryCoordinatorTest {

    /**
     * Work the coordinator posts; it runs only inside drain(), in the order it was posted.
     */
    private final List<Runnable> queue = new ArrayList<>();
    /**
     * Callbacks of started adapters in start order; answering one with onSuccess plays that
     * adapter finishing its initialization.
     */
    private final List<AdapterInitCallback> adapters = new ArrayList<>();
    /**
     * Each completion as "epoch success status", for example "3 false -9501".
     */
    private final List<String> completions = new ArrayList<>();
    /**
     * Every session begin() produced, in order, so a test can inspect sessions.get(0) and
     * sessions.get(1).
     */
    private final List<RecordingSession> sessions = new ArrayList<>();
    /** When set, the next session starts with this batch instead of the registry's own. */
    private CommandBatch nextInitialBatch;

    private final AdapterRegistryCoordinator coordinator = new AdapterRegistryCoordinator(
            RuntimeEnvironment.getApplication(),
            (epoch, success, status, message) -> completions.add(epoch + " " + success + " " + status),
            new AdapterRegistryCoordinator.Operations() {
                @Override
                public Session begin(List<AdapterRegistryNativeBridge.Fact> facts) throws RegistryException {
                    // A forced batch gives a session with no registry behind it; otherwise the
                    // session wraps what the interface's default begin builds from the facts.
                    RecordingSession session = nextInitialBatch != null
                            ? new RecordingSession(null, nextInitialBatch) : new RecordingSession(super.begin(facts), null);
                    sessions.add(session);
                    return session;
                }

                @Override
                public AdapterInitializer createInitializer(String name) {
                    return new AdapterInitializer() {
                        @Override
                        public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
                            // The adapter never answers by itself; the test calls the recorded
                            // callback later.
                            adapters.add(callback);
                        }

                        @Override
                        public void updateGlobalSettings(AdapterInitConfig config, String appKey, String appId) {
                        }
                    };
                }

                @Override
                public boolean executeIO(Runnable r) {
                    // IO work runs at once on the calling thread and is reported as accepted, so
                    // it finishes before replace() returns.
                    r.run();
                    return true;
                }

                @Override
                public void observe(JSONObject evidence) {
                }

                @Override
                public boolean post(Runnable r) {
                    // Posting only queues the work and reports the result of the list add.
                    return queue.add(r);
                }
            });

    @Test
    public void mergeUnionsTheSameEpochOnly() throws Exception {
        // Same epoch 7: ids {1, 3} and {2, 3} merge into [1, 2, 3], with the shared 3 kept once
        // and the ids in ascending order.
        ReadyAdapters retained = ready(7, 1, 3);
        ReadyAdapters merged = ReadyAdapters.merge(retained, ready(7, 2, 3));
        assertEquals(7, merged.registryEpoch);
        assertEquals(List.of(1, 2, 3), merged.networkIds);

        // A non-empty retained set from epoch 7 ignores a supplement from epoch 8, and merge
        // returns the very same retained instance.
        assertSame(retained, ReadyAdapters.merge(retained, ready(8, 2)));
        ReadyAdapters supplement = ready(8, 2);
        // A retained set with epoch 0, or EMPTY, gives way, and merge returns the supplement
        // instance itself.
        assertSame(supplement, ReadyAdapters.merge(ready(0, 1), supplement));
        assertSame(supplement, ReadyAdapters.merge(ReadyAdapters.EMPTY, supplement));
    }

    @Test
    public void duplicateOrNegativeNetworkIdCompletesWith9501AndStartsNoAdapter() {
        // Two AD_TAP bindings repeat one network id; -9501 is the bridge's STATUS_INVALID_FACTS.
        replace(3, binding(AdNetworkType.AD_TAP), binding(AdNetworkType.AD_TAP));
        replace(4, binding(AdNetworkType.AD_UNKOWN));
        assertEquals(List.of("3 false -9501", "4 false -9501"), completions);
        // Neither rejected epoch started an initializer.
        assertTrue(adapters.isEmpty());
    }

    @Test
    public void batchWhoseCountsDoNotMatchTheBindingsFailsClosedWith9504() {
        // Claims two ready networks for a single binding, so the counts cannot add up.
        nextInitialBatch = new CommandBatch(List.of(), 2, 0, 0, false);
        replace(5, binding(AdNetworkType.AD_TAP));
        // Every binding is accounted for, yet the batch is not marked terminal.
        nextInitialBatch = new CommandBatch(List.of(), 0, 0, 1, false);
        replace(6, binding(AdNetworkType.AD_TAP));
        assertEquals(List.of("5 false -9504", "6 false -9504"), completions);
        // In both cases the coordinator aborts the session instead of closing it.
        assertTrue(sessions.get(0).aborted && sessions.get(1).aborted);
    }

    @Test
    public void resultFromAReplacedRunIsDropped() {
        replace(1, binding(AdNetworkType.AD_TAP));
        replace(2, binding(AdNetworkType.AD_TAP));
        // This is the epoch 1 adapter, answering after epoch 2 has replaced its run.
        adapters.get(0).onSuccess();
        drain();
        // The stale result reaches neither its own session nor the newer one.
        assertEquals(0, sessions.get(0).applied + sessions.get(1).applied);
        assertTrue(completions.isEmpty());
        assertTrue(coordinator.readyAdapters().isEmpty());

        // The epoch 2 adapter's success completes epoch 2 and publishes its single network.
        adapters.get(1).onSuccess();
        drain();
        assertEquals(List.of("2 true 0"), completions);
        assertEquals(List.of(1), coordinator.readyAdapters().networkIds);
    }

    /**
     * Drains after the call so the work the coordinator posts runs before the test asserts.
     */
    private void replace(long epoch, AdapterRegistryCoordinator.Binding... bindings) {
        coordinator.replace(epoch, Arrays.asList(bindings));
        drain();
    }

    private void drain() {
        // FIFO, and the loop re-checks the queue, so work posted while draining also runs.
        while (!queue.isEmpty()) {
            queue.remove(0).run();
        }
    }

    private static AdapterRegistryCoordinator.Binding binding(AdNetworkType network) {
        // The Fact marks the network as available with no version limit and equal empty versions,
        // so the registry asks for initialization without a version advisory.
        return new AdapterRegistryCoordinator.Binding(network,
                AdapterInitConfigFactory.direct(new DirichletAdConfig.Builder().build(), new JSONObject()),
                "adapter", new AdapterRegistryNativeBridge.Fact(network.getValue(), true, true, "", ""), false);
    }

    private static ReadyAdapters ready(long epoch, Integer... ids) throws Exception {
        // The (long, List) constructor is reached by reflection so a test can build ReadyAdapters
        // with any epoch and ids.
        Constructor<ReadyAdapters> constructor = ReadyAdapters.class.getDeclaredConstructor(long.class, List.class);
        constructor.setAccessible(true);
        return constructor.newInstance(epoch, Arrays.asList(ids));
    }

    /**
     * Records what the coordinator does with a session. registry is null only when the session
     * starts from a forced batch.
     */
    private static final class RecordingSession implements Session {
        private final Session registry;
        private final CommandBatch initial;
        int applied;
        boolean aborted;

        RecordingSession(Session registry, CommandBatch initial) {
            this.registry = registry;
            this.initial = initial;
        }

        @Override
        public CommandBatch initialCommands() {
            // A forced batch wins over the wrapped registry's own batch.
            return initial != null ? initial : registry.initialCommands();
        }

        @Override
        public CommandBatch apply(int token, boolean success) throws RegistryException {
            // Counted before delegating, so a call that then throws is still counted.
            applied++;
            return registry.apply(token, success);
        }

        @Override
        public CommandBatch close() throws RegistryException {
            if (registry == null) {
                // Without a registry, close fails with the status a registry gives for a call its
                // state does not allow.
                throw new RegistryException(AdapterRegistryNativeBridge.STATUS_INVALID_STATE);
            }
            return registry.close();
        }

        @Override
        public void abort() {
            // Only records the abort and does not pass it on to the wrapped registry session.
            aborted = true;
        }
    }
}
