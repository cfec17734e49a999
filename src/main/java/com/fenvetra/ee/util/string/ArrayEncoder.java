package com.fenvetra.ee.util.string;

/**
 * Turns delimited strings into arrays.
 */
public final class ArrayEncoder {

    private ArrayEncoder() {
    }

    /**
     * The parts of {@code s} between matches of the regular expression {@code delimiterRegex}; an
     * empty array for null or empty input.
     */
    public static String[] stringToStringArray(String s, String delimiterRegex) {
        // Null and empty input return the shared zero-length array without splitting, so
        // delimiterRegex is not used then, even when it is null.
        if (s == null || s.isEmpty()) {
            return StringOperations.EMPTY_STRING_ARRAY;
        }
        return StringRegexOperations.split(s, delimiterRegex);
    }
}
