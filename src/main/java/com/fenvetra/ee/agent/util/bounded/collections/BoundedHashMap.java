package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap (not thread-safe) that takes no new keys once it holds its upper bound of entries,
 * with a warning; replacing the value of a present key is allowed.
 */
public class BoundedHashMap<K, V> extends HashMap<K, V> implements IBoundedCollection {

    private static final long serialVersionUID = 1L;

    private final transient BoundsEnforcer bounds;

    public BoundedHashMap(int initialCapacity, int upperBound) {
        // The initial capacity is capped at the bound but kept at least 1. (16, 0) gives 1.
        super(Math.max(Math.min(initialCapacity, upperBound), 1));
        // This map has no names and is never registered with the monitor. Its overflow reports
        // carry null names.
        this.bounds = new BoundsEnforcer(upperBound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, null, null);
    }

    public int getUpperBound() {
        return bounds.getUpperBound();
    }

    public void setNewUpperBound(int newUpperBound) {
        bounds.setUpperBound(newUpperBound);
    }

    @Override
    public V put(K key, V value) {
        // A key already present may be replaced even when the map is full.
        if (!containsKey(key) && !bounds.admit(size())) {
            return null;
        }
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
            // Each entry is admitted or refused on its own through put.
            put(e.getKey(), e.getValue());
        }
    }
}
