package com.fenvetra.ee.agent.appagent.services.prometheus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the Prometheus text exposition format: one sample per line,
 * {@code name{label="value",...} number [timestamp]}; comment lines start with '#'. Labels the
 * configuration drops are left out, and samples whose name matches the drop pattern are skipped.
 */
@Singleton
public class PrometheusMetricsTextParser {

    private final FNV_1a_32 hash;

    @Inject
    public PrometheusMetricsTextParser(FNV_1a_32 hash) {
        this.hash = hash;
    }

    /**
     * One sample: name, labels (sorted by name), value, and a hash of name and labels that tells
     * series apart.
     */
    public static final class Sample {
        private final String name;
        private final Map<String, String> labels;
        private final double value;
        private final long seriesHash;

        Sample(String name, Map<String, String> labels, double value, long seriesHash) {
            this.name = name;
            // A read-only view of the sorted label map built for this sample alone.
            this.labels = Collections.unmodifiableMap(labels);
            this.value = value;
            this.seriesHash = seriesHash;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getLabels() {
            return labels;
        }

        public double getValue() {
            return value;
        }

        public long getSeriesHash() {
            return seriesHash;
        }

        @Override
        public String toString() {
            return name + labels + "=" + value;
        }
    }

    /**
     * @param dropLabels labels to leave out, by metric name ("*" for every metric)
     * @param dropMetrics names of samples to skip, or null
     */
    public List<Sample> parse(String text, Map<String, Set<String>> dropLabels, Pattern dropMetrics) {
        List<Sample> samples = new ArrayList<Sample>();
        if (text == null) {
            return samples;
        }
        // Windows line ends leave a trailing '\r', which the trim removes.
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            // Blank lines and '#' lines (HELP, TYPE and plain comments) carry no sample.
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            Sample s = parseLine(line, dropLabels, dropMetrics);
            if (s != null) {
                samples.add(s);
            }
        }
        return samples;
    }

    Sample parseLine(String line, Map<String, Set<String>> dropLabels, Pattern dropMetrics) {
        int brace = line.indexOf('{');
        int space = line.indexOf(' ');
        String name;
        String rest;
        Map<String, String> labels = new TreeMap<String, String>();
        // Labels exist only if '{' comes before the first space. Spaces inside quoted label values
        // come after the brace, so they do not cut the name short.
        if (brace >= 0 && (space < 0 || brace < space)) {
            name = line.substring(0, brace);
            // Braces inside quoted label values are skipped. A line whose brace never closes is
            // dropped whole.
            int close = findClosingBrace(line, brace);
            if (close < 0) {
                return null;
            }
            parseLabels(line.substring(brace + 1, close), labels);
            rest = line.substring(close + 1).trim();
        } else if (space > 0) {
            name = line.substring(0, space);
            rest = line.substring(space + 1).trim();
        } else {
            return null;
        }
        // The whole name must match (matches(), not find()). Dropped metrics are skipped before
        // any value parsing.
        if (dropMetrics != null && dropMetrics.matcher(name).matches()) {
            return null;
        }
        // Only the first token is the value; an optional timestamp after it is ignored. An empty
        // rest gives "", which parseDouble rejects, so the line is dropped.
        String number = rest.split("\\s+")[0];
        double value;
        try {
            value = parseValue(number);
        } catch (NumberFormatException e) {
            return null;
        }
        // "+Inf", "-Inf", "NaN" and "Infinity" all parse, but are skipped here, so every kept
        // sample has a finite value.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return null;
        }
        // Labels dropped for every metric ("*") go first, then those for this name. The hash below
        // never sees dropped labels, so series that differ only in them share one hash.
        if (dropLabels != null) {
            drop(labels, dropLabels.get(PrometheusMetricsConfiguration.GLOBAL_LABEL_DROP));
            drop(labels, dropLabels.get(name));
        }
        // Hashes the name, then key and value of each label in sorted key order. The same labels
        // in a different textual order give the same hash.
        long h = hash.hashAdd(hash.hashNew(), name);
        for (Map.Entry<String, String> e : labels.entrySet()) {
            h = hash.hashAdd(h, e.getKey());
            h = hash.hashAdd(h, e.getValue());
        }
        return new Sample(name, labels, value, h);
    }

    private static void drop(Map<String, String> labels, Set<String> names) {
        if (names != null) {
            labels.keySet().removeAll(names);
        }
    }

    private static double parseValue(String number) {
        if ("+Inf".equals(number)) {
            return Double.POSITIVE_INFINITY;
        }
        if ("-Inf".equals(number)) {
            return Double.NEGATIVE_INFINITY;
        }
        return Double.parseDouble(number);
    }

    private static int findClosingBrace(String line, int open) {
        boolean quoted = false;
        for (int i = open + 1; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside quotes, a backslash skips the next character, so an escaped quote or brace
            // neither ends the quote nor the label set.
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == '}' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static void parseLabels(String text, Map<String, String> labels) {
        int i = 0;
        while (i < text.length()) {
            int eq = text.indexOf('=', i);
            if (eq < 0) {
                return;
            }
            String key = text.substring(i, eq).trim();
            // The value starts at the first quote after '='. A pair with no quoted value ends
            // parsing and keeps the labels read so far.
            int q = text.indexOf('"', eq);
            if (q < 0) {
                return;
            }
            StringBuilder value = new StringBuilder();
            int j = q + 1;
            for (; j < text.length(); j++) {
                char c = text.charAt(j);
                // "\n" becomes a newline; any other escaped character stands for itself, e.g. \"
                // gives " and \\ gives \. A trailing lone backslash is kept as is.
                if (c == '\\' && j + 1 < text.length()) {
                    char n = text.charAt(++j);
                    value.append(n == 'n' ? '\n' : n);
                } else if (c == '"') {
                    break;
                } else {
                    value.append(c);
                }
            }
            // A pair with an empty key is skipped. A repeated key keeps its last value.
            if (key.length() > 0) {
                labels.put(key, value.toString());
            }
            // Searches from the closing quote, so commas inside the value are not taken as
            // separators. A trailing comma ends the loop.
            int comma = text.indexOf(',', j);
            if (comma < 0) {
                return;
            }
            i = comma + 1;
        }
    }
}
