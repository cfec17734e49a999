package com.fenvetra.ee.util.collections;

import java.util.Collection;

/**
 * Null-safe equality.
 */
public final class EqualsUtil {

    private EqualsUtil() {
    }

    /** Equal, or both null. */
    public static boolean safeCompareStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Equal by {@code equals}, or both null. */
    public static boolean safeCompareCollections(Collection<?> a, Collection<?> b) {
        // Uses the collections' own equals, so List order matters, and a List never equals a Set.
        return a == null ? b == null : a.equals(b);
    }
}
