package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.EnumSet;

/**
 * Builds a {@link BoundedConcurrentReferenceHashMap}: keys held weakly, by default compared with
 * equals, at most {@value #DEFAULT_UPPER_LIMIT} entries, warning when the limit is reached.
 */
public class BoundedConcurrentReferenceHashMapBuilder<K, V> {

    /**
     * Used unless withUpperLimit is called.
     */
    public static final int DEFAULT_UPPER_LIMIT = 1000;
    public static final int DEFAULT_INITIAL_CAPACITY = 16;

    /**
     * With no options, keys are compared with equals.
     */
    private EnumSet<AdaptableConcurrentHashMap.Option> options = EnumSet.noneOf(AdaptableConcurrentHashMap.Option.class);
    private AdaptableConcurrentHashMap.StaleEntryListener<V> staleEntryListener;
    private int upperLimit = DEFAULT_UPPER_LIMIT;
    private BoundsPolicy policy = BoundsPolicy.WARN_IF_BOUND_EXCEEDED;
    private String serviceName;
    private String propertyName;

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withOptions(EnumSet<AdaptableConcurrentHashMap.Option> options) {
        // The set is copied, so later changes to the caller's set reach neither the builder nor
        // maps built from it. A null set throws.
        this.options = EnumSet.copyOf(options.isEmpty() ? EnumSet.noneOf(AdaptableConcurrentHashMap.Option.class) : options);
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withStaleEntryListener(AdaptableConcurrentHashMap.StaleEntryListener<V> listener) {
        this.staleEntryListener = listener;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withPolicy(BoundsPolicy policy) {
        this.policy = policy;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withPropertyName(String propertyName) {
        this.propertyName = propertyName;
        return this;
    }

    /**
     * Each call builds and registers a new map, so the builder can be reused. Without a property
     * name the monitor does not watch the map.
     */
    public BoundedConcurrentReferenceHashMap<K, V> build() {
        return new BoundedConcurrentReferenceHashMap<K, V>(DEFAULT_INITIAL_CAPACITY, options, staleEntryListener,
                upperLimit, policy, serviceName, propertyName);
    }
}
