/*
 * Singleton around a single-thread executor: tasks run one at a time, in the order submitted, on a
 * daemon thread that does not keep the process alive.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The SDK's runtime queue: one daemon thread that runs mediation work in order.
 */
public final class DirichletRuntime {

    private static final DirichletRuntime INSTANCE = new DirichletRuntime();

    private volatile Thread queueThread;
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "dirichlet-runtime");
        thread.setDaemon(true);
        // The factory records each thread it makes so that isOnRuntimeQueue can compare against
        // it; if the executor ever replaces its thread, the field follows the new one.
        queueThread = thread;
        return thread;
    });

    private DirichletRuntime() {
    }

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    /** Answers false when the queue refuses the task. */
    public boolean runOnRuntimeQueue(Runnable runnable) {
        try {
            queue.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public boolean isOnRuntimeQueue() {
        // Answers false before the first task, when no thread exists yet.
        return Thread.currentThread() == queueThread;
    }
}
