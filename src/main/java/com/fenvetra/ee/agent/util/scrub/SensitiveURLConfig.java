package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * One URL filter: the condition on the URL, the delimiter that splits it into segments, the
 * 1-based numbers of the segments to mask, and optionally a pattern for the names of query
 * parameters whose values are masked.
 */
public class SensitiveURLConfig {

    public static final String DEFAULT_DELIMITER = "/";

    private final StringMatch urlMatchFilter;
    private final String delimiter;
    private final Set<Integer> segments;
    private final Pattern queryParamPattern;

    public SensitiveURLConfig(StringMatch urlMatchFilter, String delimiter, Set<Integer> segments, String queryParamRegex) {
        this.urlMatchFilter = urlMatchFilter;
        // A null or empty delimiter falls back to "/". A parser passing "" for a missing attribute
        // therefore gets the default.
        this.delimiter = delimiter == null || delimiter.isEmpty() ? DEFAULT_DELIMITER : delimiter;
        // The sorted copy drops duplicates and orders segments ascending, so {3, 1, 3} becomes [1,
        // 3]. It throws on a null set or a null element.
        this.segments = Collections.unmodifiableSet(new TreeSet<Integer>(segments));
        // Compiled once here. An invalid regex fails construction.
        this.queryParamPattern = queryParamRegex == null ? null : Pattern.compile(queryParamRegex);
    }

    public StringMatch getUrlMatchFilter() {
        return urlMatchFilter;
    }

    public String getDelimiter() {
        return delimiter;
    }

    /** Empty when no segment is masked. */
    public Set<Integer> getSegments() {
        return segments;
    }

    /** Null when no query parameter is masked. */
    public Pattern getQueryParamPattern() {
        return queryParamPattern;
    }

    @Override
    public String toString() {
        return "SensitiveURLConfig[" + urlMatchFilter + ", '" + delimiter + "', " + segments + ", " + queryParamPattern + "]";
    }
}
