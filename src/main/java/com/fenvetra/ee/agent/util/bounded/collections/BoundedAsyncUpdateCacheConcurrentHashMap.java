package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A bounded cache whose values are computed off the caller's thread: {@link #putAsync} hands the
 * computation to the executor and returns at once, and every update period all cached keys are
 * recomputed with the updater function, so values follow changes at their source.
 */
public class BoundedAsyncUpdateCacheConcurrentHashMap<K, V> extends BoundedConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final transient IAgentScheduledThreadPoolExecutor executor;
    private final transient Function<? super K, ? extends V> updater;
    /** Keys whose computation is scheduled but not finished, so one key is looked up once. */
    private final transient Map<K, Boolean> pending = new ConcurrentHashMap<K, Boolean>();

    public BoundedAsyncUpdateCacheConcurrentHashMap(int initialCapacity, int upperBound, int updatePeriodInSeconds,
                                                    BoundsPolicy policy, String serviceName, String propertyName,
                                                    IAgentScheduledThreadPoolExecutor executor,
                                                    Function<? super K, ? extends V> updater) {
        super(initialCapacity, upperBound, policy, serviceName, propertyName);
        this.executor = executor;
        this.updater = updater;
        // A period of zero or less schedules no refresh; values then change only through putAsync
        // or put.
        if (updatePeriodInSeconds > 0) {
            // The first refresh comes one period after construction, and refreshes never overlap
            // each other.
            executor.scheduleWithFixedDelay(new IAgentRunnable() {
                public void run() {
                    refreshAll();
                }
            }, updatePeriodInSeconds, updatePeriodInSeconds, AgentTimeUnit.SECONDS);
        }
    }

    /**
     * Schedules {@code valueSupplier} to compute the value of {@code key} and returns the value
     * cached now (null when there is none).
     */
    public V putAsync(final K key, final Supplier<? extends V> valueSupplier) {
        // Read before scheduling, so the caller always gets the old value; the first call for a
        // key returns null.
        V current = get(key);
        // Only the call that adds the key schedules work; calls made while it is pending just read
        // the cache.
        if (pending.putIfAbsent(key, Boolean.TRUE) == null) {
            executor.schedule(new IAgentRunnable() {
                public void run() {
                    try {
                        V value = valueSupplier.get();
                        // A null result keeps whatever value is already cached.
                        if (value != null) {
                            put(key, value);
                        }
                    } finally {
                        pending.remove(key);
                    }
                }
            }, 0, AgentTimeUnit.MILLISECONDS);
        }
        return current;
    }

    /**
     * Recomputes every cached value with the updater.
     */
    void refreshAll() {
        // Runs on the executor thread; a null from the updater keeps the old value rather than
        // removing the key.
        for (K key : keySet()) {
            V value = updater.apply(key);
            if (value != null) {
                put(key, value);
            }
        }
    }
}
