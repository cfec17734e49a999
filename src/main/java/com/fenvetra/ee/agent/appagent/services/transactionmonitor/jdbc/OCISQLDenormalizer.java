package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

/**
 * Puts the values of named (OCI style, ":name") bind parameters back into the SQL text. A value
 * that is not a number is quoted, with its quotes doubled; a name without a value is left as it
 * stands. Text inside quotes is not touched.
 */
public final class OCISQLDenormalizer {

    private OCISQLDenormalizer() {
    }

    public static String ociFillInBoundParameters(String sql, Map<String, String> parameters) {
        if (sql == null || parameters == null || parameters.isEmpty()) {
            return sql;
        }
        StringBuilder out = new StringBuilder(sql.length() + 16);
        int n = sql.length();
        int i = 0;
        boolean inQuote = false;
        while (i < n) {
            char c = sql.charAt(i);
            // A doubled quote toggles twice, so inside 'it''s' the state comes back to quoted.
            if (c == '\'') {
                inQuote = !inQuote;
                out.append(c);
                i++;
            } else if (!inQuote && c == ':' && i + 1 < n && isNameChar(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int start = i + 1;
                int end = start;
                while (end < n && isNameChar(sql.charAt(end))) {
                    end++;
                }
                String name = sql.substring(start, end);
                // The bare name is looked up first, then ":name". A key that is present with a
                // null value becomes NULL.
                String value = parameters.containsKey(name) ? parameters.get(name) : parameters.get(":" + name);
                if (value == null && !parameters.containsKey(name) && !parameters.containsKey(":" + name)) {
                    out.append(sql, i, end);
                } else {
                    out.append(literal(value));
                }
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private static String literal(String value) {
        if (value == null) {
            return "NULL";
        }
        // "-12" and "3.5" stay unquoted; "+1", "1e5" and ".5" are quoted.
        if (value.matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }
}
