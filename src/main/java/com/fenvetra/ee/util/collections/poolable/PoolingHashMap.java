package com.fenvetra.ee.util.collections.poolable;

import java.util.HashMap;

/**
 * A HashMap that is handed out and taken back by a pool, so that maps built for every snapshot
 * are reused instead of reallocated; a map checked back in is cleared.
 */
public class PoolingHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public PoolingHashMap() {
        super();
    }

    /**
     * initialCapacity is as for HashMap. A negative value throws IllegalArgumentException.
     */
    public PoolingHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
