package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentVolatileLong;

public class AgentVolatileLongImpl implements IAgentVolatileLong {

    /**
     * Volatile, so a value set on one thread is seen by get on any other; starts at zero.
     */
    private volatile long value;

    public AgentVolatileLongImpl() {
    }

    public AgentVolatileLongImpl(long initialValue) {
        value = initialValue;
    }

    public long get() {
        return value;
    }

    public void set(long newValue) {
        value = newValue;
    }

    public long postIncrement() {
        return value++;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
