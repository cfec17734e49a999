package com.fenvetra.ee.util.spi;

/**
 * A boolean updated atomically.
 */
public interface IAgentAtomicBoolean {

    boolean get();

    void set(boolean newValue);

    /**
     * Sets update only when the current value equals expect, and returns whether it did.
     */
    boolean compareAndSet(boolean expect, boolean update);

    boolean getAndSet(boolean newValue);
}
