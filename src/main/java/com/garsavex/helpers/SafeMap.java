/*
 * Wraps a map so each lookup names its own default; the static get does the same for a map without
 * wrapping it.
 */
package com.garsavex.helpers;

import java.util.Map;

/**
 * Read-only view of a map whose lookups take a default for keys that are missing or map to null.
 */
public final class SafeMap<K, V> {
    private final Map<K, V> map;

    private SafeMap(Map<K, V> map) {
        this.map = map;
    }

    public static <K, V> SafeMap<K, V> of(Map<K, V> map) {
        return new SafeMap<>(map);
    }

    public V get(K key, V defaultValue) {
        return get(map, key, defaultValue);
    }

    public static <K, V> V get(Map<K, V> map, K key, V defaultValue) {
        V value = map.get(key);
        // A missing key and a key stored with null both give the default; a null default gives
        // null.
        return value != null ? value : defaultValue;
    }
}
