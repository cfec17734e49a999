package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Map;
import java.util.function.Function;

/**
 * An {@link ADConcurrentHashMap} that takes no new keys once it holds its upper bound of entries; replacing
 * the value of a key already present is always allowed. What a refused put does is set by the
 * {@link BoundsPolicy} (default: warn): it returns null, or throws for
 * {@link BoundsPolicy#EXCEPTION_IF_BOUND_EXCEEDED}. Under concurrent puts the bound may be passed
 * by the number of racing threads.
 */
public class BoundedConcurrentHashMap<K, V> extends ADConcurrentHashMap<K, V> implements IBoundedCollection {

    private static final long serialVersionUID = 1L;

    private final transient BoundsEnforcer bounds;

    public BoundedConcurrentHashMap(int initialCapacity, int upperBound) {
        // With no property name the monitor does not watch this map.
        this(initialCapacity, upperBound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, null, null);
    }

    public BoundedConcurrentHashMap(int upperBound, String serviceName, String propertyName) {
        this(16, upperBound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, serviceName, propertyName);
    }

    public BoundedConcurrentHashMap(int upperBound, BoundsPolicy policy, String serviceName, String propertyName) {
        this(16, upperBound, policy, serviceName, propertyName);
    }

    /**
     * The scheduler manager is accepted for the callers that own one; the map needs no scheduler.
     */
    public BoundedConcurrentHashMap(int upperBound, BoundsPolicy policy, String serviceName, String propertyName,
                                    IAgentSchedulerManager schedulerManager) {
        // The scheduler manager is ignored.
        this(16, upperBound, policy, serviceName, propertyName);
    }

    public BoundedConcurrentHashMap(int initialCapacity, int upperBound, BoundsPolicy policy, String serviceName,
                                    String propertyName) {
        // The initial capacity is capped at the bound but kept at least 1. (16, 5) gives 5, and
        // (16, 0) gives 1.
        super(Math.max(Math.min(initialCapacity, upperBound), 1));
        this.bounds = new BoundsEnforcer(upperBound, policy, serviceName, propertyName);
        // Registration comes after bounds is set, so the monitor always sees a bounds object.
        BoundedCollectionMonitor.getInstance().register(this, bounds);
    }

    public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
        bounds.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
    }

    public int getUpperBound() {
        return bounds.getUpperBound();
    }

    public void setNewUpperBound(int newUpperBound) {
        bounds.setUpperBound(newUpperBound);
    }

    private boolean mayAdd(Object key) {
        // A key already present skips the bound, so a full map still accepts replacements. The
        // check and the put are not one atomic step.
        return containsKey(key) || bounds.admit(size());
    }

    @Override
    public V put(K key, V value) {
        if (!mayAdd(key)) {
            // A refused put returns null, the same as a put with no previous value.
            return null;
        }
        return super.put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        // A present value is returned without consulting the bound. A null from get counts as
        // absent.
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
    public void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
            // Each entry goes through put and is admitted or refused on its own. With the
            // exception policy, entries before the failing one stay in.
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        V existing = get(key);
        if (existing != null) {
            return existing;
        }
        // When refused, the mapping function is never called and null is returned.
        if (!bounds.admit(size())) {
            return null;
        }
        return super.computeIfAbsent(key, mappingFunction);
    }
}
