/*
 * Tests MediationCompositionRoot on two points. The first is which settings projections allow
 * deferred adapter start. The second is that a newer init() supersedes an older one still in
 * flight. Two latches order the threads so the older init fails only after the newer init has
 * begun. The test then polls for listener calls for at most about five seconds.
 */
package com.tapsdk.tapad.group.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediationCompositionRootTest {

    @Test
    public void deferredInitializationNeedsVersionOneDirectStartAndNoAdapterCommands() throws Exception {
        assertTrue(MediationCompositionRoot.supportsDeferredInitialization(new JSONObject(
                "{\"deferred_adapter_start_version\":1,\"initialize_direct\":true,\"adapter_commands\":[]}")));
        for (String projection : new String[]{
                "{\"deferred_adapter_start_version\":2,\"initialize_direct\":true,\"adapter_commands\":[]}",
                "{\"initialize_direct\":true,\"adapter_commands\":[]}",
                "{\"deferred_adapter_start_version\":1,\"initialize_direct\":false,\"adapter_commands\":[]}",
                "{\"deferred_adapter_start_version\":1,\"initialize_direct\":true}",
                "{\"deferred_adapter_start_version\":1,\"initialize_direct\":true,\"adapter_commands\":[{}]}"}) {
            // The projection is the failure message, so a failing case names itself.
            assertFalse(projection, MediationCompositionRoot.supportsDeferredInitialization(new JSONObject(projection)));
        }
        assertFalse(MediationCompositionRoot.supportsDeferredInitialization(null));
    }

    @Test
    public void failureOfASupersededInitIsIgnoredAndTheNewerInitSucceeds() throws Exception {
        // olderAnswering opens when the older init reads its media key; newerStarted holds that
        // read until the second init() has been called.
        CountDownLatch olderAnswering = new CountDownLatch(1);
        CountDownLatch newerStarted = new CountDownLatch(1);
        DirichletAdConfig older = new DirichletAdConfig.Builder().withMediaId(1).build();
        // The older origin answers with settings that cannot be projected, once the newer init
        // has started.
        older.data.put("media_key", new Object() {
            @Override
            public String toString() {
                olderAnswering.countDown();
                try {
                    // The wait is bounded at 5 seconds, so a newer init that never starts cannot
                    // hang the reading thread.
                    newerStarted.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the caught exception cleared.
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("unreadable media key");
            }
        });
        List<String> heard = new CopyOnWriteArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        // A process-wide singleton, so its state carries over between inits and tests.
        MediationCompositionRoot root = MediationCompositionRoot.getInstance();

        root.init(context, older, listener("older", heard));
        // Waits until the older init is actually reading its settings, so the newer init really
        // overlaps it.
        assertTrue(olderAnswering.await(5, TimeUnit.SECONDS));
        root.init(context, new DirichletAdConfig.Builder().withMediaId(2).build(), listener("newer", heard));
        newerStarted.countDown();
        // Polls up to 500 × 10 ms = 5 s and stops at the first listener call.
        for (int round = 0; round < 500 && heard.isEmpty(); round++) {
            Thread.sleep(10);
        }
        // Exactly one call: the older listener hears nothing, not even its own failure.
        assertEquals(List.of("newer success"), heard);
    }

    /**
     * Records "name success" or "name fail code" into the shared thread-safe list.
     */
    private static DirichletSdk.InitListener listener(String name, List<String> heard) {
        return new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                heard.add(name + " success");
            }

            @Override
            public void onInitFail(int code, String message) {
                heard.add(name + " fail " + code);
            }
        };
    }
}
