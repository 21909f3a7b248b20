/*
 * Test helper that drives Robolectric's paused main looper by hand. waitFor polls a condition,
 * idles the looper and sleeps in 10 ms slices between checks, and fails the test once its timeout
 * has passed.
 */
package com.ew.commonlogsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, through which LogTaskManager hands every result over, while the tests
 * wait.
 */
public final class MainLooper {

    private MainLooper() {
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the deadline, so one that already holds passes even with
        // a timeout of zero.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(20);
        }
    }

    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
