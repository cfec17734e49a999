package com.fenvetra.ee.util.javaspecific.atomic;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A double updated atomically, kept as the bits of the double in an {@link AtomicLong}.
 */
public class AgentAtomicDoubleImpl {

    private final AtomicLong bits;

    public AgentAtomicDoubleImpl() {
        this(0.0d);
    }

    public AgentAtomicDoubleImpl(double initialValue) {
        // Raw bits keep the exact double, NaN payloads included, so get returns bit for bit what
        // was set.
        bits = new AtomicLong(Double.doubleToRawLongBits(initialValue));
    }

    public double get() {
        return Double.longBitsToDouble(bits.get());
    }

    public void set(double newValue) {
        bits.set(Double.doubleToRawLongBits(newValue));
    }

    @Override
    public String toString() {
        return Double.toString(get());
    }
}
