/*
 * Shared pool of daemon IO threads with a bounded queue. Callers learn that a task was refused
 * through a false result instead of an exception.
 */
package com.tapsdk.tapad.internal.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's bounded IO pool.
 */
public final class AsyncExecutor {

    /**
     * Two core threads, growing to four only once the 64-slot queue is full; the extra threads
     * stop after 30 seconds idle. With four threads busy and 64 tasks queued, the 69th task is
     * refused and tryExecuteIO returns false.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            2, 4, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), r -> {
                Thread thread = new Thread(r, "tapad-io");
                thread.setDaemon(true);
                return thread;
            });

    private AsyncExecutor() {
    }

    /** Answers false when the pool refuses the task. */
    public static boolean tryExecuteIO(Runnable runnable) {
        try {
            IO.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }
}
