/*
 * Stores log records in two SQLite tables, encrypting each JSON payload when it is written and
 * decrypting it when it is read back. insertRecords picks the table from the record type, and
 * queryRecords reads one table per call, filtered by id and timestamp and sorted oldest first.
 * markUploaded sets a status on rows, and deleteByIds removes rows by id. Every data method uses a
 * SQLiteDatabase passed in by the caller, so opening and closing the database stays with that
 * caller.
 */
package com.ew.commonlogsdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.ew.commonlogsdk.bean.LogRecord;
import com.ew.commonlogsdk.bean.ReportConfig;
import com.ew.commonlogsdk.util.CollectionUtil;
import com.ew.commonlogsdk.util.CryptoUtil;
import com.ew.commonlogsdk.util.Logger;
import com.ew.commonlogsdk.util.ObjectCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Both tables share one schema: auto-increment id, encrypted JSON content, ts, and the upload
 * status (0 unless markUploaded sets it). The database file is named after the app key.
 */
class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = Logger.makeTag("DBHelper");
    /**
     * Both table names come from ReportConfig and are joined into SQL text without quoting, here
     * and in every statement below.
     */
    private String primaryTable;
    private String secondaryTable;

    public static final String contentColumn = "content";
    public static final String idColumn = "id";
    public static final String timestampColumn = "ts";
    public static final String statusColumn = "status";

    public DbHelper(Context context, ReportConfig config) {
        // The database version also comes from the config, and raising it makes SQLiteOpenHelper
        // call onUpgrade, which discards all stored rows.
        super(context, config.getAppkey(), null, config.getDbVersion());
        primaryTable = config.getPrimaryTable();
        secondaryTable = config.getSecondaryTable();
    }

    /**
     * IF NOT EXISTS lets onUpgrade call this method again after its drops without failing on a
     * table that is still there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "create table" + primaryTable);
        String primarySql = "CREATE TABLE IF NOT EXISTS " + primaryTable + "(" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " + contentColumn + " TEXT, " + timestampColumn + " INTEGER, " + statusColumn + " INTEGER DEFAULT 0)";
        db.execSQL(primarySql);
        String secondarySql = "CREATE TABLE IF NOT EXISTS " + secondaryTable + "(" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " + contentColumn + " TEXT, " + timestampColumn + " INTEGER, " + statusColumn + " INTEGER DEFAULT 0)";
        db.execSQL(secondarySql);
    }

    /**
     * An upgrade keeps no data, whatever the old and new versions are: both tables are dropped and
     * onCreate rebuilds them empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String primarySql = "DROP TABLE IF EXISTS " + primaryTable;
        db.execSQL(primarySql);
        String secondarySql = "DROP TABLE IF EXISTS " + secondaryTable;
        db.execSQL(secondarySql);
        onCreate(db);
    }


    /**
     * Writes all records in one transaction and returns the row ids of the inserts that worked, in
     * input order. A record whose encryption or insert fails is logged and left out, so the list
     * can be shorter than the input. An empty input returns an empty list without touching the
     * database.
     */
    public List<Long> insertRecords(SQLiteDatabase database, List<LogRecord> records, String encryptionKey) {
        List<Long> insertedIds = new ArrayList<>();
        if (CollectionUtil.isEmpty(records)) return insertedIds;
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (LogRecord record : records) {
                // Serialization sits outside the inner try, so an exception here leaves the loop
                // and skips setTransactionSuccessful, which rolls back every row of this call.
                String json = ObjectCodec.toJson(record.getPayload()).toString();
                try {
                    String encoded = CryptoUtil.encrypt(json, encryptionKey);
                    values.put(contentColumn, encoded);
                    values.put(timestampColumn, record.getTimestamp());
                    long id;
                    // Type 0 goes to the secondary table, and type 1 and any other value go to the
                    // primary one. queryRecords reads them back with dataSource 0 and any other
                    // value respectively.
                    if (record.getType() == 1) {
                        id = database.insert(primaryTable, null, values);
                    } else if (record.getType() == 0) {
                        id = database.insert(secondaryTable, null, values);
                    } else {
                        id = database.insert(primaryTable, null, values);
                    }

                    // SQLiteDatabase.insert returns -1 on failure instead of throwing, so failed
                    // rows are filtered out here.
                    if (id != -1) {
                        insertedIds.add(id);
                    }
                    values.clear();
                } catch (Exception ex) {
                    Log.d(TAG, "save error " + ex);
                }
            }
            // This is reached even when some records failed, so the inserts that worked are
            // committed together.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return insertedIds;
    }

    /**
     * Sets the status only in the primary table, with one UPDATE per id inside a single
     * transaction, and returns the total number of rows changed. Null ids are skipped, and ids
     * missing from the table add 0. Example: for ids [5, null, 9] where only row 5 exists, the
     * result is 1.
     */
    public int markUploaded(SQLiteDatabase database, List<Long> ids, int status) {
        if (CollectionUtil.isEmpty(ids)) return 0;
        int affected = 0;
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (Long id : ids) {
                if (id == null) continue;
                values.put(statusColumn, status);
                affected += database.update(primaryTable, values, idColumn + " = ?", new String[]{String.valueOf(id)});
                values.clear();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return affected;
    }

    /**
     * Deletes with one statement and no transaction, and returns the number of rows removed, or 0
     * for an empty list. Example: ids [3, 7] give the clause id IN ('3','7'). SQLite applies the
     * INTEGER affinity of the id column to the quoted values, so they still match.
     */
    public int deleteByIds(String tableName, SQLiteDatabase database, List<Long> ids) {
        if (CollectionUtil.isEmpty(ids)) {
            return 0;
        }

        List<String> values = new ArrayList<>();
        for (Long id : ids) {
            values.add("'" + id + "'");
        }

        return database.delete(tableName, idColumn + " IN (" + TextUtils.join(",", values) + ")", null);
    }


    /**
     * Reads the secondary table when dataSource is 0 and the primary table for any other value. It
     * keeps rows with id above afterId and ts below maxTimestamp when those bounds are set, sorts
     * them by ts ascending and stops after limit rows when limit is given. With afterId 0 and a
     * null maxTimestamp and limit, the SQL is just SELECT * FROM <table> ORDER BY ts ASC.
     */
    public List<LogRecord> queryRecords(SQLiteDatabase database, Long maxTimestamp, Integer limit, String encryptionKey, int dataSource, long afterId) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(secondaryTable);
        boolean hasCondition = false;
        // afterId of 0 or less means no id bound. Otherwise only ids strictly above it are
        // returned.
        if (afterId > 0) {
            builder.append(" WHERE id > ");
            builder.append(afterId);
            hasCondition = true;
        }

        // The strict < makes maxTimestamp exclusive, so a row whose ts equals it is left out.
        if (maxTimestamp != null) {
            if (hasCondition) {
                builder.append(" AND ");
                builder.append(timestampColumn);
                builder.append(" < ");
                builder.append(maxTimestamp);
            } else {
                builder.append(" WHERE ");
                builder.append(timestampColumn);
                builder.append(" < ");
                builder.append(maxTimestamp);
            }
        }

        builder.append(" ORDER BY ");
        builder.append(timestampColumn);
        builder.append(" ASC");
        if (limit != null) {
            builder.append(" LIMIT ");
            builder.append(limit);
        }
        String sql = builder.toString();
        Cursor cursor = null;
        List<LogRecord> records;
        if (dataSource == 0) {
            cursor = database.rawQuery(sql, null);
            records = parseCursor(cursor, encryptionKey, 0);
        } else {
            // The query is built against the secondary table and then renamed. Example: afterId 40,
            // maxTimestamp 1000, limit 10 gives "SELECT * FROM <table> WHERE id > 40 AND ts < 1000
            // ORDER BY ts ASC LIMIT 10".
            sql = sql.replace(secondaryTable, primaryTable);
            cursor = database.rawQuery(sql, null);
            records = parseCursor(cursor, encryptionKey, 1);
        }

        // The cursor is closed only after parseCursor has read every row, and an error from close
        // is ignored so the parsed list is still returned.
        try {
            cursor.close();
        } catch (Exception ignore) {
        }
        return records;
    }

    /**
     * Turns each row into a LogRecord carrying tableTag, which queryRecords passes as 0 or 1. A
     * row whose decryption or JSON parsing throws is logged and skipped, as is a row with id 0 or
     * less, so the result can hold fewer entries than the cursor.
     */
    private List<LogRecord> parseCursor(Cursor cursor, String encryptionKey, int tableTag) {
        List<LogRecord> results = new ArrayList<>();
        if (cursor == null) return results;
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try {
                    long id = cursor.getLong(cursor.getColumnIndex(idColumn));
                    String content = cursor.getString(cursor.getColumnIndex(contentColumn));
                    String decoded = CryptoUtil.decrypt(content, encryptionKey);
                    long timestamp = cursor.getLong(cursor.getColumnIndex(timestampColumn));
                    if (id > 0) {
                        results.add(new LogRecord(id, ObjectCodec.fromJson(decoded), timestamp, tableTag));
                    }
                } catch (Exception e) {
                    Log.d(TAG, "fromCursor error " + e.toString());
                }
            }
        }
        return results;
    }
}
