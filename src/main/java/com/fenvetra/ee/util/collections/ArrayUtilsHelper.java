package com.fenvetra.ee.util.collections;

/**
 * Formats arrays of any element type for output.
 */
public final class ArrayUtilsHelper {

    private ArrayUtilsHelper() {
    }

    /** The elements of the array {@code array}, "[a, b]"; other objects by String.valueOf. */
    public static String arrayOfCustomObjectsToString(Object array) {
        // Same output as ArrayUtils.arrayFriendlyToString; null gives "null".
        return ArrayUtils.arrayFriendlyToString(array);
    }
}
