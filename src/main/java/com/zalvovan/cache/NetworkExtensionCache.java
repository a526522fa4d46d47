package com.zalvovan.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extra values that the sign-in answer asks the SDK to pass on to its web pages.
 */
public class NetworkExtensionCache {

    private static final NetworkExtensionCache instance = new NetworkExtensionCache();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public String get(String key) {
        return values.get(key);
    }

    public void setAll(Map<String, String> values) {
        this.values.clear();
        this.values.putAll(values);
    }
}
