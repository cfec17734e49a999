package com.fenvetra.ee.agent.appagent.kernel.config;

/**
 * Rules for business transaction names.
 */
public final class BTNameUtils {

    /** The longest name the controller takes for a business transaction. */
    public static final int MAX_BT_NAME_LENGTH = 200;

    private BTNameUtils() {
    }

    /**
     * @return the name without surrounding white space, cut to {@value #MAX_BT_NAME_LENGTH}
     * characters; null stays null
     */
    public static String trimBusinessTransactionName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        // Trims before cutting, so surrounding spaces never use up the limit; 205 characters plus
        // spaces become the first 200 of them.
        return trimmed.length() > MAX_BT_NAME_LENGTH ? trimmed.substring(0, MAX_BT_NAME_LENGTH) : trimmed;
    }
}
