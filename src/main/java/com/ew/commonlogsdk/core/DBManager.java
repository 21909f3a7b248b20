/*
 * Shares one SQLite database handle per app key and wraps DbHelper's insert, query, delete and
 * status-update calls. The handle opens on the first outstanding openDatabase and closes when the
 * matching closeDatabase brings the count back to zero. Each public data method pairs openDatabase
 * with closeDatabase in a finally block. When opening fails, it returns 0 or an empty list
 * instead. Instances live in a ConcurrentHashMap created and filled under double-checked locking
 * on the class.
 */
package com.ew.commonlogsdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ew.commonlogsdk.bean.EventRecord;
import com.ew.commonlogsdk.bean.LogRecord;
import com.ew.commonlogsdk.bean.ReportConfig;
import com.ew.commonlogsdk.util.CollectionUtil;
import com.ew.commonlogsdk.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DBManager {
    private static final String TAG = Logger.makeTag("DBManager");
    /**
     * Volatile so that a thread seeing a non-null map also sees it fully constructed.
     */
    private static volatile Map<String, DBManager> instances;

    /**
     * Counts openDatabase calls not yet matched by closeDatabase. It is only changed inside the
     * synchronized open/close methods.
     */
    private final AtomicInteger refCount = new AtomicInteger();
    private volatile SQLiteDatabase database;
    private DbHelper helper;

    private DBManager(Context context, ReportConfig config) {
        this.helper = new DbHelper(context, config);
    }

    public static DBManager getInstance(Context context, ReportConfig config) {
        // Instances are keyed only by the app key, so a later call with the same key but another
        // context or config gets the existing instance and its arguments are ignored.
        String key = config.getAppkey();
        if (instances == null) {
            synchronized (DBManager.class) {
                if (instances == null) {
                    instances = new ConcurrentHashMap<>();
                }
            }
        }
        DBManager instance = instances.get(key);
        if (instance == null) {
            // Checks again under the lock so that two threads racing on one key create a single
            // instance.
            synchronized (DBManager.class) {
                instance = instances.get(key);
                if (instance == null) {
                    instance = new DBManager(context, config);
                    instances.put(key, instance);
                }
            }
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Only the transition from 0 to 1 opens the database. Later callers reuse the open handle.
        int current = refCount.incrementAndGet();
        if (current == 1) {
            try {
                database = helper.getWritableDatabase();
            } catch (Exception e) {
                // Undoes the increment so the count stays at zero and the next call tries to open
                // again. The caller gets a null database.
                refCount.decrementAndGet();
                Logger.e(TAG, "打开数据库失败", e);
            }
        }
        return database;
    }

    public synchronized void closeDatabase() {
        // Two opens followed by two closes go 2, 1, 0. Only the last close shuts the handle. The
        // finally block clears the field even if close throws, so the next open reopens it.
        int current = refCount.decrementAndGet();
        if (current == 0 && database != null) {
            try {
                database.close();
            } catch (Exception e) {
                Logger.e(TAG, "关闭数据库失败", e);
            } finally {
                database = null;
            }
        }
    }

    public int deleteRecords(String tableName, long maxTimestamp, String encryptionKey) {
        SQLiteDatabase db = openDatabase();
        // No closeDatabase on this path, because a failed openDatabase already undid its own
        // increment.
        if (db == null) {
            Logger.e(TAG, "数据库未打开，无法删除记录");
            return 0;
        }
        try {
            // Collects the ids of the records older than maxTimestamp first, then deletes only
            // those ids. Returns 0 when nothing matches.
            List<LogRecord> records = helper.queryRecords(db, maxTimestamp, null, encryptionKey, 1, 0L);
            // Null records and ids of 0 or below are dropped before deleting.
            List<Long> ids = extractIds(records);
            if (CollectionUtil.isEmpty(ids)) {
                return 0;
            }
            return helper.deleteByIds(tableName, db, ids);
        } finally {
            closeDatabase();
        }
    }

    public int deleteRecordsByIds(String tableName, List<Long> ids) {
        // Empty input returns before opening, so the reference count is not touched.
        if (CollectionUtil.isEmpty(ids)) {
            return 0;
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            Logger.e(TAG, "数据库未打开，无法删除记录");
            return 0;
        }
        try {
            return helper.deleteByIds(tableName, db, ids);
        } finally {
            closeDatabase();
        }
    }

    public List<EventRecord> queryRecords(String encryptionKey, int dataSource, long afterId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            Logger.e(TAG, "数据库未打开，无法获取记录");
            return new ArrayList<>();
        }
        try {
            // The same as queryRecordsWithLimit, but with the limit fixed at 10.
            List<LogRecord> records = helper.queryRecords(db, null, 10, encryptionKey, dataSource, afterId);
            // Rows that EventRecord.fromRecord maps to null are skipped, so the result can be
            // shorter than the rows read.
            return convertToLogs(records);
        } finally {
            closeDatabase();
        }
    }

    public List<EventRecord> queryRecordsWithLimit(String encryptionKey, int dataSource, long afterId, int limit) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            Logger.e(TAG, "数据库未打开，无法获取记录");
            return new ArrayList<>();
        }
        try {
            List<LogRecord> records = helper.queryRecords(db, null, limit, encryptionKey, dataSource, afterId);
            return convertToLogs(records);
        } finally {
            closeDatabase();
        }
    }

    public List<Long> insertRecords(List<EventRecord> logs, String encryptionKey) {
        if (CollectionUtil.isEmpty(logs)) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            Logger.e(TAG, "数据库未打开，无法保存记录");
            return new ArrayList<>();
        }
        try {
            // Copies type, params, timestamp and extra into new LogRecords. The ids returned come
            // from DbHelper.insertRecords.
            List<LogRecord> records = toRecords(logs);
            return helper.insertRecords(db, records, encryptionKey);
        } finally {
            closeDatabase();
        }
    }

    public int resetStatus(List<Long> ids) {
        // Sets status 0 through updateStatus.
        return updateStatus(ids, 0);
    }

    public int updateStatus(List<Long> ids, Integer newStatus) {
        if (CollectionUtil.isEmpty(ids)) {
            return 0;
        }
        // Keeps only non-null ids of at least 1: [null, 0, 5, 7] becomes [5, 7].
        List<Long> validIds = new ArrayList<>();
        for (Long id : ids) {
            if (id != null && id >= 1L) {
                validIds.add(id);
            }
        }

        SQLiteDatabase db = openDatabase();
        if (db == null) {
            Logger.e(TAG, "数据库未打开，无法更新状态");
            return 0;
        }
        try {
            return helper.markUploaded(db, validIds, newStatus);
        } finally {
            closeDatabase();
        }
    }

    private List<EventRecord> convertToLogs(List<LogRecord> records) {
        List<EventRecord> logs = new ArrayList<>();
        if (records == null) {
            return logs;
        }
        for (LogRecord record : records) {
            EventRecord log = EventRecord.fromRecord(record);
            if (log != null) {
                logs.add(log);
            }
        }
        return logs;
    }

    private List<Long> extractIds(List<LogRecord> records) {
        List<Long> ids = new ArrayList<>();
        if (records == null) {
            return ids;
        }
        for (LogRecord record : records) {
            if (record != null && record.getId() > 0L) {
                ids.add(record.getId());
            }
        }
        return ids;
    }

    private List<LogRecord> toRecords(List<EventRecord> logs) {
        List<LogRecord> records = new ArrayList<>();
        if (CollectionUtil.isEmpty(logs)) {
            return records;
        }
        for (EventRecord log : logs) {
            records.add(new LogRecord(log.getType(), log.getParams(), log.getTimestamp(), log.getExtra()));
        }
        return records;
    }
}
