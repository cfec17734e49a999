package com.fenvetra.ee.util.javaspecific.mutable;

import java.io.Serializable;

/**
 * A boolean holder that can be changed and shared.
 */
public class ADBoolean implements Serializable {

    private static final long serialVersionUID = 1L;

    private volatile boolean value;

    public ADBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }

    /**
     * Equality follows the current value, so calling set changes equals and hashCode.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ADBoolean && ((ADBoolean) o).value == value;
    }

    @Override
    public int hashCode() {
        // Same values as Boolean.hashCode.
        return value ? 1231 : 1237;
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
