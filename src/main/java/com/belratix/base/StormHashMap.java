package com.belratix.base;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A map parsed from the server's JSON. Typed reads give null (or 0 and false) when a key is
 * absent or holds another type.
 */
public class StormHashMap extends HashMap<String, Object> {

    public StormHashMap getDictionary(String key) {
        Object value = get(key);
        return value instanceof StormHashMap ? (StormHashMap) value : null;
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String getString(String key) {
        Object value = get(key);
        return value != null ? value.toString() : null;
    }

    public Boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.FALSE;
    }

    public ArrayList<?> getArray(String key) {
        Object value = get(key);
        return value instanceof ArrayList ? (ArrayList<?>) value : null;
    }
}
