/*
 * Collects an event's extension values in a map; put returns the same object, so calls chain.
 */
package com.ew.commonlogsdk.open;

import java.util.HashMap;
import java.util.Map;

/**
 * Extension values of an event, added one key at a time.
 */
public class EEventExtend {

    private final Map<String, Object> extentMap = new HashMap<>();

    public EEventExtend put(String key, Object value) {
        // A repeated key replaces the earlier value.
        extentMap.put(key, value);
        return this;
    }

    public Map<String, Object> getExtentMap() {
        return extentMap;
    }
}
