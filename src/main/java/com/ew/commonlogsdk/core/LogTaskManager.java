/*
 * Runs callback tasks in the background and delivers each result on the Android main thread.
 * enqueue puts a task on a bounded queue, and a drain loop on the dispatch pool passes queued
 * tasks to the worker pool. A monitor on the dispatch pool waits up to 8 s for each worker future,
 * counts success or failure and posts the result to the main Looper. One lazily built instance
 * holds the shared atomic counters and a map of pending futures that a periodic sweep prunes. A
 * scheduler runs named repeating or one-shot jobs, and shutdown stops all three pools.
 */
package com.ew.commonlogsdk.core;

import android.os.Handler;
import android.os.Looper;

import com.ew.commonlogsdk.util.Logger;
import com.ew.commonlogsdk.util.MemoryMonitor;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LogTaskManager {

    private static final String TAG = Logger.makeTag("EEventTaskManager");

    /**
     * Holds at most queueCapacity waiting tasks, and offer fails instead of blocking once it is
     * full.
     */
    private final BlockingQueue<CallbackTask> taskQueue;
    /**
     * Both pools use CallerRunsPolicy, so once all their threads are busy and their bounded queue
     * is full, the thread that submits the job runs it itself. Threads beyond the two core ones
     * start only after that queue is full.
     */
    private final ExecutorService workerExecutor;
    private final ExecutorService dispatchExecutor;
    private final ScheduledExecutorService scheduler;
    /**
     * Maps each task id to its current ScheduledFuture. An id has one entry at a time, because
     * scheduling an id first cancels the earlier job under it.
     */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    /**
     * Bound to the main Looper, so any callback posted through it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps each submitted worker future to its submit time in ms. monitorFuture and
     * sweepStaleFutures remove entries, and the map's size caps new submissions at
     * maxPendingFutures.
     */
    private final ConcurrentHashMap<Future<?>, Long> pendingFutures = new ConcurrentHashMap<>();
    /**
     * True while a drainQueue run is queued or running, and compareAndSet on it keeps enqueue from
     * starting a second drain loop while one is pending.
     */
    private final AtomicBoolean drainScheduled = new AtomicBoolean(false);

    /**
     * The field is volatile so that double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile LogTaskManager instance;
    private static final int queueCapacity = 1000;

    /**
     * The dispatch and worker pools both use these values: 2 core threads, up to 10 threads, and
     * extra idle threads end after 30 s.
     */
    private static final int corePoolSize = 2;
    private static final int maxPoolSize = 10;
    private static final long keepAliveSeconds = 30;

    // 任务超时时间
    private static final long futureTimeoutMillis = 8000; // 8秒超时

    // 最大待处理Future数量
    private static final int maxPendingFutures = 800;

    /**
     * totalCount grows on each non-null enqueue before any check. failedCount also takes in the
     * memory, queue and timeout rejections that are counted separately below. So success plus
     * failed can stay below total while tasks are still queued or running.
     */
    private final AtomicInteger totalCount = new AtomicInteger(0);
    private final AtomicInteger failedCount = new AtomicInteger(0);
    private final AtomicInteger successCount = new AtomicInteger(0);
    private final AtomicInteger memRejectCount = new AtomicInteger(0);
    private final AtomicInteger queueRejectCount = new AtomicInteger(0);
    private final AtomicInteger timeoutCount = new AtomicInteger(0);

    private LogTaskManager() {
        // 初始化队列
        this.taskQueue = new LinkedBlockingQueue<>(queueCapacity);

        // 工作线程池 - 自定义ThreadFactory以设置线程名称
        ThreadFactory workerThreadFactory = new ThreadFactory() {
            // This factory is shared by the worker and dispatch pools, so threads of both are
            // named LogTask-N from one counter. They are daemon threads one step below normal
            // priority.
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "LogTask-" + threadCounter.getAndIncrement());
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        };

        // 工作线程池 - 执行实际任务
        this.workerExecutor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(500),
                workerThreadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        // 分发线程池 - 负责从队列取任务并分发
        this.dispatchExecutor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000),
                workerThreadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        // 定时任务线程池
        ThreadFactory schedulerThreadFactory = new ThreadFactory() {
            // Scheduler threads are named LogScheduler-N from their own counter, with the same
            // daemon and priority settings.
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "LogScheduler-" + threadCounter.getAndIncrement());
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        };

        // These three threads run the stale-future sweep and every job from scheduleRepeating and
        // scheduleOnce.
        this.scheduler = Executors.newScheduledThreadPool(3, schedulerThreadFactory);

        // The sweep starts inside the constructor, so it runs as soon as the instance exists.
        startCleanup();
    }

    /**
     * The instance is built on the first call, and every later call returns the same one, even
     * after shutdown.
     */
    public static LogTaskManager getInstance() {
        if (instance == null) {
            synchronized (LogTaskManager.class) {
                if (instance == null) {
                    instance = new LogTaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取分发线程池
     */
    public ExecutorService getDispatchExecutor() {
        return dispatchExecutor;
    }

    /**
     * 提交任务到队列
     */
    public void enqueue(CallbackTask task) {
        if (task == null) {
            Logger.w(TAG, "Task is null, ignoring");
            return;
        }

        totalCount.incrementAndGet();

        // 内存压力检查
        if (MemoryMonitor.isMemoryPressure()) {
            Logger.w(TAG, "Memory pressure detected, discarding task. Memory: " + describeMemory());
            failedCount.incrementAndGet();
            memRejectCount.incrementAndGet();
            return;
        }

        // 队列容量检查
        if (taskQueue.size() >= queueCapacity * 0.9) { // 90%容量预警
            // 触发额外处理
            if (drainScheduled.compareAndSet(false, true)) {
                dispatchExecutor.execute(this::drainQueue);
            }

            scheduleExtraDrain();
        }

        // 尝试加入队列
        if (!taskQueue.offer(task)) {
            Logger.w(TAG, "Task queue is full (size: " + taskQueue.size() + "), discarding task. Pending futures: " + pendingFutures.size());
            failedCount.incrementAndGet();
            queueRejectCount.incrementAndGet();
            return;
        }

        // 触发处理
        if (drainScheduled.compareAndSet(false, true)) {
            dispatchExecutor.execute(this::drainQueue);
        }
    }

    /**
     * 队列处理循环
     */
    private void drainQueue() {
        try {
            int processedCount = 0;
            long lastYieldTime = System.currentTimeMillis();

            // Polls until the queue looks empty. A task added after this check is picked up by the
            // re-check in finally.
            while (!taskQueue.isEmpty() && !Thread.currentThread().isInterrupted()) {
                // poll returns null when another drainer took the last task after the isEmpty
                // check, and the loop then checks the queue again.
                CallbackTask task = taskQueue.poll();
                if (task == null) continue;

                // 提交任务到工作线程
                submitTask(task);
                processedCount++;

                // 每处理50个任务或100ms后做一次让步
                if (processedCount % 50 == 0 ||
                        (System.currentTimeMillis() - lastYieldTime) > 100) {
                    Thread.sleep(1); // 让出CPU
                    lastYieldTime = System.currentTimeMillis();
                }

                // 队列积压处理
                if (taskQueue.size() > 100 && processedCount % 20 == 0) {
                    scheduleExtraDrain();
                }
            }

        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared and ends this run, and finally still
            // reschedules a drain if work remains.
            Thread.currentThread().interrupt();
            Logger.w(TAG, "Queue processing interrupted");
        } catch (Exception e) {
            Logger.e(TAG, "Error processing queue", e);
        } finally {
            // The flag is cleared before the re-check. An enqueue whose compareAndSet failed while
            // this loop was ending would otherwise leave its task with no drain scheduled.
            drainScheduled.set(false);

            // 如果此时队列还有任务，重新触发处理
            if (!taskQueue.isEmpty() && drainScheduled.compareAndSet(false, true)) {
                dispatchExecutor.execute(this::drainQueue);
            }
        }
    }

    /**
     * 额外的队列处理器（用于积压情况）
     */
    private void scheduleExtraDrain() {
        // With 200 or fewer queued tasks this does nothing. Above that, each call adds one
        // drainBatch run next to the main loop.
        if (taskQueue.size() > 200) {
            dispatchExecutor.execute(this::drainBatch);
        }
    }

    /**
     * 批量处理任务
     */
    private void drainBatch() {
        // 批量处理一定数量的任务
        int batchSize = 10;
        // Each pass polls at most 10 times, empty polls included, and stops at the first
        // exception.
        int processed = 0;

        while (processed < batchSize && !taskQueue.isEmpty()) {
            try {
                CallbackTask task = taskQueue.poll();
                if (task != null) {
                    submitTask(task);
                }
            } catch (Exception e) {
                Logger.w(TAG, "Additional processor error", e);
                break;
            }
            processed++;
        }
    }

    /**
     * 提交任务到工作线程池
     */
    private void submitTask(CallbackTask task) {
        // 检查待处理Future数量
        if (pendingFutures.size() >= maxPendingFutures) {
            Logger.w(TAG, "Too many pending futures, skipping task");
            failedCount.incrementAndGet();
            return;
        }

        Future<?> future = null;
        try {
            // If the worker pool is saturated, CallerRunsPolicy runs the task right here on the
            // dispatch thread, so submit returns a future that has already finished.
            future = workerExecutor.submit(task);
            pendingFutures.put(future, System.currentTimeMillis());

            // 启动监控
            Future<?> submitted = future;
            // Each monitor holds a dispatch thread for up to futureTimeoutMillis while it waits on
            // the future.
            dispatchExecutor.execute(() -> monitorFuture(submitted, task));

        } catch (Exception e) {
            Logger.e(TAG, "Failed to submit task", e);
            failedCount.incrementAndGet();
            // 确保Future被清理
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    /**
     * 监控Future执行状态
     */
    private void monitorFuture(Future<?> future, CallbackTask task) {
        try {
            // Blocks this dispatch thread for at most 8000 ms.
            Object result = future.get(futureTimeoutMillis, TimeUnit.MILLISECONDS);
            // Success is counted as soon as the future finishes, before the callback runs. The
            // callback is then posted to the main thread, where deliverResult catches its
            // exceptions.
            successCount.incrementAndGet();

            // 在主线程回调
            mainHandler.post(() -> deliverResult(task, result));

        } catch (TimeoutException e) {
            Logger.w(TAG, "Task timeout after " + futureTimeoutMillis + "ms, Memory: " + describeMemory());
            // cancel(true) interrupts the worker thread that is running the task, if there is one.
            future.cancel(true);
            failedCount.incrementAndGet();
            timeoutCount.incrementAndGet();

        } catch (Exception e) {
            // Covers an exception thrown by the task, a cancelled future and an interrupt of this
            // monitor thread.
            Logger.w(TAG, "Task execution error: " + e.getMessage());
            failedCount.incrementAndGet();

        } finally {
            // Removing the entry here keeps pendingFutures under the submit cap, and the sweep
            // only catches entries that were left behind.
            pendingFutures.remove(future);
            // 确保Future被正确清理
            if (!future.isDone()) {
                future.cancel(true);
            }
        }
    }

    /**
     * 在主线程传递结果
     */
    private static void deliverResult(CallbackTask task, Object result) {
        // This runs on the main thread, and a callback that throws is logged so the exception does
        // not reach the main Looper.
        try {
            task.notifyCallback(result);
        } catch (Exception e) {
            Logger.e(TAG, "Callback error", e);
        }
    }

    /**
     * 描述内存使用情况
     */
    private String describeMemory() {
        // Sizes are whole MB after integer division. Example: max 256 MB, total 128 MB and free 32
        // MB give used 96 and "96MB/256MB (37.5%), Free: 32MB".
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory() / (1024 * 1024);
        long total = runtime.totalMemory() / (1024 * 1024);
        long free = runtime.freeMemory() / (1024 * 1024);
        long used = total - free;

        return String.format("%dMB/%dMB (%.1f%%), Free: %dMB",
                used, maxMemory, (double) used / maxMemory * 100, free);
    }

    /**
     * 启动清理任务
     */
    private void startCleanup() {
        // The sweep runs on the scheduler every 30 s, so no dispatch thread is held for it.
        scheduler.scheduleWithFixedDelay(this::sweepStaleFutures, 30000, 30000, TimeUnit.MILLISECONDS);
    }

    /**
     * 定期清理无效Future
     */
    private void cleanupLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(30000); // 每30秒清理一次

                sweepStaleFutures();

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                Logger.e(TAG, "Cleanup task error", e);
            }
        }
    }

    /**
     * 清理过期和无效的Future
     */
    private void sweepStaleFutures() {
        long currentTime = System.currentTimeMillis();
        int removed = 0;

        // ConcurrentHashMap allows removal while its entry set is being iterated, so entries are
        // removed in place.
        for (Map.Entry<Future<?>, Long> entry : pendingFutures.entrySet()) {
            Future<?> future = entry.getKey();
            long submitTime = entry.getValue();

            // 检查是否已完成或超过60秒
            if (future.isDone() || (currentTime - submitTime) > 60000) {
                pendingFutures.remove(future);

                // 确保Future被清理
                if (!future.isDone()) {
                    future.cancel(true);
                }

                removed++;
            }
        }

        if (removed > 0) {
            Logger.d(TAG, "Cleaned " + removed + " futures, pending: " + pendingFutures.size());
        }
    }

    /**
     * 获取统计信息
     */
    public String getStats() {
        return String.format("Total: %d, Success: %d, Failed: %d, Queue: %d, Pending: %d",
                totalCount.get(),
                successCount.get(),
                failedCount.get(),
                taskQueue.size(),
                pendingFutures.size());
    }

    /**
     * 获取详细统计
     */
    public String getDetailedStats() {
        int total = totalCount.get();
        int success = successCount.get();
        int failed = failedCount.get();
        // Both rates are percentages of total, and are 0 when nothing has been enqueued. Example:
        // 200 total, 150 successes and 50 failures give 75.0% and 25.0%. The two rates need not
        // add up to 100 while tasks are pending.
        double successRate = total > 0 ? (double) success / total * 100 : 0;
        double failureRate = total > 0 ? (double) failed / total * 100 : 0;

        return String.format("Total: %d, Success: %d(%.1f%%), Failed: %d(%.1f%%), Queue: %d, Pending: %d, MemReject: %d, QueueReject: %d, Timeout: %d, Scheduled: %d",
                total,
                success, successRate,
                failed, failureRate,
                taskQueue.size(),
                pendingFutures.size(),
                memRejectCount.get(),
                queueRejectCount.get(),
                timeoutCount.get(),
                scheduledTasks.size());
    }

    /**
     * 调度定时任务 - 支持固定间隔重复执行
     */
    public void scheduleRepeating(String taskId, Runnable task, long intervalMillis) {
        // A null id or task, or an interval of zero or less, is logged and ignored.
        if (taskId == null || task == null || intervalMillis <= 0) {
            Logger.w(TAG, "Invalid parameters for scheduling task: " + taskId);
            return;
        }

        // 取消已存在的同名任务
        cancelScheduled(taskId);

        // Example: with an interval of 5000 ms the first run starts 5000 ms after this call, and a
        // run that takes 2000 ms puts the next start 7000 ms after the previous one. An Exception
        // from task is logged inside the wrapper and does not stop later runs.
        try {
            // 使用固定延迟调度 - 任务执行完成后等待间隔时间再执行下一次
            ScheduledFuture<?> scheduledFuture = scheduler.scheduleWithFixedDelay(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    Logger.e(TAG, "Scheduled task error: " + taskId, e);
                }
            }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);

            // The entry stays until cancelScheduled removes it.
            scheduledTasks.put(taskId, scheduledFuture);
            Logger.d(TAG, "Scheduled repeating task: " + taskId + ", interval: " + intervalMillis + "ms");

        } catch (Exception e) {
            Logger.e(TAG, "Failed to schedule task: " + taskId, e);
        }
    }

    /**
     * 调度延迟任务 - 执行一次
     */
    public void scheduleOnce(String taskId, Runnable task, long delayMillis) {
        // A delay of 0 is accepted and runs as soon as a scheduler thread is free, while a
        // negative delay is rejected.
        if (taskId == null || task == null || delayMillis < 0) {
            Logger.w(TAG, "Invalid parameters for scheduling once task: " + taskId);
            return;
        }

        // 取消已存在的同名任务
        cancelScheduled(taskId);

        try {
            // The finally block removes this id's entry after the run, whether or not task threw.
            ScheduledFuture<?> scheduledFuture = scheduler.schedule(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    Logger.e(TAG, "Scheduled once task error: " + taskId, e);
                } finally {
                    // 任务执行完成后自动移除
                    scheduledTasks.remove(taskId);
                }
            }, delayMillis, TimeUnit.MILLISECONDS);

            scheduledTasks.put(taskId, scheduledFuture);
            Logger.d(TAG, "Scheduled once task: " + taskId + ", delay: " + delayMillis + "ms");

        } catch (Exception e) {
            Logger.e(TAG, "Failed to schedule once task: " + taskId, e);
        }
    }

    /**
     * 取消指定的定时任务
     */
    public boolean cancelScheduled(String taskId) {
        if (taskId == null) return false;

        ScheduledFuture<?> scheduledFuture = scheduledTasks.remove(taskId);
        if (scheduledFuture != null) {
            // cancel(false) lets a run that has already started finish without an interrupt and
            // only stops later runs. It returns false if the job had already completed.
            boolean cancelled = scheduledFuture.cancel(false);
            Logger.d(TAG, "Cancelled scheduled task: " + taskId + ", success: " + cancelled);
            return cancelled;
        }
        return false;
    }

    /**
     * 取消所有定时任务
     */
    public void cancelAllScheduled() {
        int cancelledCount = 0;
        // Iterating the key set while cancelScheduled removes entries is allowed for
        // ConcurrentHashMap. The count includes only jobs that cancel reported as cancelled.
        for (String taskId : scheduledTasks.keySet()) {
            if (cancelScheduled(taskId)) {
                cancelledCount++;
            }
        }
        Logger.d(TAG, "Cancelled all scheduled tasks, count: " + cancelledCount);
    }

    /**
     * 获取定时任务状态信息
     */
    public String getScheduledSummary() {
        int activeCount = 0;
        int cancelledCount = 0;

        // Any done future, whether cancelled or finished, counts as completed. Entries already
        // removed by cancelScheduled or by a finished scheduleOnce job are not counted at all.
        for (ScheduledFuture<?> future : scheduledTasks.values()) {
            if (future.isDone()) {
                cancelledCount++;
            } else {
                activeCount++;
            }
        }

        return String.format("Scheduled tasks - Active: %d, Completed: %d, Total: %d",
                activeCount, cancelledCount, scheduledTasks.size());
    }


    /**
     * 关闭管理器
     */
    public void shutdown() {
        Logger.i(TAG, "Shutting down CommonLogTaskManager");

        // 取消所有定时任务
        cancelAllScheduled();

        // 清理队列
        taskQueue.clear();

        // 取消所有Future
        for (Future<?> future : pendingFutures.keySet()) {
            // Futures are cancelled with interruption before the pools stop, so running workers
            // get an interrupt first.
            future.cancel(true);
        }
        pendingFutures.clear();

        // 关闭线程池
        workerExecutor.shutdown();
        dispatchExecutor.shutdown();
        // After this, the CallerRunsPolicy of the two pools silently drops new work, and
        // getInstance keeps returning this stopped manager.
        scheduler.shutdown();

        // 等待线程池关闭
        try {
            // Each pool gets up to 5 s, so this can block for about 15 s before forcing a stop. An
            // interrupt forces all three pools at once and restores the interrupt flag.
            if (!workerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                workerExecutor.shutdownNow();
            }
            if (!dispatchExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                dispatchExecutor.shutdownNow();
            }
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            workerExecutor.shutdownNow();
            dispatchExecutor.shutdownNow();
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }

        Logger.i(TAG, "Shutdown complete. Final stats: " + getDetailedStats() + ", " + getScheduledSummary());
    }
}
