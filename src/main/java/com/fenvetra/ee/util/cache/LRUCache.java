package com.fenvetra.ee.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries, dropping the least recently used one when a
 * new one would pass it. Reads and writes are synchronized on the map.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LRUCache(int maxSize) {
        // Access order true makes get move an entry to the end, so the eldest entry is the least
        // recently used.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Called after each insertion; at most one entry is dropped. A maxSize of 0 keeps nothing,
        // because the entry just added is the eldest.
        return size() > maxSize;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V remove(Object key) {
        return super.remove(key);
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
