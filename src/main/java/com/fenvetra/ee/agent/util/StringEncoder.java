package com.fenvetra.ee.agent.util;

/**
 * Encodes strings for transport.
 */
public final class StringEncoder {

    private StringEncoder() {
    }

    /**
     * {@code s} with every character outside ASCII written as a Java unicode escape, for example
     * "\u00e9"; null for null.
     */
    public static String escapeNonAsciiCharacters(String s) {
        if (s == null) {
            return null;
        }
        // The builder is created only at the first non-ASCII character; when there is none, the
        // same string comes back without a copy.
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7f) {
                if (sb == null) {
                    sb = new StringBuilder(s.length() + 16);
                    sb.append(s, 0, i);
                }
                sb.append(String.format("\\u%04x", (int) c));
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }
}
