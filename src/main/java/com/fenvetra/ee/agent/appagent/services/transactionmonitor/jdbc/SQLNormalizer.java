package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Normalizes SQL: literal values (quoted strings and numbers) become "?", so statements that
 * differ only in their values share one text, and the statement's category (its first keyword,
 * e.g. SELECT or INSERT) is named.
 */
public final class SQLNormalizer {

    public static final String OTHER = "Other";

    private SQLNormalizer() {
    }

    /**
     * The normalized form of the statement; an empty or null SQL gives an empty query of
     * category Other.
     */
    public static NormalizedQuery getNormalizedQuery(RawSQLData rawSQLData) {
        // A null RawSQLData counts like null SQL, so normalize() and category() never get null or
        // blank text from here.
        String sql = rawSQLData == null ? null : rawSQLData.getSql();
        if (sql == null || sql.trim().isEmpty()) {
            return new NormalizedQuery("", OTHER);
        }
        return new NormalizedQuery(normalize(sql), category(sql));
    }

    /**
     * Replaces string literals ('...' with '' as an escaped quote) and numeric literals that do
     * not belong to an identifier with "?".
     */
    public static String normalize(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            // A string literal: '' inside it is an escaped quote and is skipped as a pair, and an
            // unterminated literal runs to the end. "name = 'O''Brien'" gives "name = ?".
            if (c == '\'') {
                i++;
                while (i < n) {
                    if (sql.charAt(i) == '\'') {
                        if (i + 1 < n && sql.charAt(i + 1) == '\'') {
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    i++;
                }
                // Steps past the closing quote. The whole literal, quotes included, becomes one
                // "?".
                i++;
                out.append('?');
            } else if ((Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))
                    && isOperatorBefore(out)))
                    && !isIdentifierPart(out)) {
                // A number, or a minus sign followed by a digit after an operator, "(" or ",",
                // unless the output so far ends in a name. Digits and dots are taken together: "a
                // = -3.5" gives "a = ?", "x-1" gives "x-?", "t1" stays.
                i++;
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                out.append('?');
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * A digit right after a letter, digit, "_", "." or a closing quote continues a name (t1,
     * "col"2). Digits of earlier literals are already "?" in the output, so a digit here is part
     * of a name.
     */
    private static boolean isIdentifierPart(StringBuilder out) {
        if (out.length() == 0) {
            return false;
        }
        char prev = out.charAt(out.length() - 1);
        return Character.isLetterOrDigit(prev) || prev == '_' || prev == '.' || prev == '"' || prev == '`';
    }

    /**
     * Skips whitespace back to the last output character. Empty or all-blank output counts as an
     * operator, so a leading "-5" becomes "?".
     */
    private static boolean isOperatorBefore(StringBuilder out) {
        for (int j = out.length() - 1; j >= 0; j--) {
            char prev = out.charAt(j);
            if (!Character.isWhitespace(prev)) {
                return "=<>(,+-*/".indexOf(prev) >= 0;
            }
        }
        return true;
    }

    /**
     * The first keyword of the statement in upper case, or Other.
     */
    static String category(String sql) {
        // Only the leading letters count: "select*" gives SELECT, while "(SELECT" or "--x" gives
        // Other.
        String trimmed = sql.trim();
        int end = 0;
        while (end < trimmed.length() && Character.isLetter(trimmed.charAt(end))) {
            end++;
        }
        return end == 0 ? OTHER : trimmed.substring(0, end).toUpperCase();
    }

    /**
     * A normalized statement and its category.
     */
    public static class NormalizedQuery {
        private final String normalizedQuery;
        private final String queryCategory;

        public NormalizedQuery(String normalizedQuery, String queryCategory) {
            this.normalizedQuery = normalizedQuery;
            this.queryCategory = queryCategory;
        }

        public String getNormalizedQuery() {
            return normalizedQuery;
        }

        public String getQueryCategory() {
            return queryCategory;
        }
    }
}
