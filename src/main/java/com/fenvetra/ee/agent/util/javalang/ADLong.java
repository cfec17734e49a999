package com.fenvetra.ee.agent.util.javalang;

import java.io.Serializable;

/**
 * An immutable long; equal to another holding the same value, so it serves as a map key.
 */
public final class ADLong implements Serializable, Comparable<ADLong> {

    private static final long serialVersionUID = 1L;

    private final long value;

    public ADLong(long value) {
        this.value = value;
    }

    /**
     * Boxes the value into a new Long object on each call.
     */
    public Long get() {
        return value;
    }

    public int compareTo(ADLong o) {
        return Long.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ADLong && ((ADLong) o).value == value;
    }

    @Override
    public int hashCode() {
        // Same formula as Long.hashCode, so an ADLong and a Long of equal value hash alike.
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
