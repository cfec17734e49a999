package com.fenvetra.ee.agent.util.cache;

import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * An LRU cache holding its keys strongly, compared with equals.
 */
public class StrongLRUCache<K, V> extends ALRUCache<K, V> {

    /**
     * @param maxSize     entries at which the cache is trimmed
     * @param freePercent share of the entries, least recently used first, dropped by a trim
     * @param scheduler   runs the trimming
     */
    public StrongLRUCache(int maxSize, int freePercent, IAgentScheduledExecutorService scheduler) {
        super(maxSize, freePercent, scheduler);
    }

    @Override
    Object storeKey(K key) {
        // Store and lookup keys are the key itself, compared with equals and held strongly until
        // removed or trimmed.
        return key;
    }

    @Override
    Object lookupKey(Object key) {
        return key;
    }
}
