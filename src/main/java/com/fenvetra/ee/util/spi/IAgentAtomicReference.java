package com.fenvetra.ee.util.spi;

/**
 * A reference updated atomically.
 */
public interface IAgentAtomicReference<V> {

    V get();

    void set(V newValue);

    /**
     * Sets update only when the current value matches expect, and returns whether it did.
     */
    boolean compareAndSet(V expect, V update);

    V getAndSet(V newValue);
}
