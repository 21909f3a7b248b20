/*
 * Holds one event as the reporter queues and uploads it. It is built directly for a new event, or
 * from a stored LogRecord through fromRecord, which carries over the row's id, time, params and
 * type.
 */
package com.ew.commonlogsdk.bean;

import java.util.Map;

/**
 * An event as the reporter queues and uploads it. recordId is null until the record is read back
 * from the store.
 */
public class EventRecord {

    private final Long recordId;
    private final long timestamp;
    private final Map<String, Object> params;
    private final int type;
    private String extra;

    public EventRecord(Long recordId, long timestamp, Map<String, Object> params, int type) {
        this.recordId = recordId;
        this.timestamp = timestamp;
        // The map is kept as given, not copied, so later changes by the caller show through
        // getParams.
        this.params = params;
        this.type = type;
    }

    /**
     * Returns null for a record without payload.
     */
    public static EventRecord fromRecord(LogRecord record) {
        // Callers get null for a missing record or one whose payload is null, and must skip it
        // rather than upload an event with no params.
        if (record == null || record.getPayload() == null) {
            return null;
        }
        return new EventRecord(record.getId(), record.getTimestamp(), record.getPayload(), record.getType());
    }

    public Long getRecordId() {
        return recordId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public int getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }
}
