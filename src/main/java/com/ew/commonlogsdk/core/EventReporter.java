/*
 * Collects analytics events for each app key, buffers them in memory, stores them in batches, and
 * uploads them from storage on timed heartbeats. Callers get one instance per app key through
 * getOrCreate. customEvent, loginEvent and onAppLaunch push records onto an in-memory queue, and a
 * 5-second repeating task moves up to 20 of them at a time into the record store. Once init has
 * fetched device ids and the init request succeeds, two heartbeats start: one reads type 1 records
 * and adapts its own period to queue load, the other reads type 0 (whitelisted) records on a fixed
 * faster period. Each upload signs a JSON array of events; on success the matching stored rows are
 * deleted and a cursor for each type moves forward, while atomic flags stop a second flush or
 * query of the same kind from starting.
 */
package com.ew.commonlogsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.ew.commonlogsdk.bean.EventRecord;
import com.ew.commonlogsdk.bean.NetworkChangeBroadcastReceiver;
import com.ew.commonlogsdk.bean.ReportConfig;
import com.ew.commonlogsdk.bean.ResponseData;
import com.ew.commonlogsdk.open.Callback;
import com.ew.commonlogsdk.open.DBCallback;
import com.ew.commonlogsdk.open.DidCallback;
import com.ew.commonlogsdk.open.EEventExtend;
import com.ew.commonlogsdk.open.EEventInitConfig;
import com.ew.commonlogsdk.open.EEventInstanceConfig;
import com.ew.commonlogsdk.open.EEventLoginConfig;
import com.ew.commonlogsdk.open.EEventSDK;
import com.ew.commonlogsdk.open.ExError;
import com.ew.commonlogsdk.open.ICommonLogSDK;
import com.ew.commonlogsdk.open.SimpleCallback;
import com.ew.commonlogsdk.util.AppUtils;
import com.ew.commonlogsdk.util.Base64;
import com.ew.commonlogsdk.util.CollectionUtil;
import com.ew.commonlogsdk.util.DeviceIds;
import com.ew.commonlogsdk.util.DeviceUtils;
import com.ew.commonlogsdk.util.EventJsonBuilder;
import com.ew.commonlogsdk.util.Logger;
import com.ew.commonlogsdk.util.Md5Util;
import com.ew.commonlogsdk.util.MemoryMonitor;
import com.ew.commonlogsdk.util.NetworkParams;
import com.ew.commonlogsdk.util.PrefsStore;
import com.ew.commonlogsdk.util.ResponseDecoder;
import com.ew.commonlogsdk.util.config.GlobalConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 核心上报类，每个 appkey 一个实例
 */
public class EventReporter implements ICommonLogSDK {

    private static final String TAG = Logger.makeTag("CoreOptimized");

    /**
     * Live instances keyed by app key; getOrCreate fills it, and fetchRemoteConfig looks up the
     * entry for this instance's own app key to add whitelist actions.
     */
    private static Map<String, EventReporter> instances = new ConcurrentHashMap<>();
    // ==================== 配置常量 ====================
    private static final int MAX_QUEUE_SIZE = 1000; // 队列最大容量
    /**
     * drainQueue moves at most this many records per flush, so a queue of 45 needs three flushes
     * (20, 20, then 5), each on a later trigger.
     */
    private static final int BATCH_SIZE = 20; // 批量大小
    /**
     * Also the period of the batch processor task, so the time rule in checkQueueThreshold is only
     * evaluated about this often.
     */
    private static final long BATCH_INTERVAL_MS = 5000; // 批量处理间隔 5秒
    private static final long DEFAULT_HEARTBEAT_MS = 10000; // 默认心跳间隔 10秒
    private static final long FAST_HEARTBEAT_MS = 3000; // 高频心跳 3秒
    private static final long SLOW_HEARTBEAT_MS = 30000; // 低频心跳30秒
    /**
     * Above this many queued records, adjustHeartbeatInterval switches to the fast heartbeat.
     */
    private static final int QUEUE_BUSY_THRESHOLD = 100; // 队列繁忙阈值
    /**
     * Below this many queued records, a heartbeat adjustment counts as a quiet round; more than
     * five in a row select the slow heartbeat.
     */
    private static final int LOW_QUEUE_THRESHOLD = 10; // 低队列阈值
    /* 状态控制 */
    private volatile boolean initializing;
    /**
     * initializing is set in doInit and cleared on success or on a failed init request.
     * initialized is set only by onInitSuccess and gates heartbeats, uploads and heartbeat tuning,
     * while events can still be queued and stored before it.
     */
    private volatile boolean initialized;
    private volatile boolean networkLost = false;
    /**
     * Holds the receiver registered by doInit; a non-null value means registration has already
     * happened.
     */
    private NetworkChangeBroadcastReceiver registeredReceiver;
    private Context context;
    /**
     * Per-instance store obtained with this instance's config; flushes insert into it and
     * heartbeats query and delete from it.
     */
    private DBManager recordStore;
    private ReportConfig sdkConfig = new ReportConfig();
    /**
     * Event ids whose records are created as type 0, and so are picked up by the just-in-time
     * heartbeat; filled from remote config or through setWhitelist.
     */
    private ArrayList<String> whitelist = new ArrayList<>();

    // ==================== 事件队列管理 ====================
    private final ConcurrentLinkedQueue<EventRecord> eventQueue = new ConcurrentLinkedQueue<>();
    /**
     * Tracks the queue length alongside eventQueue so size checks don't walk the linked queue;
     * every offer increments it and every successful poll in drainQueue decrements it.
     */
    private final AtomicInteger queueSize = new AtomicInteger(0);
    /**
     * Starts at construction time, so a small queue is first flushed by the time rule only after
     * BATCH_INTERVAL_MS has passed.
     */
    private final AtomicLong lastBatchTime = new AtomicLong(System.currentTimeMillis());
    /**
     * True while a batchSave task is queued or running; flushBatch claims it with compareAndSet
     * and the task's finally block releases it.
     */
    private final AtomicBoolean batchInFlight = new AtomicBoolean(false);

