package com.calvatro.common.ocache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's ocache client: keeps the entries in this process's memory.
 */
public class CacheProxy {
    private final Map<String, Object> entries = new ConcurrentHashMap<String, Object>();

    public boolean put(String key, Object value) {
        entries.put(key, value);
        return true;
    }

    public Object get(String key) {
        return entries.get(key);
    }

    public void removeForSaaS(String key) {
        entries.remove(key);
    }
}
