package com.fenvetra.ee.util.sql;

/**
 * Reduces a SQL statement to its shape: every literal value (quoted string, number, hex value) is
 * replaced by "?", so statements that differ only in their values look the same and no values
 * are reported. Quoted identifiers, comments and everything else are kept as written.
 */
public class SQLTokenizer {

    private final String sql;
    private String reduced;

    public SQLTokenizer(String sql) {
        this.sql = sql;
    }

    public String getReducedString() {
        // The result is computed once and cached. A null statement yields null, which is also the
        // not-yet-computed marker, so the check repeats on each call.
        if (reduced == null) {
            reduced = sql == null ? null : reduce(sql);
        }
        return reduced;
    }

    private static boolean isIdentifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@';
    }

    /**
     * For example, "SELECT * FROM t1 WHERE a = 'x''y' AND b = -1.5e3" becomes "SELECT * FROM t1
     * WHERE a = ? AND b = -?"; the sign stays as an operator.
     */
    static String reduce(String s) {
        StringBuilder out = new StringBuilder(s.length());
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\'') {
                // string literal; '' inside is an escaped quote
                int j = i + 1;
                while (j < n) {
                    if (s.charAt(j) == '\'') {
                        // A doubled quote is skipped as a pair and does not end the literal.
                        if (j + 1 < n && s.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                out.append('?');
                // Skips the closing quote. An unterminated literal leaves j at n, so the rest of
                // the statement becomes a single "?" and the loop ends.
                i = j + 1;
            } else if (c == '"' || c == '`') {
                // quoted identifier, kept
                int j = s.indexOf(c, i + 1);
                // An unclosed quoted identifier keeps the rest of the statement as written.
                j = j < 0 ? n : j + 1;
                out.append(s, i, j);
                i = j;
            } else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
                // The comment is copied up to, but not including, the newline, which the last
                // branch then copies.
                int j = s.indexOf('\n', i);
                j = j < 0 ? n : j;
                out.append(s, i, j);
                i = j;
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int j = s.indexOf("*/", i + 2);
                // An unclosed block comment runs to the end.
                j = j < 0 ? n : j + 2;
                out.append(s, i, j);
                i = j;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                // A digit or '.' right after a name character belongs to the name, as in t1, and
                // is copied one character at a time.
                if (i > 0 && isIdentifierChar(s.charAt(i - 1))) {
                    // part of a name such as t1
                    out.append(c);
                    i++;
                    continue;
                }
                int j = i + 1;
                // A hex value such as 0x1F becomes one "?"; so does "0x" with no digits.
                if (c == '0' && j < n && (s.charAt(j) == 'x' || s.charAt(j) == 'X')) {
                    j++;
                    while (j < n && Character.digit(s.charAt(j), 16) >= 0) {
                        j++;
                    }
                } else {
                    // Digits and dots are taken together, so 3.14 becomes one "?".
                    while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    // The exponent is taken only when digits follow it. "2E-3" becomes "?", but
                    // "1e+x" becomes "?e+x".
                    if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
                        int k = j + 1;
                        if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
                            k++;
                        }
                        if (k < n && Character.isDigit(s.charAt(k))) {
                            j = k;
                            while (j < n && Character.isDigit(s.charAt(j))) {
                                j++;
                            }
                        }
                    }
                }
                out.append('?');
                i = j;
            } else if (isIdentifierChar(c)) {
                // A whole word is copied at once, so digits inside names such as col2 are never
                // replaced.
                int j = i + 1;
                while (j < n && isIdentifierChar(s.charAt(j))) {
                    j++;
                }
                out.append(s, i, j);
                i = j;
            } else {
                // Spaces, operators and newlines are copied unchanged.
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