    // ==================== 上报控制 ====================
    private final AtomicBoolean normalCheckRunning = new AtomicBoolean(false);
    /**
     * Like normalCheckRunning for type 1, marks a query-and-upload cycle in progress for type 0
     * records; set by the check methods and released by uploadRecords on empty or failed results,
     * or by markRecordsReported after the rows are deleted.
     */
    private final AtomicBoolean jitCheckRunning = new AtomicBoolean(false);
    /**
     * Current period of the IntelligentHeartbeat task; only adjustHeartbeatInterval changes it,
     * and it reschedules the task when it does.
     */
    private volatile long heartbeatMs = DEFAULT_HEARTBEAT_MS;
    private final AtomicLong retryCount = new AtomicLong(0);
    /**
     * Counts consecutive quiet adjustments; reset to 0 whenever the queue is busy or in the normal
     * band.
     */
    private final AtomicInteger quietHeartbeatRounds = new AtomicInteger(0);

    // ==================== 性能监控 ====================
    private final AtomicInteger totalEvents = new AtomicInteger(0);
    private final AtomicInteger batchCount = new AtomicInteger(0);
    private final AtomicInteger successCount = new AtomicInteger(0);
    private final AtomicInteger failCount = new AtomicInteger(0);
    /**
     * Starts at 0, so the first batch processor tick always logs stats.
     */
    private final AtomicLong lastStatsTime = new AtomicLong(0);

    // ==================== 下标游标 ====================
    private volatile long normalCursor = 0L;
    /**
     * Store positions for each record type, passed to the query calls; markRecordsReported raises
     * each one to the highest id it deleted for that type.
     */
    private volatile long jitCursor = 0L;

    /**
     * Copies app key, secret and host, derives the signing key, opens storage and starts the batch
     * processor at once, so events queued before init are already stored every 5 seconds.
     */
    private EventReporter(Context context, EEventInstanceConfig instanceConfig) {
        this.context = context;
        this.sdkConfig.setAppkey(instanceConfig.getAppkey());
        this.sdkConfig.setAppsec(instanceConfig.getAppsec());
        this.sdkConfig.setHost(instanceConfig.getHost());

        // 生成签名密钥
        String appsec = instanceConfig.getAppsec();
        // Secrets shorter than 16 characters are right-padded with zeros. For example, "abc"
        // becomes "abc" followed by 13 zeros, because %013d formats 0 as thirteen zero digits.
        // Longer secrets are kept whole.
        if (appsec.length() < 16) {
            appsec = appsec + String.format("%0" + (16 - appsec.length()) + "d", 0);
        }
        // The sign key is the first 16 characters of the string form of the encoded padded secret;
        // if that string is shorter, the padded secret itself is used.
        String key = String.valueOf(Base64.encode(appsec.getBytes()));
        if (key.length() >= 16) {
            key = key.substring(0, 16);
        } else {
            key = appsec;
        }
        this.sdkConfig.setSignKey(key);

        this.initializing = false;
        this.initialized = false;

        initServices();
        scheduleBatchProcessor();
    }

    /**
     * Double-checked creation under a lock on EEventSDK.class, so concurrent callers for one app
     * key share one instance. A later call with an existing app key returns the first instance and
     * ignores the new context and config.
     */
    public static EventReporter getOrCreate(Context context, EEventInstanceConfig config) {
        String appkey = config.getAppkey();
        Logger.d(TAG, "appkey: " + appkey);
        if (instances == null) {
            instances = new HashMap<>();
        }
        if (instances.get(appkey) == null) {
            synchronized (EEventSDK.class) {
                if (instances.get(appkey) == null) {
                    EventReporter instance = new EventReporter(context, config);
                    instances.put(appkey, instance);
                }
            }
        }
        Logger.d(TAG, "CoreOptimized: " + instances.get(appkey) + " : " + appkey);
        return instances.get(appkey);
    }

    /**
     * 初始化类
     */
    private void initServices() {
        SdkManager.initSdk(context);
        Logger.init(context);
        recordStore = DBManager.getInstance(context, sdkConfig);
        Logger.d(TAG, sdkConfig.getAppkey() + " -- 预初始化完成");
    }

    /**
     * 调度批量处理器
     */
    private void scheduleBatchProcessor() {
        // Repeats every BATCH_INTERVAL_MS under a name that carries the app key, so each instance
        // has its own processor; exceptions are caught inside, so a failing tick is only logged.
        LogTaskManager.getInstance().scheduleRepeating(
            taskName("BatchProcessor"),
            new Runnable() {
                @Override
                public void run() {
                    try {
                        checkQueueThreshold();
                        logStatsIfDue();
                    } catch (Exception e) {
                        Logger.w(TAG, "批量处理异常: " + e.getMessage());
                    }
                }
            },
            BATCH_INTERVAL_MS
        );
        Logger.d(TAG, sdkConfig.getAppkey() + " -- 批量处理器启动完成，间隔: " + BATCH_INTERVAL_MS + "ms");
    }

