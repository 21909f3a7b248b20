/*
 * Describes one row of the record store. One constructor is for rows read back, whose id is known;
 * the other is for rows about to be written, where the id is left to the store and extra is
 * attached.
 */
package com.ew.commonlogsdk.bean;

import java.util.Map;

/**
 * One stored row: the record's params as the payload, its time, and its type (1 for the primary
 * table, 0 for the secondary one).
 */
public class LogRecord {

    /**
     * Not final because only the read-back constructor sets it; a record built for storing reports
     * 0.
     */
    private long id;
    private final int type;
    /**
     * The payload is the event's params map, held by reference.
     */
    private final Map<String, Object> payload;
    private final long timestamp;
    private String extra;

    /**
     * A record read back from the store.
     */
    public LogRecord(long id, Map<String, Object> payload, long timestamp, int type) {
        this.id = id;
        this.payload = payload;
        this.timestamp = timestamp;
        this.type = type;
    }

    /**
     * A record to store; the store gives its id.
     */
    public LogRecord(int type, Map<String, Object> payload, long timestamp, String extra) {
        this.type = type;
        this.payload = payload;
        this.timestamp = timestamp;
        this.extra = extra;
    }

    public long getId() {
        return id;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }
}
