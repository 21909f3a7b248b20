/*
 * Robolectric tests of ExErrorCodes' classification and names, of LogTaskManager's queue and
 * schedules, and of SdkManager.runOnUiThread. The task and schedule tests share the LogTaskManager
 * singleton, so they use distinct task names and collect results in thread-safe maps and counters.
 */
package com.ew.commonlogsdk.core;

import static com.ew.commonlogsdk.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ew.commonlogsdk.open.ExError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ExErrorCodes, LogTaskManager and SdkManager.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreUtilitiesTest {

    private static ExError error(int code) {
        return new ExError(code, "");
    }

    @Test
    public void sdkCodesAreFatalExceptTwoAndPositiveCodesAreBusinessErrors() {
        // Of the SDK codes checked, only NETWORK_UNAVAILABLE, TIME_OUT and ERROR_16 are fatal.
        // DATA_ERROR_14, ERROR_17, an unlisted negative code and a positive code are not.
        assertFalse(ExErrorCodes.isFatalError(null));
        assertTrue(ExErrorCodes.isFatalError(error(ExErrorCodes.NETWORK_UNAVAILABLE)));
        assertTrue(ExErrorCodes.isFatalError(error(ExErrorCodes.TIME_OUT)));
        assertTrue(ExErrorCodes.isFatalError(error(ExErrorCodes.ERROR_16)));
        assertFalse(ExErrorCodes.isFatalError(error(ExErrorCodes.DATA_ERROR_14)));
        assertFalse(ExErrorCodes.isFatalError(error(ExErrorCodes.ERROR_17)));
        assertFalse(ExErrorCodes.isFatalError(error(-99999)));
        assertFalse(ExErrorCodes.isFatalError(error(5)));

        assertTrue(ExErrorCodes.isBusinessError(error(5)));
        assertFalse(ExErrorCodes.isBusinessError(error(0)));
        assertFalse(ExErrorCodes.isBusinessError(null));

        // Both data error codes share one name, and a code with no name of its own falls back to
        // UNKNOWN_ERROR, whether it is listed, like ERROR_16, or not, like 42.
        assertEquals("DATA_ERROR", ExErrorCodes.getErrorName(ExErrorCodes.DATA_ERROR_3));
        assertEquals("DATA_ERROR", ExErrorCodes.getErrorName(ExErrorCodes.DATA_ERROR_14));
        assertEquals("RESPONSE_NOT_OK", ExErrorCodes.getErrorName(ExErrorCodes.RESPONSE_NOT_OK));
        assertEquals("UNKNOWN_ERROR", ExErrorCodes.getErrorName(ExErrorCodes.ERROR_16));
        assertEquals("UNKNOWN_ERROR", ExErrorCodes.getErrorName(42));
    }

    @Test
    public void queuedTasksHandTheirResultOrNullToTheirCallback() {
        ConcurrentHashMap<String, Object> results = new ConcurrentHashMap<>();
        LogTaskManager manager = LogTaskManager.getInstance();
        // a task that runs long holds back no other task's result
        manager.enqueue(new CallbackTask<Integer>("slow", () -> {
            Thread.sleep(4000);
            return 0;
        }, null));
        manager.enqueue(new CallbackTask<>("answer", () -> 42, result -> results.put("answer", result)));
        manager.enqueue(new CallbackTask<Integer>("throws", () -> {
            // A task that throws still calls its callback, with null. The map stores it as the
            // string "null" because ConcurrentHashMap refuses null values.
            throw new IllegalStateException("broken");
        }, result -> results.put("throws", result == null ? "null" : result)));
        // Enqueuing null must not throw, and the QueueReject: 0 check then shows that none of the
        // four was refused.
        manager.enqueue(null);

        waitFor(() -> results.size() == 2, 3000);
        assertEquals(42, results.get("answer"));
        assertEquals("null", results.get("throws"));
        assertTrue(manager.getDetailedStats(), manager.getDetailedStats().contains("QueueReject: 0"));
    }

    @Test
    public void schedulesRepeatOrRunOnceUntilCancelled() throws InterruptedException {
        LogTaskManager manager = LogTaskManager.getInstance();
        AtomicInteger repeats = new AtomicInteger();
        manager.scheduleRepeating("repeat", repeats::incrementAndGet, 10);
        waitFor(() -> repeats.get() >= 3);
        assertTrue(manager.cancelScheduled("repeat"));
        assertFalse(manager.cancelScheduled("repeat"));
        int afterCancel = repeats.get();

        AtomicInteger once = new AtomicInteger();
        manager.scheduleOnce("once", once::incrementAndGet, 10);
        // A period of 0 must schedule nothing: the counter it shares with the one-shot task has to
        // end at exactly 1 after 200 ms.
        manager.scheduleRepeating("invalid", once::incrementAndGet, 0);
        Thread.sleep(200);
        assertEquals(1, once.get());
        // One more run may slip in if it had already started when cancel was called.
        assertTrue(repeats.get() <= afterCancel + 1);
    }

    @Test
    public void runOnUiThreadRunsAtOnceOnTheMainThreadAndIsPostedFromOthers() throws InterruptedException {
        AtomicBoolean direct = new AtomicBoolean();
        SdkManager.runOnUiThread(() -> direct.set(true));
        assertTrue(direct.get());

        AtomicBoolean posted = new AtomicBoolean();
        Thread thread = new Thread(() -> SdkManager.runOnUiThread(() -> posted.set(true)));
        thread.start();
        thread.join();
        // From another thread the runnable is only posted, so it runs only once the paused main
        // looper is idled.
        assertFalse(posted.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted.get());
    }
}
