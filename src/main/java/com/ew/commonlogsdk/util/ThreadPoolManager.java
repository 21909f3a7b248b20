/*
 * Wraps an ExecutorService chosen by a type constant and adds a static sleep helper that swallows
 * interruption.
 */
package com.ew.commonlogsdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolManager {

    public static final int FIXED_POOL = 0;
    public static final int CACHED_POOL = 1;
    public static final int SINGLE_POOL = 2;

    private ExecutorService executor;

    private ScheduledExecutorService scheduledExecutor;

    public ThreadPoolManager(int type, int size) {
        // A scheduled pool with size core threads is created for every type, alongside the
        // executor.
        scheduledExecutor = Executors.newScheduledThreadPool(size);
        switch (type) {
            case FIXED_POOL:
                // size applies only to FIXED_POOL and the scheduled pool; CACHED_POOL grows on
                // demand, and SINGLE_POOL runs one task at a time in submission order.
                executor = Executors.newFixedThreadPool(size);
                break;
            case CACHED_POOL:
                executor = Executors.newCachedThreadPool();
                break;
            case SINGLE_POOL:
                executor = Executors.newSingleThreadExecutor();
                break;
        }
    }

    public void execute(Runnable task) {
        // Any type other than the three constants leaves executor unset, and this call then throws
        // NullPointerException.
        executor.execute(task);
    }

    /**
     * An interrupt or other exception only ends the sleep early; nothing is rethrown, and an
     * interrupt stays set on the thread.
     */
    public static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        }
    }
}
