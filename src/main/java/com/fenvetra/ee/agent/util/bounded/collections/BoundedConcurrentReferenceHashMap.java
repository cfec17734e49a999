package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;

import java.util.EnumSet;
import java.util.function.Function;

/**
 * An {@link AdaptableConcurrentHashMap} with weakly held keys that takes no new keys once it
 * holds its upper bound of entries. Built by {@link BoundedConcurrentReferenceHashMapBuilder} and
 * {@link BoundedConcurrentWeakKeyIdentityHashMap}.
 */
public class BoundedConcurrentReferenceHashMap<K, V> extends AdaptableConcurrentHashMap<K, V> implements IBoundedCollection {

    private final BoundsEnforcer bounds;

    public BoundedConcurrentReferenceHashMap(int initialCapacity, EnumSet<Option> options,
                                             StaleEntryListener<V> staleEntryListener, int upperBound,
                                             BoundsPolicy policy, String serviceName, String propertyName) {
        // The initial capacity is the smaller of the requested capacity and the bound.
        super(Math.min(initialCapacity, upperBound), options, true, staleEntryListener);
        this.bounds = new BoundsEnforcer(upperBound, policy, serviceName, propertyName);
        BoundedCollectionMonitor.getInstance().register(this, bounds);
    }

    public int getUpperBound() {
        return bounds.getUpperBound();
    }

    public void setNewUpperBound(int newUpperBound) {
        bounds.setUpperBound(newUpperBound);
    }

    @Override
    public V put(K key, V value) {
        // A key already present bypasses the bound, so replacing its value is always allowed.
        if (!containsKey(key) && !bounds.admit(size())) {
            return null;
        }
        return super.put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        V existing = get(key);
        if (existing != null) {
            return existing;
        }
        if (!bounds.admit(size())) {
            return null;
        }
        return super.putIfAbsent(key, value);
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        V existing = get(key);
        if (existing != null) {
            return existing;
        }
        // The mapping function runs outside the map. Another thread may add the same key
        // meanwhile, and a null result stores nothing.
        V value = mappingFunction.apply(key);
        if (value == null) {
            return null;
        }
        V raced = putIfAbsent(key, value);
        // putIfAbsent returns null both when it stored the value and when the bound refused it.
        // containsKey tells the two apart. If another thread won the race, its value is returned.
        return raced != null ? raced : (containsKey(key) ? value : null);
    }
}
