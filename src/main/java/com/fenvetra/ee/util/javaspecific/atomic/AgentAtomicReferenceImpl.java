package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicReference;

import java.util.concurrent.atomic.AtomicReference;

public class AgentAtomicReferenceImpl<V> implements IAgentAtomicReference<V> {

    private final AtomicReference<V> value;

    /**
     * Starts null, so get returns null and toString gives "null".
     */
    public AgentAtomicReferenceImpl() {
        value = new AtomicReference<V>();
    }

    public AgentAtomicReferenceImpl(V initialValue) {
        value = new AtomicReference<V>(initialValue);
    }

    public V get() {
        return value.get();
    }

    public void set(V newValue) {
        value.set(newValue);
    }

    /**
     * Compares by identity (==), not equals, so an equal but distinct expect object fails.
     */
    public boolean compareAndSet(V expect, V update) {
        return value.compareAndSet(expect, update);
    }

    public V getAndSet(V newValue) {
        return value.getAndSet(newValue);
    }

    @Override
    public String toString() {
        return String.valueOf(value.get());
    }
}
