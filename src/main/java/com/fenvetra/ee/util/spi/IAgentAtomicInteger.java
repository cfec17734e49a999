package com.fenvetra.ee.util.spi;

/**
 * An int updated atomically.
 */
public interface IAgentAtomicInteger {

    int get();

    void set(int newValue);

    int getAndSet(int newValue);

    int incrementAndGet();

    int decrementAndGet();

    int getAndIncrement();

    /**
     * getAndAdd returns the value before the addition; addAndGet returns the value after it.
     */
    int getAndAdd(int delta);

    int addAndGet(int delta);

    boolean compareAndSet(int expect, int update);
}
