package com.fenvetra.ee.util.spi;

/**
 * A long updated atomically.
 */
public interface IAgentAtomicLong {

    long get();

    void set(long newValue);

    long incrementAndGet();

    long getAndIncrement();

    long addAndGet(long delta);

    /**
     * Sets update only when the current value equals expect, and returns whether it did.
     */
    boolean compareAndSet(long expect, long update);
}
