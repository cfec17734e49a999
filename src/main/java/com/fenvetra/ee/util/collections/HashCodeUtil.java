package com.fenvetra.ee.util.collections;

/**
 * Hash codes built from several values.
 */
public final class HashCodeUtil {

    private HashCodeUtil() {
    }

    /** The hash of two values, null counting as 0; consistent with comparing both with equals. */
    public static int calculateHashCode2(Object a, Object b) {
        int result = 17;
        // Order matters: (a, b) and (b, a) usually differ. Two nulls give 31 * (31 * 17) = 16337.
        result = 31 * result + (a == null ? 0 : a.hashCode());
        result = 31 * result + (b == null ? 0 : b.hashCode());
        return result;
    }
}
