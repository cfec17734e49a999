package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.poolable.PoolingHashMap;

import java.util.ArrayDeque;

/**
 * A process-wide pool of {@link PoolingHashMap}s, safe for use from any thread. It keeps at most
 * {@value #MAX_POOLED} maps.
 */
public final class SynchronizedPoolingHashMapPool {

    public static final int MAX_POOLED = 256;

    /**
     * ArrayDeque is not thread-safe, so every access holds the pool's lock.
     */
    private static final ArrayDeque<PoolingHashMap<?, ?>> pool = new ArrayDeque<PoolingHashMap<?, ?>>();

    private SynchronizedPoolingHashMapPool() {
    }

    /** A cleared map from the pool, or a new one. */
    @SuppressWarnings("unchecked")
    public static <K, V> PoolingHashMap<K, V> checkout() {
        synchronized (pool) {
            PoolingHashMap<?, ?> map = pool.poll();
            if (map != null) {
                // Maps are emptied at checkin, so a reused map carries no entries of another key
                // or value type.
                return (PoolingHashMap<K, V>) map;
            }
        }
        // New maps are built outside the lock.
        return new PoolingHashMap<K, V>();
    }

    /** Clears the map and keeps it for reuse; the caller must not use it afterwards. */
    public static void checkin(PoolingHashMap<?, ?> map) {
        if (map == null) {
            return;
        }
        // The map is cleared before taking the lock, so the lock is held only briefly.
        map.clear();
        synchronized (pool) {
            // Once the pool is full, the map is dropped and left to the garbage collector.
            if (pool.size() < MAX_POOLED) {
                // push and poll both work at the head, so the map returned last is the first to be
                // reused.
                pool.push(map);
            }
        }
    }

    static int pooled() {
        synchronized (pool) {
            return pool.size();
        }
    }
}
