package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.util.concurrent.atomic.AtomicLong;

public class AgentAtomicLongImpl implements IAgentAtomicLong {

    private final AtomicLong value;

    /**
     * Starts at zero when no value is given.
     */
    public AgentAtomicLongImpl() {
        this(0L);
    }

    public AgentAtomicLongImpl(long initialValue) {
        value = new AtomicLong(initialValue);
    }

    public long get() {
        return value.get();
    }

    public void set(long newValue) {
        value.set(newValue);
    }

    /**
     * Wraps on overflow: incrementing Long.MAX_VALUE gives Long.MIN_VALUE.
     */
    public long incrementAndGet() {
        return value.incrementAndGet();
    }

    public long getAndIncrement() {
        return value.getAndIncrement();
    }

    public long addAndGet(long delta) {
        return value.addAndGet(delta);
    }

    /**
     * Returns false and leaves the value unchanged on mismatch.
     */
    public boolean compareAndSet(long expect, long update) {
        return value.compareAndSet(expect, update);
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
