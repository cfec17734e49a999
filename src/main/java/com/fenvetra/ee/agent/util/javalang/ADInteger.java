package com.fenvetra.ee.agent.util.javalang;

import java.io.Serializable;

/**
 * An int holder; equal to another holding the same value.
 */
public class ADInteger implements Serializable, Comparable<ADInteger> {

    private static final long serialVersionUID = 1L;

    private volatile int value;

    public ADInteger(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }

    /**
     * Synchronized so two callers never get the same value; get and set do not take the lock.
     */
    public synchronized int getAndIncrement() {
        return value++;
    }

    public int compareTo(ADInteger o) {
        return Integer.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ADInteger && ((ADInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        // Equal values give equal hashes; because the value can change, a changed instance is no
        // longer found as a map key.
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
