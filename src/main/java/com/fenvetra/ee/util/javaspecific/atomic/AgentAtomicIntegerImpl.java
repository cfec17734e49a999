package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

public class AgentAtomicIntegerImpl implements IAgentAtomicInteger {

    private final AtomicInteger counter;

    public AgentAtomicIntegerImpl() {
        this(0);
    }

    public AgentAtomicIntegerImpl(int initialValue) {
        counter = new AtomicInteger(initialValue);
    }

    /**
     * The underlying counter.
     */
    public AtomicInteger getCounter() {
        return counter;
    }

    public int get() {
        return counter.get();
    }

    public void set(int newValue) {
        counter.set(newValue);
    }

    public int getAndSet(int newValue) {
        return counter.getAndSet(newValue);
    }

    /**
     * Wraps on overflow: at Integer.MAX_VALUE the result is Integer.MIN_VALUE.
     */
    public int incrementAndGet() {
        return counter.incrementAndGet();
    }

    public int decrementAndGet() {
        return counter.decrementAndGet();
    }

    public int getAndIncrement() {
        return counter.getAndIncrement();
    }

    /**
     * From 5, getAndAdd(3) returns 5 and addAndGet(3) returns 8.
     */
    public int getAndAdd(int delta) {
        return counter.getAndAdd(delta);
    }

    public int addAndGet(int delta) {
        return counter.addAndGet(delta);
    }

    public boolean compareAndSet(int expect, int update) {
        return counter.compareAndSet(expect, update);
    }

    @Override
    public String toString() {
        return counter.toString();
    }
}
