package com.mbridge.msdk.foundation.same.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's background worker: one daemon thread, so queued jobs run in the order given.
 */
public final class ThreadManager {
    /**
     * One thread with an unbounded queue: jobs never overlap. If a job throws, only that job ends;
     * the executor starts a new thread for the next one.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mb-worker");
        // A daemon thread, so queued jobs do not keep the process from exiting.
        thread.setDaemon(true);
        return thread;
    });

    private ThreadManager() {
    }

    public static ExecutorService getExecutor() {
        return executor;
    }
}
