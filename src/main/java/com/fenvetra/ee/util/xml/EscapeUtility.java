package com.fenvetra.ee.util.xml;

/**
 * Escaping of text for a target syntax.
 */
public enum EscapeUtility {

    /** XML text and attribute values: &amp; &lt; &gt; &quot; and &apos;. */
    XML {
        @Override
        public String escape(String s) {
            // Null passes through as null, not as the text "null".
            if (s == null) {
                return null;
            }
            // The extra 16 chars leave room for a few entity expansions before the builder has to
            // grow.
            StringBuilder sb = new StringBuilder(s.length() + 16);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Every other char is copied unchanged. Existing entities get escaped again, so
                // "&lt;" becomes "&amp;lt;".
                switch (c) {
                    case '&':
                        sb.append("&amp;");
                        break;
                    case '<':
                        sb.append("&lt;");
                        break;
                    case '>':
                        sb.append("&gt;");
                        break;
                    case '"':
                        sb.append("&quot;");
                        break;
                    case '\'':
                        sb.append("&apos;");
                        break;
                    default:
                        sb.append(c);
                }
            }
            return sb.toString();
        }
    };

    /**
     * Each constant supplies its own escape.
     */
    public abstract String escape(String s);
}