    /**
     * 检查队列阈值并触发批量处理
     */
    private void checkQueueThreshold() {
        // Conditions are checked in order, and the first one that matches supplies the log reason.
        // For example, 5 queued records with 6000 ms since the last batch fail the size rule,
        // match the time rule, and start a flush.
        int currentSize = queueSize.get();
        long timeSinceLastBatch = System.currentTimeMillis() - lastBatchTime.get();
        
        boolean shouldProcess = false;
        String reason = "";
        
        // 条件1：队列达到批量大小
        if (currentSize >= BATCH_SIZE) {
            shouldProcess = true;
            reason = "队列达到批量大小: " + currentSize;
        }
        // 条件2：时间间隔达到阈值且队列有数据
        else if (timeSinceLastBatch >= BATCH_INTERVAL_MS && currentSize > 0) {
            shouldProcess = true;
            reason = "时间间隔达到: " + timeSinceLastBatch + "ms，队列大小: " + currentSize;
        }
        // 条件3：内存压力高时强制处理
        else if (MemoryMonitor.isMemoryPressure() && currentSize > 0) {
            // Memory pressure flushes any non-empty queue even before the interval has passed.
            shouldProcess = true;
            reason = "内存压力高，强制批量处理，队列大小: " + currentSize;
        }
        // 条件4：队列接近满时强制处理
        else if (currentSize > MAX_QUEUE_SIZE * 0.8) {
            shouldProcess = true;
            reason = "队列接近满: " + currentSize + "/" + MAX_QUEUE_SIZE;
        }
        
        if (shouldProcess) {
            flushBatch(reason);
        }
    }

    /**
     * 刷新批量数据
     */
    private void flushBatch(String reason) {
        // Only one flush runs at a time. A trigger that loses the compareAndSet is dropped rather
        // than queued, and the remaining records wait for a later trigger.
        if (!batchInFlight.compareAndSet(false, true)) {
            return; // 已有批量处理在进行中
        }
        
        LogTaskManager.getInstance().enqueue(new CallbackTask<>(
            taskName("batchSave"),
            new Callable<String>() {
                @Override
                public String call() throws Exception {
                    try {
                        // Only the in-memory queue is moved into storage here; uploads read
                        // records back from storage on the heartbeats.
                        List<EventRecord> batch = drainQueue();
                        if (!batch.isEmpty()) {
                            recordStore.insertRecords(batch, sdkConfig.getStorageKey());
                            batchCount.incrementAndGet();
                            // Updated only when something was stored, so an empty drain does not
                            // push back the time rule.
                            lastBatchTime.set(System.currentTimeMillis());
                        }
                    } finally {
                        // Released in finally, so a failed insert does not block every later
                        // flush.
                        batchInFlight.set(false);
                    }
                    return null;
                }
            },
            new SimpleCallback<String>() {
                @Override
                public void callback(String result) {
                    // Each completed flush also re-evaluates the heartbeat period from the new
                    // queue size.
                    adjustHeartbeatInterval();
                }
            }
        ));
    }

    /**
     * 从队列中取出批量数据
     */
    private List<EventRecord> drainQueue() {
        List<EventRecord> batch = new ArrayList<>();
        int count = 0;
        
        // Stops after 20 records or when the queue is empty; the null check covers the gap between
        // isEmpty and poll.
        while (count < BATCH_SIZE && !eventQueue.isEmpty()) {
            EventRecord record = eventQueue.poll();
            if (record != null) {
                batch.add(record);
                count++;
                // Decremented per polled record, so queueSize keeps matching what remains in
                // eventQueue.
                queueSize.decrementAndGet();
            }
        }
        
        return batch;
    }

    @Override
    public void customEvent(String eventId, EEventExtend eventExtend) {
        // Type 1 is the normal upload path; only whitelisted ids are raised to type 0.
        customEvent(eventId, eventExtend, 1);
    }

    @Override
    public void customEvent(String eventId, EEventExtend eventExtend, int type) {
        // 内存压力检查
        if (MemoryMonitor.isMemoryPressure()) {
            // Events are dropped, with only a log line, under memory pressure or when 1000 records
            // are already queued.
            Logger.w(TAG, "内存压力过高，拒绝新事件: " + eventId);
            return;
        }
        
        // 队列大小检查
        if (queueSize.get() >= MAX_QUEUE_SIZE) {
            Logger.w(TAG, "队列已满，拒绝新事件: " + eventId + ", 队列大小: " + queueSize.get());
            return;
        }
        
        Map<String, Object> eventInfo = new HashMap<>();
        // Extension values are attached only when present and non-empty.
        if (eventExtend != null && !eventExtend.getExtentMap().isEmpty()) {
            eventInfo.put("ev_extend", eventExtend.getExtentMap());
        }
        
        eventInfo.put("what", "event");
        eventInfo.put("action", eventId);
        long timestamp = System.currentTimeMillis();
        eventInfo.put("time", timestamp);
        eventInfo.put("version_code", AppUtils.getVersionCode(SdkManager.getContext()));
        eventInfo.put("version_name", AppUtils.getVersionName(SdkManager.getContext()));
        
        // Whitelisted ids override the caller's type with 0, which is the type the just-in-time
        // heartbeat queries.
        if (whitelist.contains(eventId)) {
            type = 0; // 白名单事件立即上报
        }

        EventRecord record = new EventRecord(null, timestamp, eventInfo, type);
        eventQueue.offer(record);
        int currentSize = queueSize.incrementAndGet();
        totalEvents.incrementAndGet();
        
        // 立即检查是否需要批量处理
        if (type == 0 || currentSize >= BATCH_SIZE) {
            // Type 0 events, or a queue reaching 20, run the threshold check at once instead of
            // waiting for the next 5-second tick.
            checkQueueThreshold();
        }
    }

