/*
 * Converts a params map into a JSONObject, and parses JSON text back into a map, recursing into
 * nested objects so they return as maps; arrays stay JSONArray values.
 */
package com.ew.commonlogsdk.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns a record's params into JSON text and back. Nested maps, such as ev_extend, become nested
 * objects and come back as maps.
 */
public final class ObjectCodec {

    private ObjectCodec() {
    }

    public static JSONObject toJson(Map<String, Object> map) {
        return new JSONObject(map);
    }

    public static Map<String, Object> fromJson(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A JSON null comes back from get as JSONObject.NULL and is stored in the map as that
            // object, not as a Java null.
            Object value = object.get(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }
}
