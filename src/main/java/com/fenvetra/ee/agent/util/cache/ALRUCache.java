package com.fenvetra.ee.agent.util.cache;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A concurrent cache that, once it holds its maximum number of entries, drops the least recently
 * used share of them (the free percentage, at least one entry). The trimming runs on the given
 * scheduler so the inserting thread does not pay for it; until it has run, the cache may hold a
 * few entries more than its maximum.
 */
abstract class ALRUCache<K, V> {

    private static final class Node<V> {
        final V value;
        volatile long lastAccess;

        Node(V value, long lastAccess) {
            this.value = value;
            this.lastAccess = lastAccess;
        }
    }

    private final ConcurrentHashMap<Object, Node<V>> map = new ConcurrentHashMap<Object, Node<V>>();
    private final int maxSize;
    private final int freePercent;
    private final IAgentScheduledExecutorService scheduler;
    /**
     * At most one trim is pending at a time. The flag is cleared in trim's finally block.
     */
    private final AtomicBoolean trimScheduled = new AtomicBoolean();
    /** A logical clock for access order, so equal timestamps never tie. */
    private final AtomicLong clock = new AtomicLong();

    ALRUCache(int maxSize, int freePercent, IAgentScheduledExecutorService scheduler) {
        this.maxSize = maxSize;
        this.freePercent = freePercent;
        this.scheduler = scheduler;
    }

    /** The key under which {@code key} is stored. */
    abstract Object storeKey(K key);

    /** The key to look {@code key} up with. */
    abstract Object lookupKey(Object key);

    /** Removes entries whose keys are gone (weak keys); nothing by default. */
    void expunge(Map<Object, ?> map) {
    }

    public V get(Object key) {
        if (key == null) {
            return null;
        }
        // Reads use lookupKey and writes use storeKey, so a subclass must make the two keys equal
        // for the same key.
        Node<V> node = map.get(lookupKey(key));
        if (node == null) {
            return null;
        }
        // Every hit advances the access stamp that trim sorts on.
        node.lastAccess = clock.incrementAndGet();
        return node.value;
    }

    public void insert(K key, V value) {
        // Null keys and values are ignored without error.
        if (key == null || value == null) {
            return;
        }
        // Dead weak entries are purged first so they do not count toward maxSize.
        expunge(map);
        // Inserting an existing key replaces its node and makes it the most recently used.
        map.put(storeKey(key), new Node<V>(value, clock.incrementAndGet()));
        if (map.size() >= maxSize && trimScheduled.compareAndSet(false, true)) {
            // Without a scheduler the inserting thread trims inline.
            if (scheduler == null) {
                trim();
            } else {
                scheduler.schedule(new IAgentRunnable() {
                    public void run() {
                        trim();
                    }
                }, 0, AgentTimeUnit.MILLISECONDS);
            }
        }
    }

    public V remove(Object key) {
        Node<V> node = key == null ? null : map.remove(lookupKey(key));
        return node == null ? null : node.value;
    }

    public int size() {
        expunge(map);
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    /** Drops the least recently used share of the entries when the cache is full. */
    void trim() {
        try {
            expunge(map);
            int size = map.size();
            // Entries may have gone since the trim was scheduled, so fullness is checked again.
            if (size < maxSize) {
                return;
            }
            // Computed in long to avoid overflow, with at least one entry freed. Size 1000 at 10%
            // frees 100, and size 5 at 10% gives 0, so 1 is freed.
            int toFree = Math.max(1, (int) ((long) size * freePercent / 100));
            List<Map.Entry<Object, Node<V>>> entries = new ArrayList<Map.Entry<Object, Node<V>>>(map.entrySet());
            Collections.sort(entries, new Comparator<Map.Entry<Object, Node<V>>>() {
                public int compare(Map.Entry<Object, Node<V>> a, Map.Entry<Object, Node<V>> b) {
                    return Long.compare(a.getValue().lastAccess, b.getValue().lastAccess);
                }
            });
            for (int i = 0; i < toFree && i < entries.size(); i++) {
                // The two-argument remove skips an entry re-inserted since the snapshot, so a
                // fresh value is not dropped.
                map.remove(entries.get(i).getKey(), entries.get(i).getValue());
            }
        } finally {
            // Clearing the flag in finally keeps a failed trim from blocking all later trims.
            trimScheduled.set(false);
        }
    }
}