    @Override
    public void loginEvent(EEventLoginConfig config) {
        // Login records skip customEvent's memory and capacity checks and always run the threshold
        // check; they are type 0 only when "login" is whitelisted.
        Map<String, Object> eventInfo = new HashMap<>();
        eventInfo.put("uid", config.getUserId());
        eventInfo.put("lg_is_new", config.getRegister());
        eventInfo.put("lg_register_time", config.getRegisterTime());
        eventInfo.put("what", "login");
        eventInfo.put("version_code", AppUtils.getVersionCode(SdkManager.getContext()));
        eventInfo.put("version_name", AppUtils.getVersionName(SdkManager.getContext()));
        
        long timestamp = System.currentTimeMillis();
        eventInfo.put("time", timestamp);
        int type = whitelist.contains("login") ? 0 : 1;
        EventRecord record = new EventRecord(null, timestamp, eventInfo, type);
        eventQueue.offer(record);
        queueSize.incrementAndGet();
        totalEvents.incrementAndGet();
        
        // 登录事件立即检查
        checkQueueThreshold();
    }

    /**
     * 初始化成功回调
     */
    private void onInitSuccess() {
        // Runs from the task scheduled by requestInit's success callback. Both heartbeats start
        // only here, so nothing is uploaded before the init request succeeds.
        this.initialized = true;
        this.initializing = false;
        Logger.d(TAG, sdkConfig.getAppkey() + " -- 初始化成功. hasInit: " + initialized + 
                ". isInitializing: " + initializing);
        
        // 启动智能上报调度
        scheduleIntelligentHeartbeat();
        scheduleJustInTimeHeartbeat();
        
        Logger.d(TAG, sdkConfig.getAppkey() + " -- 智能上报调度已启动");
    }

    /**
     * 调度智能心跳
     */
    private void scheduleIntelligentHeartbeat() {
        // The first schedule uses the current heartbeatMs; later period changes go through the
        // cancel and reschedule in adjustHeartbeatInterval.
        LogTaskManager.getInstance().scheduleRepeating(
            taskName("IntelligentHeartbeat"),
            new Runnable() {
                @Override
                public void run() {
                    try {
                        checkNormalRecords();
                        adjustHeartbeatInterval();
                    } catch (Exception e) {
                        Logger.w(TAG, "智能心跳异常: " + e.getMessage());
                    }
                }
            },
            heartbeatMs
        );
    }

    /**
     * 调度即时上报
     */
    private void scheduleJustInTimeHeartbeat() {
        // Uses the configured just-in-time period when it is positive, otherwise 3000 ms; this
        // period stays fixed once scheduled.
        long justInTimeMs = sdkConfig.getJitHeartbeatMs() > 0 ? 
            sdkConfig.getJitHeartbeatMs() : FAST_HEARTBEAT_MS;
            
        LogTaskManager.getInstance().scheduleRepeating(
            taskName("JustInTimeHeartbeat"),
            new Runnable() {
                @Override
                public void run() {
                    try {
                        checkJustInTimeRecords();
                    } catch (Exception e) {
                        Logger.w(TAG, "即时心跳异常: " + e.getMessage());
                    }
                }
            },
            justInTimeMs
        );
    }

