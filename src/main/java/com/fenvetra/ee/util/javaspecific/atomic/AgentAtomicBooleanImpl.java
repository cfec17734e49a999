package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

import java.util.concurrent.atomic.AtomicBoolean;

public class AgentAtomicBooleanImpl implements IAgentAtomicBoolean {

    private final AtomicBoolean value;

    /**
     * Starts false when no value is given.
     */
    public AgentAtomicBooleanImpl() {
        this(false);
    }

    public AgentAtomicBooleanImpl(boolean initialValue) {
        value = new AtomicBoolean(initialValue);
    }

    public boolean get() {
        return value.get();
    }

    public void set(boolean newValue) {
        value.set(newValue);
    }

    /**
     * Returns false and leaves the value unchanged when the current value differs from expect.
     */
    public boolean compareAndSet(boolean expect, boolean update) {
        return value.compareAndSet(expect, update);
    }

    public boolean getAndSet(boolean newValue) {
        return value.getAndSet(newValue);
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
