package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.spi.IStringTokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * String helpers that never throw on null input: parsing with defaults, null-safe comparisons and
 * the splitting and joining of separated lists used in the agent's properties.
 */
public final class StringOperations {

    /**
     * Shared by all callers; it has no elements, so nobody can change it.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /** The characters a metric name may not contain. */
    private static final String METRIC_NAME_RESERVED = "|,:";

    private StringOperations() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEmptyAfterTrim(String s) {
        // Whitespace-only text counts as empty, since trim removes every character up to ' '.
        return s == null || s.trim().length() == 0;
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    /** Equal, or both null. */
    public static boolean eqOrNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Equal ignoring case; false when either is null. */
    public static boolean eqIgnoresCase(String a, String b) {
        // A null b gives false, because equalsIgnoreCase returns false for null.
        return a != null && a.equalsIgnoreCase(b);
    }

    public static boolean safeContains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    // ---------------------------------------------------------------- parsing

    /** The trimmed value as an int; -1 when it is missing or not a number. */
    public static int safeParseInteger(String s) {
        // -1 is also a valid result, so "-1" cannot be told apart from missing input. Use the
        // two-argument form when that matters.
        return safeParseInteger(s, -1);
    }

    public static int safeParseInteger(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are allowed, as in " 42 ". "4.0" and values beyond the int range
            // give the default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The trimmed value as a long; -1 when it is missing or not a number. */
    public static long safeParseLong(String s) {
        return safeParseLong(s, -1L);
    }

    public static long safeParseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            // A suffix such as "12L" is not a number here and gives the default.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** "true" or "false" in any case (trimmed); anything else gives the default. */
    public static boolean safeParseBoolean(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        // Words such as "yes" or "1" are neither true nor false here, so they give the default.
        String t = s.trim();
        if (t.equalsIgnoreCase("true")) {
            return true;
        }
        if (t.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    /** Whether the value is "true" in any case; null is false. */
    public static boolean parseBooleanStr(String s) {
        // Unlike safeParseBoolean there is no default: anything but "true" is false.
        return s != null && s.trim().equalsIgnoreCase("true");
    }

    /** Whether the system property {@code propertyName} is "true" in any case. */
    public static boolean getBooleanStr(String propertyName) {
        // A property that is not set counts as false.
        return parseBooleanStr(System.getProperty(propertyName));
    }

    // ---------------------------------------------------------------- lists

    public static IStringTokenizer createStringTokenizer(String s, String delimiters) {
        // Null counts as an empty string, with no tokens.
        final StringTokenizer st = new StringTokenizer(s == null ? "" : s, delimiters);
        return new IStringTokenizer() {
            public boolean hasMoreTokens() {
                return st.hasMoreTokens();
            }

            public boolean hasMoreElements() {
                return st.hasMoreElements();
            }

            public String nextToken() {
                return st.nextToken();
            }

            public int countTokens() {
                return st.countTokens();
            }
        };
    }

    /**
     * The trimmed, non-empty parts of {@code s} between the separator (a literal string); an empty
     * list for null.
     */
    public static List<String> parseSeparatedString(String s, String separator) {
        if (s == null || separator == null || separator.isEmpty()) {
            // Blank input also gives an empty list. The returned lists are ArrayLists, so callers
            // may change them.
            return s == null || s.trim().isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Collections.singletonList(s.trim()));
        }
        List<String> result = new ArrayList<String>();
        int start = 0;
        while (true) {
            // The separator is found as a literal string, not a regex: "a, ,b,,c" with "," gives
            // [a, b, c].
            int i = s.indexOf(separator, start);
            String part = (i < 0 ? s.substring(start) : s.substring(start, i)).trim();
            if (!part.isEmpty()) {
                result.add(part);
            }
            // This check comes after adding the part, so the text after the last separator is
            // kept.
            if (i < 0) {
                return result;
            }
            // Skips the whole separator, so a separator of several characters such as "::" works.
            start = i + separator.length();
        }
    }

    public static List<String> parseCommaSeparatedString(String s) {
        return parseSeparatedString(s, ",");
    }

    public static String[] parseSeparatedStringToArray(String s, String separator) {
        return parseSeparatedString(s, separator).toArray(EMPTY_STRING_ARRAY);
    }

    public static String[] parseCommaSeparatedStringToArray(String s) {
        return parseSeparatedStringToArray(s, ",");
    }

    /** The parts of {@code s} between the separator that are integers; others are skipped. */
    public static List<Integer> parseStringAsIntegerList(String s, String separator) {
        List<Integer> result = new ArrayList<Integer>();
        for (String part : parseSeparatedString(s, separator)) {
            try {
                // Parts arrive trimmed, so " 7 " is kept. "7.0" and out-of-range values are
                // skipped.
                result.add(Integer.valueOf(part));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return result;
    }

    /** The elements' string forms joined with ","; "" for null or empty. */
    public static String convertToCommaSeparateString(Collection<?> values) {
        // An empty collection also gives "", since nothing is appended.
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Null elements are appended as "null".
            sb.append(v);
        }
        return sb.toString();
    }

    public static String convertToCommaSeparateString(long[] values) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String convertToCommaSeparateString(Object[] values) {
        // The array is viewed as a list, so the output matches the collection form.
        return values == null ? "" : convertToCommaSeparateString(Arrays.asList(values));
    }

    /** "[a, b]" for a collection; "null" for null. */
    public static String toStrArray(Collection<?> values) {
        // Null gives the text "null", not "".
        return String.valueOf(values);
    }

    public static String objectArrayToString(Object[] values) {
        // Nested arrays print their contents, not their identities.
        return Arrays.deepToString(values);
    }

    // ---------------------------------------------------------------- shaping

    public static String toUppercaseEnglishLocale(String s) {
        // The English locale keeps case mapping the same on every default locale. In Turkish, for
        // example, 'i' would otherwise become a dotted capital I.
        return s == null ? null : s.toUpperCase(Locale.ENGLISH);
    }

    /** The first {@code maxLength} characters of {@code s}. */
    public static String cropString(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        // A negative maxLength gives "" instead of throwing. cropString("abcdef", 3) is "abc".
        return s.substring(0, Math.max(maxLength, 0));
    }

    /**
     * {@code name} with each character that a metric path reserves ('|', ',' and ':') replaced by
     * {@code replacement}.
     */
    public static String fixNameForMetric(String name, char replacement) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Characters are replaced one for one, so the length stays the same.
            sb.append(METRIC_NAME_RESERVED.indexOf(c) >= 0 ? replacement : c);
        }
        return sb.toString();
    }

    /**
     * The path up to the end of its first {@code n} "/"-separated segments, a leading "/" counting
     * as part of the first: getFirstNSegmentName("/a/b/c", 2) is "/a/b".
     */
    public static String getFirstNSegmentName(String path, int n) {
        // A null path or n <= 0 returns the path unchanged.
        if (path == null || n <= 0) {
            return path;
        }
        // A leading "/" is skipped, so it does not count as a segment boundary.
        int start = path.startsWith("/") ? 1 : 0;
        int found = 0;
        for (int i = start; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                found++;
                // The n-th "/" ends the n-th segment. In "/a/b/c" with n=2 the slashes sit at 2
                // and 4, and the result is cut at 4.
                if (found == n) {
                    return path.substring(0, i);
                }
            }
        }
        // With fewer than n boundaries the whole path is returned: "/a/b" with n=2 stays "/a/b".
        return path;
    }

    /**
     * The path from the start of its last {@code n} "/"-separated segments, with the "/" before
     * them: getLastNSegmentName("/x/a/b.php", 2) is "/a/b.php"; a shorter path is returned whole.
     */
    public static String getLastNSegmentName(String path, int n) {
        if (path == null || n <= 0) {
            return path;
        }
        int found = 0;
        // Scanning from the end, the n-th "/" begins the result. In "/x/a/b.php" with n=2 that is
        // the "/" at 2.
        for (int i = path.length() - 1; i >= 0; i--) {
            if (path.charAt(i) == '/') {
                found++;
                if (found == n) {
                    return path.substring(i);
                }
            }
        }
        // With fewer than n slashes the path is returned whole, and no "/" is added: "a/b" with
        // n=2 stays "a/b".
        return path;
    }
}