    /**
     * 根据队列状态智能调整上报频率
     */
    private void adjustHeartbeatInterval() {
        // Does nothing before init, since no heartbeat has been scheduled yet.
        if (!initialized) return;
        
        try {
            int queueSizeNow = queueSize.get();
            String stats = LogTaskManager.getInstance().getDetailedStats();
            
            // 检查是否有队列拒绝
            boolean hasRejections = stats.contains("QueueReject") && !stats.contains("QueueReject: 0");
            
            // Rejections are detected from text: the stats must mention QueueReject and must not
            // contain "QueueReject: 0". For example, 150 queued records give 3000 ms and reset the
            // quiet count. With 5 queued records, the first five calls keep 10000 ms; the sixth
            // raises the count to 6, which is above 5, and selects 30000 ms.
            long newIntervalMs = DEFAULT_HEARTBEAT_MS;
            
            // 队列繁忙或有拒绝 -> 加快频率
            if (queueSizeNow > QUEUE_BUSY_THRESHOLD || hasRejections) {
                newIntervalMs = FAST_HEARTBEAT_MS;
                quietHeartbeatRounds.set(0);
            }
            // 队列空闲 -> 减慢频率
            else if (queueSizeNow < LOW_QUEUE_THRESHOLD) {
                if (quietHeartbeatRounds.incrementAndGet() > 5) {
                    newIntervalMs = SLOW_HEARTBEAT_MS;
                }
            }
            // 正常状态
            else {
                quietHeartbeatRounds.set(0);
            }
            
            // 调整调度间隔
            if (newIntervalMs != heartbeatMs) {
                // The task is cancelled by name and scheduled again with the same body, because
                // its period is fixed when it is scheduled; an unchanged period leaves the running
                // task alone.
                heartbeatMs = newIntervalMs;
                // 重新调度任务
                LogTaskManager.getInstance().cancelScheduled(taskName("IntelligentHeartbeat"));
                LogTaskManager.getInstance().scheduleRepeating(
                    taskName("IntelligentHeartbeat"),
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                checkNormalRecords();
                                adjustHeartbeatInterval();
                            } catch (Exception e) {
                                Logger.w(TAG, "智能心跳异常: " + e.getMessage());
                            }
                        }
                    },
                    heartbeatMs
                );
            }
        } catch (Exception e) {
            Logger.w(TAG, sdkConfig.getAppkey() + " -- 调整上报频率异常: " + e.getMessage());
        }
    }

    /**
     * 检查普通记录
     */
    private void checkNormalRecords() {
        // The flag is claimed here and released only by uploadRecords or markRecordsReported, so
        // heartbeats that overlap a pending cycle skip.
        if (!initialized) return;
        if (!normalCheckRunning.compareAndSet(false, true)) {
            return; // 已有检查在进行中
        }

        LogTaskManager.getInstance().enqueue(new CallbackTask<>(
            taskName("checkNormalRecords"),
            new Callable<List<EventRecord>>() {
                @Override
                public List<EventRecord> call() throws Exception {
                    // Reads type 1 records from the store, passing normalCursor as the position.
                    return recordStore.queryRecords(sdkConfig.getStorageKey(), 1, normalCursor);
                }
            },
            new SimpleCallback<List<EventRecord>>() {
                @Override
                public void callback(List<EventRecord> result) {
                    uploadRecords(result, "普通上报", normalCheckRunning);
                }
            }
        ));
    }

    /**
     * 检查即时记录
     */
    private void checkJustInTimeRecords() {
        // Scheduled only after init succeeds; the flag claimed here is released on the upload
        // path.
        if (!jitCheckRunning.compareAndSet(false, true)) {
            return; // 已有检查在进行中
        }

        LogTaskManager.getInstance().enqueue(new CallbackTask<>(
            taskName("checkJITRecords"),
            new Callable<List<EventRecord>>() {
                @Override
                public List<EventRecord> call() throws Exception {
                    // Asks for up to the configured just-in-time limit of type 0 records, or 50
                    // when that limit is not positive, passing jitCursor as the position.
                    int queryLimit = sdkConfig.getJitLimit() > 0 ? sdkConfig.getJitLimit() : 50;
                    return recordStore.queryRecordsWithLimit(
                        sdkConfig.getStorageKey(), 0, jitCursor, queryLimit);
                }
            },
            new SimpleCallback<List<EventRecord>>() {
                @Override
                public void callback(List<EventRecord> result) {
                    uploadRecords(result, "即时上报", jitCheckRunning);
                }
            }
        ));
    }

    /**
     * 统一的上报逻辑
     */
    private void uploadRecords(List<EventRecord> records, String type, AtomicBoolean runningFlag) {
        if (!initialized) return;
        
        // Empty results release the running flag right away, so the next heartbeat can query
        // again.
        if (CollectionUtil.isEmpty(records)) {
            if (runningFlag != null) {
                runningFlag.set(false);
            }
            return;
        }

        // On success the stored rows are deleted, and the flag is released after the deletion. On
        // error the rows stay in storage for a later heartbeat, and the flag is released at once.
        sendBatch(records, new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData result) {
                successCount.incrementAndGet();
                markRecordsReported(records, new DBCallback() {
                    @Override
                    public void finish(int outcome) {
                    }
                }, runningFlag);
            }

            @Override
            public void onError(ExError exError) {
                failCount.incrementAndGet();
                // A null error comes from sendBatch when buildPayload returns null.
                String errorMsg = exError != null ? exError.getMsg() : "未知错误";
                Logger.w(TAG, type + "失败: " + errorMsg);
                if (runningFlag != null) {
                    runningFlag.set(false);
                }
            }
        });
    }

    /**
     * 定期记录统计信息
     */
    private void logStatsIfDue() {
        // Called every 5 seconds by the batch processor; logs at most once per 60 seconds.
        long now = System.currentTimeMillis();
        long last = lastStatsTime.get();
        if (now - last > 60000) { // 1分钟
            lastStatsTime.set(now);
            logStats();
        }
    }
    
    /**
     * 记录详细统计信息
     */
    private void logStats() {
        // Each counter is read separately, so the line is a loose snapshot rather than one
        // consistent state.
        String stats = String.format(
            "CoreOptimized统计 - 总事件:%d, 队列:%d/%d, 批次:%d, 成功:%d, 失败:%d, 心跳:%dms",
            totalEvents.get(), queueSize.get(), MAX_QUEUE_SIZE, batchCount.get(),
            successCount.get(), failCount.get(), heartbeatMs
        );
        Logger.d(TAG, sdkConfig.getAppkey() + " -- " + stats);
        
        // TaskManager 统计
        String taskStats = LogTaskManager.getInstance().getDetailedStats();
        Logger.d(TAG, sdkConfig.getAppkey() + " -- TaskManager统计: " + taskStats);
    }
    
    /**
     * 获取当前统计信息
     */
    public String describeStats() {
        // Read-only snapshot; the processing field reflects batchInFlight.
        return String.format(
            "CoreOptimized{events=%d, queue=%d/%d, batches=%d, success=%d, fail=%d, heartbeat=%dms, processing=%s}",
            totalEvents.get(), queueSize.get(), MAX_QUEUE_SIZE, batchCount.get(), 
            successCount.get(), failCount.get(), heartbeatMs, batchInFlight.get() ? "是" : "否"
        );
    }

    @Override
    public void onDestroy() {
        // Starts at most one asynchronous flush of up to 20 records into storage; nothing is
        // uploaded directly here.
        flushPendingEvents();
    }
    
    @Override
    public void onResume() {
        // Before init only the batch processor runs, so a resume does nothing.
        if (initialized) {
            Logger.d(TAG, sdkConfig.getAppkey() + " -- 应用恢复，立即检查待上报数据");
            checkNormalRecords();
            // 同时检查队列
            checkQueueThreshold();
        }
    }
    
    @Override
    public String getTraceId() {
        // Generated once and cached on the config, so later calls return the same id.
        if (sdkConfig.getTraceId() == null) {
            sdkConfig.setTraceId(AppUtils.getTraceId());
        }
        return sdkConfig.getTraceId();
    }
    
    /**
     * 刷新待处理的事件
     */
    private void flushPendingEvents() {
        int pending = queueSize.get();
        // An empty queue skips the flush entirely.
        if (pending > 0) {
            Logger.d(TAG, sdkConfig.getAppkey() + " -- 强制处理队列中的" + pending + "条事件");
            flushBatch("应用销毁强制处理");
        }
    }
    
    @Override
    public void init(EEventInitConfig initConfig) {
        Logger.d(TAG, sdkConfig.getAppkey() + " -- start init");
        // A call after doInit has set initializing, or after success, returns here. A failed init
        // request clears initializing, so init can then be called again.
        if (this.initializing || this.initialized) {
            Logger.d(TAG, sdkConfig.getAppkey() + " -- 已经初始化");
            return;
        }

        // 设置基本参数
        sdkConfig.setMainChannel(initConfig.getMainChannel());
        sdkConfig.setSecondChannel(initConfig.getSecondChannel());
        sdkConfig.setGlobalDataParam(initConfig.getGlobalDataParam());
        sdkConfig.setExtendChannel(initConfig.getExtendChannel());

        if (initConfig.getEnvinfoMoreParam() != null) {
            sdkConfig.setEnvinfoMoreParams(initConfig.getEnvinfoMoreParam().getExtentMap());
        }
        if (initConfig.getEnvinfoParam() != null) {
            DeviceUtils.setDeviceParams(initConfig.getEnvinfoParam().getExtentMap());
            sdkConfig.setEnvinfoParams(initConfig.getEnvinfoParam().getExtentMap());
        }
        sdkConfig.setVersion(initConfig.getVersion());
        sdkConfig.setTraceId(getTraceId());
        // Saved after channels, environment params, version and trace id are set; device code, app
        // id and biz are set after this call.
        GlobalConfigStore.getInstance().saveConfig(sdkConfig);

        // If the device code setter fails, the device code falls back to an empty string; app id
        // and biz failures are only logged.
        if (initConfig.getDevicecode() != null) {
            try {
                sdkConfig.setDevicecode(initConfig.getDevicecode());
            } catch (Exception e) {
                sdkConfig.setDevicecode("");
            }
        }
        if (initConfig.getAppid() != null) {
            try {
                sdkConfig.setAppid(initConfig.getAppid());
            } catch (Exception e) {
                Log.d(TAG, "no appid");
            }
        }
        if (initConfig.getBiz() != null) {
            try {
                sdkConfig.setBiz(initConfig.getBiz());
            } catch (Exception e) {
                Log.d(TAG, "no biz");
            }
        }

        PrefsStore.putBoolean("isAgreePir", true);

        // With no OAID cached, init waits for the OAID and then the GAID before doInit, and only
        // this path schedules the outdated-record cleanup one second later. With an OAID present,
        // only the GAID is fetched.
        if (DeviceUtils.getOAID().equals("")) {
            DeviceUtils.fetchOaid(context, new DeviceUtils.OaidFinishListener() {
                @Override
                public void finish() {
                    // 延迟清理过期记录
                    LogTaskManager.getInstance().scheduleOnce(
                        taskName("clearOutdatedRecords"), 
                        new Runnable() {
                            @Override
                            public void run() {
                                clearOutdatedRecords();
                            }
                        }, 
                        1000
                    );
                    
                    String oaid = PrefsStore.getString("EEvent_NEW_OAID");
                    // A fetched OAID is passed to the config as a one-entry map keyed by its
                    // stored type.
                    if (!oaid.isEmpty()) {
                        Map<String, Object> map = new HashMap<>();
                        String type = PrefsStore.getString("EEvent_NEW_OAID_TYPE");
                        map.put(type, oaid);
                        Log.d(TAG, "save new oaid" + oaid);
                        sdkConfig.setEnvinfoMoreParams(map);
                    } else {
                        Log.d(TAG, " new oaid is null");
                    }
                    DeviceUtils.fetchGaid(context, new DeviceUtils.FinishListener() {
                        @Override
                        public void finish() {
                            doInit();
                        }
                    });
                }
            });
        } else {
            DeviceUtils.fetchGaid(context, new DeviceUtils.FinishListener() {
                @Override
                public void finish() {
                    doInit();
                }
            });
        }
    }

    private void doInit() {
        Logger.d(TAG, sdkConfig.getAppkey() + " -- doInit");

        // initializing is set here rather than in init, so it covers the network phase that starts
        // now.
        fetchClientIps();
        initializing = true;
        EventJsonBuilder.sdkReady = true;
        
        // 注册网络监听
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        NetworkChangeBroadcastReceiver networkReceiver = new NetworkChangeBroadcastReceiver(
            new NetworkChangeBroadcastReceiver.NetworkListener() {
                @Override
                public void onNetworkAvailable() {
                    // Network recovery after init triggers a normal-records check.
                    if (initialized) {
                        if (networkLost) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "网络可用，检查数据", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        checkNormalRecords();
                    }
                }
                
                @Override
                public void onNetworkLost() {
                }
            }
        );
        // Registered once, so an init retried after a failed request adds no second receiver.
        if (registeredReceiver == null) {
            registeredReceiver = networkReceiver;
            SdkManager.getContext().registerReceiver(networkReceiver, filter);
        }

        // Success of requestInit is what later schedules onInitSuccess.
        requestInit();
        fetchRemoteConfig();
        DeviceUtils.refreshIpAddress(context, 300000); //五分钟 刷新IP地址
    }

    /**
     * Builds two lookup requests. Each success stores the returned data on the config as the
     * client IPv4 or IPv6 address, and failures are only logged.
     */
    private void fetchClientIps() {
        // IPv4
        DomainRequest clientIpV4 = new DomainRequest();
        clientIpV4.addParam("v4ClientVersion", "1");
        clientIpV4.addParams(NetworkParams.CommonParams.getCommonParams());
        clientIpV4.addHeaders(NetworkParams.CommonParams.getCommonParams());
        clientIpV4.setCallback(new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData result) {
                sdkConfig.setIpv4(result.getData());
            }

            @Override
            public void onError(ExError exError) {
                Log.d(TAG, "获取的ipv4地址error： " + exError);
            }
        });
        clientIpV4.setDomain(sdkConfig.getIpv4Domain());

        // IPv6
        DomainRequest clientIpV6 = new DomainRequest();
        clientIpV6.addParam("v6ClientVersion", "1");
        clientIpV6.addParams(NetworkParams.CommonParams.getCommonParams());
        clientIpV6.addHeaders(NetworkParams.CommonParams.getCommonParams());
        clientIpV6.setCallback(new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData result) {
                sdkConfig.setIpv6(result.getData());
            }

            @Override
            public void onError(ExError exError) {
                Log.d(TAG, "获取的ipv6地址error： " + exError);
            }
        });
        clientIpV6.setDomain(sdkConfig.getIpv6Domain());
    }

    private void fetchRemoteConfig() {
        ConfigRequest configRequest = new ConfigRequest();
        configRequest.addParam("confVersion", "1");
        configRequest.addParams(NetworkParams.CommonParams.getCommonParams());
        configRequest.addHeaders(NetworkParams.CommonParams.getCommonParams());
        // The request body is the JSON object {"platform":"app"}.
        JSONObject json = new JSONObject();
        try {
            json.put("platform", "app");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        configRequest.setPayload(json.toString());
        configRequest.setCallback(new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData result) {
                try {
                    String response = result.getData();
                    // The decoded response must hold an hpActionConf object; any failure here ends
                    // processing silently.
                    String decodedResponse = ResponseDecoder.decodeResponse(response);
                    JSONObject jsonObject = new JSONObject(decodedResponse);
                    JSONObject hpActionConf = jsonObject.getJSONObject("hpActionConf");

                    // optInt yields 0 when a key is missing.
                    sdkConfig.setReportIntervalMs(hpActionConf.optInt("reportIntervalMs"));
                    sdkConfig.setQueueSize(hpActionConf.optInt("queueSize"));

                    JSONArray list = hpActionConf.optJSONArray("list");
                    // An empty list, or a matching entry with no actions, returns from the whole
                    // callback, so later entries are not read.
                    if (list == null || list.length() == 0) return;
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        String who = item.optString("who");
                        // Example: with app key k1 and list
                        // [{"who":"k1","actions":["pay","login"]}], "pay" and "login" are appended
                        // to this instance's whitelist, so those events become type 0.
                        if (who.equals(sdkConfig.getAppkey())) {
                            JSONArray actions = item.optJSONArray("actions");
                            if (actions == null || actions.length() == 0) return;

                            for (int j = 0; j < actions.length(); j++) {
                                instances.get(sdkConfig.getAppkey()).addWhitelistEntry(actions.get(j).toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onError(ExError exError) {
                // ignore
            }
        });
        configRequest.setDomain(sdkConfig.getHost());
    }

    private void requestInit() {
        TimeSyncRequest initApi = new TimeSyncRequest();
        initApi.addParam("init", "1");
        initApi.addParams(NetworkParams.CommonParams.getCommonParams());
        initApi.addHeaders(NetworkParams.CommonParams.getCommonParams());
        initApi.setCallback(new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData result) {
                // Server time goes to DeviceIdManager and the returned method to preferences
                // before onInitSuccess is scheduled one second later.
                DeviceIdManager.getInstance().setLastTime(result.getServerTime());
                PrefsStore.putInt(LogConstants.PreferenceKeys.lastMethodKey, result.getMethod());
                LogTaskManager.getInstance().scheduleOnce(
                    taskName("onInitSuccess"), 
                    new Runnable() {
                        @Override
                        public void run() {
                            onInitSuccess();
                        }
                    }, 
                    1000
                );
            }

            @Override
            public void onError(ExError exError) {
                // Clearing initializing lets a later init call retry.
                initializing = false;
                Logger.d(TAG, sdkConfig.getAppkey() + " -- InitApi error : " + exError.getMsg());
            }
        });
        initApi.setDomain(sdkConfig.getHost());
    }

    @Override
    public void getDid(DidCallback callback) {
        // When no OAID is cached, the callback runs only after the OAID fetch finishes.
        if (DeviceUtils.getOAID().equals("")) {
            DeviceUtils.fetchOaid(context, new DeviceUtils.OaidFinishListener() {
                @Override
                public void finish() {
                    String did = DeviceIds.getDeviceId(SdkManager.getContext());
                    callback.success(did);
                }
            });
        } else {
            String did = DeviceIds.getDeviceId(SdkManager.getContext());
            callback.success(did);
        }
    }
    
    @Override
    public String getDid() {
        // Returns the current id without waiting for any OAID fetch.
        return DeviceIds.getDeviceId(SdkManager.getContext());
    }
    
    @Override
    public void onAppLaunch() {
        recordAppLaunch();
    }
    
    /**
     * Startup records are type 1 and bypass the memory and capacity checks; the next flush trigger
     * stores them.
     */
    private void recordAppLaunch() {
        Log.d(TAG, "onAppLaunch");
        Map<String, Object> launch = new HashMap<>();
        launch.put("what", "startup");
        long now = System.currentTimeMillis();
        launch.put("time", now);
        launch.put("uid", "");
        launch.put("version_code", AppUtils.getVersionCode(SdkManager.getContext()));
        launch.put("version_name", AppUtils.getVersionName(SdkManager.getContext()));
        EventRecord startupRecord = new EventRecord(null, now, launch, 1);
        eventQueue.offer(startupRecord);
        queueSize.incrementAndGet();
        totalEvents.incrementAndGet();
    }

    private void sendBatch(List<EventRecord> recordBatch, Callback<ResponseData> callback) {
        // A null payload reports an error with a null ExError, which uploadRecords logs as
        // unknown.
        JSONArray payload = buildPayload(recordBatch);
        if (payload == null) {
            callback.onError(null);
            return;
        }
        
        AppInfoRequest appInfoRequest = new AppInfoRequest();
        appInfoRequest.addParam("c", 1);
        // The sign parameter is md5(md5(payload) + appsec), computed over the same payload string
        // that is sent.
        appInfoRequest.addParam("sign", signPayload(payload.toString()));
        appInfoRequest.setPayload(payload.toString());
        appInfoRequest.addHeaders(NetworkParams.CommonParams.getCommonParams());
        appInfoRequest.setCallback(callback);
        appInfoRequest.setDomain(sdkConfig.getHost());
    }

    private JSONArray buildPayload(List<EventRecord> recordBatch) {
        if (CollectionUtil.isEmpty(recordBatch)) {
            return null;
        }
        JSONArray payload = new JSONArray();
        for (EventRecord record : recordBatch) {
            // Each record's params are expanded into a full event object using this instance's
            // config.
            JSONObject object = EventJsonBuilder.buildEventJson(SdkManager.getContext(),
                    sdkConfig, record.getParams());
            try {
                // Objects without a who field get the app key.
                object.getString("who");
            } catch (JSONException e) {
                try {
                    object.put("who", sdkConfig.getAppkey());
                } catch (JSONException ex) {
                    Log.d(TAG, "-----未找到who----");
                }
            }
            try {
                JSONObject context = object.getJSONObject("context");
                JSONObject envinfo = context.getJSONObject("envinfo");
                // An empty envinfo rejects the whole batch, while a missing context or envinfo
                // drops only that record; if every record is dropped, the result is an empty
                // array, not null.
                if (envinfo.length() < 1) {
                    Log.d(TAG, "error---- ");
                    return null;
                }
            } catch (Exception e) {
                Log.d(TAG, "error " + e);
                continue;
            }
            payload.put(object);
        }
        return payload;
    }

    private String signPayload(String plainText) {
        String part1 = Md5Util.md5(plainText);
        return Md5Util.md5(part1 + sdkConfig.getAppsec());
    }

    private void markRecordsReported(List<EventRecord> recordBatch, DBCallback dbCallback, AtomicBoolean runningFlag) {
        if (CollectionUtil.isEmpty(recordBatch)) {
            return;
        }
        LogTaskManager.getInstance().enqueue(new CallbackTask<>(
            taskName("clearReported"),
            new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // Ids are split by type: type 0 rows are deleted from the secondary table and
                    // advance the jit cursor, other rows are deleted from the primary table and
                    // advance the normal cursor. Records without a positive id are skipped.
                    List<Long> normalIds = new ArrayList<>();
                    List<Long> jitIds = new ArrayList<>();
                    long nextNormalCursor = normalCursor;
                    long nextJitCursor = jitCursor;
                    for (EventRecord rec : recordBatch) {
                        if (rec == null || rec.getRecordId() == null || rec.getRecordId() <= 0) continue;
                        if (rec.getType() == 0) {
                            jitIds.add(rec.getRecordId());
                            nextJitCursor = Math.max(nextJitCursor, rec.getRecordId());
                        } else {
                            normalIds.add(rec.getRecordId());
                            nextNormalCursor = Math.max(nextNormalCursor, rec.getRecordId());
                        }
                    }
                    recordStore.deleteRecordsByIds(sdkConfig.getPrimaryTable(), normalIds);
                    recordStore.deleteRecordsByIds(sdkConfig.getSecondaryTable(), jitIds);
                    // Example: ids 7 and 9 of type 1 and id 12 of type 0, with cursors 5 and 10,
                    // delete [7,9] and [12] and move the cursors to 9 and 12. A type with no ids
                    // keeps its cursor.
                    if (!normalIds.isEmpty()) normalCursor = nextNormalCursor;
                    if (!jitIds.isEmpty()) jitCursor = nextJitCursor;
                    return 1;
                }
            },
            new SimpleCallback<Integer>() {
                @Override
                public void callback(Integer result) {
                    try {
                        dbCallback.finish(result);
                    } finally {
                        // The flag is released even if the caller's callback throws.
                        if (runningFlag != null) {
                            runningFlag.set(false);
                        }
                    }
                }
            }
        ));
    }

    @Override
    public void setHost(String host) {
        this.sdkConfig.setHost(host);
    }

    public void setOaid(String oaid, String type) {
        DeviceUtils.cacheOaid(oaid, type);
    }

    public ArrayList<String> getWhitelist() {
        // Returns the live list, so changes made by callers change which events become type 0.
        return whitelist;
    }

    public void setWhitelist(ArrayList<String> whitelist) {
        // Replaces the list reference that later event checks use.
        this.whitelist = whitelist;
    }
    
    public void addWhitelistEntry(String eventId) {
        this.whitelist.add(eventId);
    }

    private void clearOutdatedRecords() {
        // The cutoff is the current time minus the retention period; it is applied to the primary
        // table under this instance's storage key.
        final long cutoffMillis = System.currentTimeMillis() - LogConstants.RetentionConfig.retentionMillis;
        LogTaskManager.getInstance().enqueue(new CallbackTask<>(
            taskName("clearOutdated"),
            new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return recordStore.deleteRecords(sdkConfig.getPrimaryTable(), cutoffMillis, sdkConfig.getStorageKey());
                }
            },
            new SimpleCallback<Integer>() {
                @Override
                public void callback(Integer result) {
                    // Cleanup completed
                }
            }
        ));
    }

    private String taskName(String operation) {
        // Appending the app key keeps task names distinct per instance; for example,
        // "IntelligentHeartbeat" with key k1 becomes "IntelligentHeartbeatk1", which is the name
        // cancelScheduled uses to find the right task.
        return operation + sdkConfig.getAppkey();
    }
}
