package com.fenvetra.ee.util.string;

import java.util.regex.Pattern;

/**
 * Regular-expression splitting and replacing, with the compiled patterns cached.
 */
public final class StringRegexOperations {

    /**
     * Compiled patterns keyed by the regex text. Each Pattern is immutable and usable from many
     * threads, so one cached instance can serve every caller.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, Pattern> patterns =
            new java.util.concurrent.ConcurrentHashMap<String, Pattern>();

    private StringRegexOperations() {
    }

    private static Pattern pattern(String regex) {
        Pattern p = patterns.get(regex);
        if (p == null) {
            // An invalid regex throws PatternSyntaxException here, and nothing is cached.
            p = Pattern.compile(regex);
            // Past 1000 entries, new regexes are compiled on every call and never stored. Entries
            // are never evicted. Two threads may compile the same regex at once; the second put
            // just replaces an equal pattern.
            if (patterns.size() < 1000) {
                patterns.put(regex, p);
            }
        }
        return p;
    }

    /** As {@link String#split(String)}. */
    public static String[] split(String s, String regex) {
        return pattern(regex).split(s);
    }

    /** As {@link String#split(String, int)}. */
    public static String[] split(String s, String regex, int limit) {
        return pattern(regex).split(s, limit);
    }

    /** As {@link String#replaceAll(String, String)}. */
    public static String replaceAll(String s, String regex, String replacement) {
        return pattern(regex).matcher(s).replaceAll(replacement);
    }
}
