package com.fenvetra.ee.metrics;

/**
 * The component id under which calls to a backend are reported while the backend does not yet
 * resolve to a tier: "{[UNRESOLVED][backendId]}".
 */
public final class UnresolvedComponentUtil {

    public static final String UNRESOLVED_PREFIX = "{[UNRESOLVED][";

    public static final String UNRESOLVED_SUFFIX = "]}";

    private UnresolvedComponentUtil() {
    }

    /** The unresolved component id of the backend id, e.g. "12" gives "{[UNRESOLVED][12]}". */
    public static String generateBackendCallInfo(String backendId) {
        // A null id gives "{[UNRESOLVED][null]}".
        return UNRESOLVED_PREFIX + backendId + UNRESOLVED_SUFFIX;
    }

    /**
     * The backend id inside an unresolved component id, or null when the text holds none.
     */
    public static String parseBackendCallID(String componentId) {
        if (componentId == null) {
            return null;
        }
        // The prefix may sit anywhere: "x{[UNRESOLVED][7]}" still gives "7".
        int start = componentId.indexOf(UNRESOLVED_PREFIX);
        if (start < 0) {
            return null;
        }
        start += UNRESOLVED_PREFIX.length();
        // The first suffix after the prefix ends the id, so an id containing "]}" is cut there.
        int end = componentId.indexOf(UNRESOLVED_SUFFIX, start);
        return end < 0 ? null : componentId.substring(start, end);
    }
}
