package com.fenvetra.ee.util.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array helpers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * True for null as well as for a zero-length array, so callers need no separate null check.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** A modifiable list of the array's elements; empty for null. */
    public static <T> List<T> safeArrayList(T[] array) {
        return array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
    }

    public static List<Long> primitiveArrayToList(long[] array) {
        // Never returns null: a null array gives an empty modifiable list. Each element is boxed
        // to a Long.
        List<Long> result = new ArrayList<Long>(array == null ? 0 : array.length);
        if (array != null) {
            for (long l : array) {
                result.add(l);
            }
        }
        return result;
    }

    /**
     * {@code String.valueOf(value)}, except that arrays (also of primitives, and nested) show their
     * elements.
     */
    public static String arrayFriendlyToString(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        // Wrapping lets deepToString expand the array whatever its component type: an int[]{1, 2}
        // gives "[[1, 2]]", and stripping the outer pair leaves "[1, 2]".
        String s = Arrays.deepToString(new Object[]{value});
        // strip the wrapper array's brackets
        return s.substring(1, s.length() - 1);
    }
}
