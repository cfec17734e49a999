package com.fenvetra.ee.util.spi;

/**
 * A long that every thread reads fresh but whose updates are not atomic: for counters and ids
 * where a lost update under a race does no harm.
 */
public interface IAgentVolatileLong {

    long get();

    /**
     * This is a plain write; a postIncrement running at the same time may overwrite it, or be
     * overwritten by it.
     */
    void set(long newValue);

    /**
     * Adds one and returns the value before the addition.
     */
    long postIncrement();
}
